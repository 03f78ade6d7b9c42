/*
 * Runs one face-verified checada as a state machine, published through paso. On creation it starts
 * a background location read and two coroutines. One watches the liveness processor and starts a
 * comparison. The other checks the comparator, face preparation, consent and the local template
 * before asking for the second factor. The Wi-Fi BSSID or kiosk QR token is kept in fields. A
 * matching face builds one SolicitudChecada for nucleo.checar. Every blocking path records the
 * block and pushes pending rejections in the background. The public methods are UI callbacks that
 * act only when paso is in the step they expect.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.api.RostroChecada
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.checadas.ServicioChecadas
import mx.com.cyvelio.nucleo.checadas.SolicitudChecada
import mx.com.cyvelio.nucleo.geo.Ubicacion
import mx.com.cyvelio.nucleo.rostro.EstadoConsentimiento
import mx.com.cyvelio.nucleo.rostro.MotivoBloqueo
import mx.com.cyvelio.nucleo.rostro.PreparacionRostro
import mx.com.cyvelio.nucleo.rostro.ResultadoComparacion
import mx.com.cyvelio.nucleo.ui.plataforma.LectorWifi
import mx.com.cyvelio.nucleo.ui.plataforma.ProveedorUbicacion
import mx.com.cyvelio.nucleo.ui.plataforma.ResultadoUbicacion
import mx.com.cyvelio.nucleo.ui.qr.CodigoLeido
import mx.com.cyvelio.nucleo.ui.qr.CodigosQr
import mx.com.cyvelio.nucleo.ui.textos.Textos
import mx.com.cyvelio.nucleo.ui.vida.EstadoVida
import mx.com.cyvelio.nucleo.ui.vida.ProcesadorPruebaVida

/**
 * Coordina el flujo de checada autenticada contra el backend.
 *
 * Antes de mostrar checar, el ViewModel valida preparación facial, consentimiento vigente,
 * bloqueos persistentes y plantilla local. QR/Wi-Fi se capturan como segundo factor cuando
 * la regla de la sucursal lo pide.
 */
class ModeloChecada(
    private val nucleo: Nucleo,
    val tipo: TipoChecada,
    val contexto: ContextoChecada,
    private val ubicacion: ProveedorUbicacion,
    private val wifi: LectorWifi,
    /**
     * ¿Tiene el permiso de cámara? Se verifica justo antes de mostrar la cámara del rostro;
     * sin él, el paso [PasoChecada.SinCamara] lo pide.
     */
    private val camaraPermitida: () -> Boolean,
    private val alTerminar: (ResultadoChecar) -> Unit = {},
    /** Valida la prueba de vida antes de comparar el rostro. */
    val procesadorVida: ProcesadorPruebaVida = ProcesadorPruebaVida(),
    alcance: CoroutineScope? = null,
    private val alAceptarDocumento: (DocumentoLegal) -> Unit = {},
    /** Tiempo máximo para la preparación facial en red; null espera sin límite. */
    private val esperaPreparacionMs: Long? = ESPERA_PREPARACION_MS,
) : ViewModel() {

    companion object {
        /** Tiempo máximo que esperamos una referencia preparada o consentimiento cacheado. */
        const val ESPERA_PREPARACION_MS = 4_000L
        /**
         * Caps the BSSID read in leerWifi; when it expires the step falls back to waiting for
         * manual Wi-Fi.
         */
        const val TIEMPO_WIFI_MS = 2_000L
    }

    // An injected scope wins over viewModelScope. It must be declared before lecturaUbicacion,
    // whose initializer launches on this.alcance.
    private val alcance: CoroutineScope = alcance ?: viewModelScope
    // Stays Preparando until revisarRostro settles on consent, a block or the second factor.
    private val _paso = MutableStateFlow<PasoChecada>(PasoChecada.Preparando)
    val paso: StateFlow<PasoChecada> = _paso.asStateFlow()

    /** Factor exigido por la sucursal. */
    val factor: SegundoFactor = SegundoFactor.de(contexto.sucursal?.segundoFactor)

    /**
     * Lectura de ubicación iniciada al entrar al flujo, solo si el contexto no trae una
     * previa. No se espera aquí: su resultado se usa al enviar la checada.
     */
    private val lecturaUbicacion: Deferred<Ubicacion?>? =
        if (contexto.ubicacionPrevia != null) null
        else this.alcance.async {
            // Gets a 10,000 ms budget; any result other than Obtenida becomes null.
            try {
                (ubicacion.obtener(maximoMs = ModeloInicio.MAXIMO_UBICACION_MS) as? ResultadoUbicacion.Obtenida)?.ubicacion
            } catch (e: CancellationException) {
                // Rethrown so the deferred is cancelled along with the scope rather than
                // completing with null.
                throw e
            } catch (_: Exception) {
                // Any other failure means the checada goes out without a location.
                null
            }
        }

    // Set only by revisarReferencia from a Lista preparation; while it is null, irAPruebaVida and
    // comparar do nothing.
    private var referencia: PreparacionRostro.Lista? = null

    // Holds the normalized BSSID from leerWifi; while it is null the QR screens keep the manual
    // Wi-Fi notice when the factor accepts Wi-Fi.
    private var wifiBssid: String? = null

    // Holds the text of a QR classified as Kiosco.
    private var qrToken: String? = null

    /** El envío ocurre una sola vez; reintentar no debe generar doble checada al backend. */
    private var enviada = false

    init {
        // Motor → consentimiento → referencia.
        this.alcance.launch {
            // Compares only when a Lista state arrives while paso is PruebaVida. comparar switches
            // paso to Comparando first, so a repeated Lista during a comparison does not start a
            // second one.
            procesadorVida.estado.collect { vida ->
                // Turno cumplido: solo entonces se compara, con el frame ya validado.
                if (vida is EstadoVida.Lista && _paso.value is PasoChecada.PruebaVida) {
                    comparar(vida.jpeg)
                }
            }
        }
        // Runs alongside the collector above and decides the first visible step.
        this.alcance.launch { revisarRostro() }
    }

    private suspend fun revisarRostro() {
        // Without a comparator it blocks at once, without reading preparation or consent.
        if (!nucleo.rostro.motor.disponible) {
            bloquear(PreparacionRostro.Bloqueo(MotivoBloqueo.SIN_COMPARADOR))
            return
        }
        // A Lista preparation without accepted consent, or any block except NO_COINCIDE, gets one
        // preparar attempt. A NO_COINCIDE block is shown as it stands and ends the check.
        when (val actual = nucleo.rostro.preparacion()) {
            is PreparacionRostro.Lista -> {
                if (nucleo.rostro.consentimiento() !is EstadoConsentimiento.Aceptado)
                    intentarPreparar()
            }
            is PreparacionRostro.Bloqueo -> {
                if (actual.motivo != MotivoBloqueo.NO_COINCIDE) intentarPreparar() else {
                    bloquear(actual)
                    return
                }
            }
        }
        // Consent is read again so the result of any preparar attempt counts. Pendiente leads to
        // the document, and Desconocido blocks as NO_PREPARADA.
        when (val consentimiento = nucleo.rostro.consentimiento()) {
            EstadoConsentimiento.Aceptado -> revisarReferencia()
            is EstadoConsentimiento.Pendiente -> pedirConsentimiento(consentimiento.documentoId)
            EstadoConsentimiento.Desconocido ->
                bloquear(PreparacionRostro.Bloqueo(MotivoBloqueo.NO_PREPARADA))
        }
    }

    // With a limit, a timeout yields null instead of throwing. With the default 4,000 ms, a 5 s
    // preparar returns null and the flow goes on. With a null limit the block runs unbounded.
    private suspend fun <T> conEspera(bloque: suspend () -> T): T? {
        val limite = esperaPreparacionMs
        return if (limite != null) withTimeoutOrNull(limite) { bloque() } else bloque()
    }

    private suspend fun intentarPreparar() {
        try {
            // The return value is discarded; only its effect on later preparation and consent
            // reads matters.
            conEspera { nucleo.rostro.preparar() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // La falla se refleja después en la preparación y el consentimiento.
        }
    }

    private suspend fun revisarReferencia() {
        // Preparation is read again, so a block that appeared during preparar or after accepting
        // consent is shown here.
        when (val actual = nucleo.rostro.preparacion()) {
            is PreparacionRostro.Lista -> {
                referencia = actual
                iniciarSegundoFactor()
            }
            is PreparacionRostro.Bloqueo -> bloquear(actual)
        }
    }

    private suspend fun pedirConsentimiento(documentoId: String?) {
        // Looks first in the saved profile. Only on a miss does it refresh nucleo.yo() within the
        // wait limit and look again. A failure or timeout leaves null, which blocks as
        // SIN_CONSENTIMIENTO.
        val documento = documentoConsentimiento(documentoId) ?: try {
            conEspera { nucleo.yo() }
            documentoConsentimiento(documentoId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        if (documento != null) {
            _paso.value = PasoChecada.Consentimiento(documento)
        } else {
            bloquear(PreparacionRostro.Bloqueo(MotivoBloqueo.SIN_CONSENTIMIENTO))
        }
    }

    private suspend fun documentoConsentimiento(id: String?): DocumentoLegal? =
        nucleo.yoGuardado()?.documentosPendientes?.firstOrNull {
            it.tipo == "consentimiento_biometrico" && (id == null || it.id == id)
        }

    /** Registra la aceptación en el documento canónico antes de usar biometría. */
    fun aceptarConsentimiento() {
        // Acts only from the Consentimiento step, and aceptando drops repeated taps while a
        // request is in flight.
        val actual = _paso.value as? PasoChecada.Consentimiento ?: return
        if (actual.aceptando) return
        _paso.value = actual.copy(aceptando = true, error = null)
        alcance.launch {
            try {
                // Order matters: backend acceptance, then the callback, then revisarReferencia,
                // which may move on to the second factor.
                nucleo.aceptarDocumento(actual.documento)
                alAceptarDocumento(actual.documento)
                revisarReferencia()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Restores the same document with aceptando false and the message, so the user can
                // try again.
                _paso.value = actual.copy(aceptando = false, error = Textos.error(e))
            }
        }
    }

    /** Pospone el consentimiento y bloquea la checada con rostro. */
    fun rechazarConsentimiento() {
        val actual = _paso.value as? PasoChecada.Consentimiento ?: return
        alcance.launch {
            // The document is postponed before the block is shown.
            nucleo.rostro.posponerConsentimiento(actual.documento.id)
            bloquear(PreparacionRostro.Bloqueo(MotivoBloqueo.SIN_CONSENTIMIENTO))
        }
    }

    private suspend fun bloquear(bloqueo: PreparacionRostro.Bloqueo) {
        // paso is updated before registering the block, so the UI shows it without waiting on
        // storage.
        _paso.value = PasoChecada.Bloqueada(bloqueo.motivo, bloqueo.hastaMs, bloqueo.detalle)
        nucleo.rostro.registrarBloqueo(bloqueo, tipo)
        enviarRechazos()
    }

    /**
     * Los intentos sin checada se envían al backend en segundo plano; si no sale ninguno y
     * quedan pendientes, se programa la sincronización.
     */
    private fun enviarRechazos() {
        // Not awaited, so bloquear and comparar return while sending continues.
        alcance.launch {
            val enviados = nucleo.rostro.enviarRechazos()
            // Sync is scheduled only when nothing was sent and rejections remain pending.
            if (enviados == 0 && nucleo.rostro.rechazosPendientes().isNotEmpty()) {
                // Sin envío: la sincronización programada los manda después.
                nucleo.programarSincronizacion()
            }
        }
    }

    private suspend fun iniciarSegundoFactor() {
        // Wi-Fi is checked first, so a factor that accepts Wi-Fi always starts with the BSSID
        // read. Only plain QR opens the scanner directly. Any other factor goes straight to
        // liveness.
        when {
            factor.aceptaWifi -> leerWifi()
            factor == SegundoFactor.QR ->
                _paso.value = PasoChecada.SegundoFactorRequerido(
                    factor = factor,
                    escaneando = true,
                )
            else -> irAPruebaVida()
        }
    }

    /**
     * Lee el BSSID de la red conectada con un tope de [TIEMPO_WIFI_MS]. Si no se obtiene,
     * el paso queda esperando el Wi-Fi manual.
     */
    private suspend fun leerWifi() {
        // leyendoWifi=true is shown while the read is in progress.
        _paso.value = PasoChecada.SegundoFactorRequerido(factor = factor, leyendoWifi = true)
        val bssid = try {
            // Both a timeout and an exception end as a null BSSID.
            withTimeoutOrNull(TIEMPO_WIFI_MS) { wifi.bssidConectado() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // A value that normalization rejects is treated like a missing one and leads to manual
        // Wi-Fi.
        val normalizado = ServicioChecadas.normalizarBssid(bssid)
        if (normalizado != null) {
            wifiBssid = normalizado
            irAPruebaVida()
        } else {
            _paso.value = PasoChecada.SegundoFactorRequerido(
                factor = factor, sinWifi = true,
            )
        }
    }

    fun reintentarWifi() {
        // Reruns the full read, including the leyendoWifi step.
        alcance.launch { leerWifi() }
    }

    /**
     * Abre el escáner interno del QR de la sucursal. Conserva el aviso de Wi-Fi manual si el
     * factor acepta Wi-Fi y aún no hay BSSID.
     */
    fun escanearQr() {
        // Only reshapes the step; the scanner result arrives through qrLeido or errorDeCamaraQr.
        _paso.value = PasoChecada.SegundoFactorRequerido(
            factor = factor,
            sinWifi = factor.aceptaWifi && wifiBssid == null,
            escaneando = true,
        )
    }

    /** Vuelve a las opciones del segundo factor sin capturar ningún código. */
    fun cancelarQr() {
        // Any earlier QR error is dropped because aviso is not passed.
        _paso.value = PasoChecada.SegundoFactorRequerido(
            factor = factor,
            sinWifi = factor.aceptaWifi && wifiBssid == null,
        )
    }

    /** El escaneo decodificó un texto: lo clasifica. */
    fun qrLeido(texto: String) {
        // Only a Kiosco code is accepted. Its text becomes qrToken and the flow moves to liveness.
        // Any other code keeps the user on the second-factor step with an error.
        when (val resultado = CodigosQr.clasificar(texto)) {
            is CodigoLeido.Kiosco -> {
                qrToken = resultado.texto
                irAPruebaVida()
            }
            else -> _paso.value = PasoChecada.SegundoFactorRequerido(
                factor = factor,
                sinWifi = factor.aceptaWifi && wifiBssid == null,
                aviso = "Ese no es el QR del kiosco. Escanea el código que se ve en la tablet de la sucursal.",
            )
        }
    }

    fun errorDeCamaraQr(mensaje: String) {
        // A camera failure during scanning stays on the second-factor step and shows its message.
        _paso.value = PasoChecada.SegundoFactorRequerido(
            factor = factor,
            sinWifi = factor.aceptaWifi && wifiBssid == null,
            aviso = mensaje,
        )
    }

    /** Salta el segundo factor y pasa a capturar el rostro. */
    fun continuarSinSegundoFactor() {
        // Goes to liveness with whatever BSSID or token was already captured, possibly none.
        irAPruebaVida()
    }

    /**
     * El sistema respondió el pedido de permiso de cámara (concedido o negado). Si la
     * portada mostraba [PasoChecada.SinCamara] y ahora hay cámara, continúa sola a la prueba
     * de vida.
     */
    fun permisoCamaraRespondido() {
        // Acts only from SinCamara; permission answers in other steps are ignored.
        if (_paso.value == PasoChecada.SinCamara && camaraPermitida()) irAPruebaVida()
    }

    /**
     * Pasa a la prueba de vida si hay referencia lista; sin permiso de cámara muestra
     * [PasoChecada.SinCamara].
     */
    private fun irAPruebaVida() {
        // Sin referencia no hay contra qué comparar.
        if (referencia == null) return
        if (camaraPermitida()) {
            // The processor is restarted before paso becomes PruebaVida, because the init
            // collector compares any Lista it sees while in that step.
            procesadorVida.reintentar()
            _paso.value = PasoChecada.PruebaVida
        } else {
            // permisoCamaraRespondido resumes from here once permission is granted.
            _paso.value = PasoChecada.SinCamara
        }
    }

    /** Reintenta la prueba de vida tras un rostro que no coincidió o una captura inválida. */
    fun intentarDeNuevo() {
        // Ignored unless the last comparison ended as NoCoincide; a Bloqueada step cannot retry.
        if (_paso.value !is PasoChecada.NoCoincide) return
        // irAPruebaVida vuelve a revisar el permiso de cámara antes de abrirla.
        irAPruebaVida()
    }

    private fun comparar(jpeg: ByteArray) {
        // Reads referencia into a local so the launched coroutine uses the same template.
        val plantilla = referencia ?: return
        // Set synchronously, before the launch, which keeps the collector from starting a second
        // comparison.
        _paso.value = PasoChecada.Comparando
        alcance.launch {
            // A match sends the similarity as Float together with the template's threshold.
            when (val resultado = nucleo.rostro.comparar(jpeg, plantilla, tipo)) {
                is ResultadoComparacion.Coincide ->
                    enviar(RostroChecada(resultado.similitud, plantilla.parametros.umbral))
                is ResultadoComparacion.NoCoincide -> {
                    // Si el servicio abrió un bloqueo, su hora de fin es la que se muestra.
                    _paso.value = if (resultado.bloqueadoHastaMs != null) {
                        // When the service opened a block, its end time is what the UI shows.
                        PasoChecada.Bloqueada(
                            MotivoBloqueo.NO_COINCIDE, resultado.bloqueadoHastaMs,
                        )
                    } else {
                        // Otherwise it carries the attempt counters and whether the capture was
                        // invalid, which lets intentarDeNuevo run.
                        PasoChecada.NoCoincide(
                            intento = resultado.intento,
                            maximo = resultado.maximo,
                            capturaInvalida = resultado.capturaInvalida,
                        )
                    }
                    // Both no-match cases push rejections directly, without registrarBloqueo,
                    // unlike bloquear.
                    enviarRechazos()
                }
                // A comparator that disappears mid-flow goes through bloquear, like the initial
                // check.
                ResultadoComparacion.SinComparador ->
                    bloquear(PreparacionRostro.Bloqueo(MotivoBloqueo.SIN_COMPARADOR))
            }
        }
    }

    private fun enviar(rostro: RostroChecada) {
        // enviada is set before launching, so a second match can never produce a second request.
        if (enviada) return
        enviada = true
        _paso.value = PasoChecada.Enviando
        alcance.launch {
            // La lectura de ubicación arrancó al entrar al flujo; aquí solo se espera su resultado.
            val ubicacionChecada = contexto.ubicacionPrevia ?: try {
                lecturaUbicacion?.await()
            } catch (e: CancellationException) {
                null
            }
            // pruebaVidaOk is always true here, because a face match precedes every send.
            val solicitud = SolicitudChecada(
                tipo = tipo,
                ubicacion = ubicacionChecada,
                wifiBssid = wifiBssid,
                qrToken = qrToken,
                pruebaVidaOk = true,
                rostro = rostro,
            )
            // La checada ya salió a la red; una cancelación tardía no debe cortar su respuesta.
            withContext(NonCancellable) {
                // alTerminar runs before paso becomes Terminada. A failure turns into an Error
                // step, and since enviada stays true this instance never resends.
                _paso.value = try {
                    val resultado = nucleo.checar(solicitud)
                    alTerminar(resultado)
                    PasoChecada.Terminada(resultado)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    PasoChecada.Error(Textos.error(e))
                }
            }
        }
    }
}
