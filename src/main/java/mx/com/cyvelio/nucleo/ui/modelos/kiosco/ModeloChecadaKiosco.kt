/*
 * Runs one kiosk clock-in session as a ViewModel and exposes the current step and two photos as
 * StateFlows for a screen to draw. At construction it starts the face sync, a single location read
 * and a collector on the liveness processor. A ready liveness capture goes to identificar, whose
 * result branches to reconocido, noReconocido or sinReconocer. A recognition first checks the type
 * against the last registered clock-in and then runs a countdown that calls confirmar, which hands
 * the employee to enviar. The steps share mutable fields (foto, enviada, similitud, segunda and
 * the jobs reloj, cuenta and pedidoFoto), and each path ends by scheduling programarCierre, which
 * finally calls terminar.
 */
package mx.com.cyvelio.nucleo.ui.modelos.kiosco

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.geo.Ubicacion
import mx.com.cyvelio.nucleo.kiosco.EmpleadoKiosco
import mx.com.cyvelio.nucleo.kiosco.IdentificacionKiosco
import mx.com.cyvelio.nucleo.kiosco.RevisionTipo
import mx.com.cyvelio.nucleo.kiosco.SolicitudChecadaKiosco
import mx.com.cyvelio.nucleo.ui.modelos.ModeloInicio
import mx.com.cyvelio.nucleo.ui.plataforma.ProveedorUbicacion
import mx.com.cyvelio.nucleo.ui.plataforma.ResultadoUbicacion
import mx.com.cyvelio.nucleo.ui.textos.Textos
import mx.com.cyvelio.nucleo.ui.vida.EstadoVida
import mx.com.cyvelio.nucleo.ui.vida.ProcesadorPruebaVida

/**
 * Lógica de checada en kiosco (estado, identificación, envío, cierre por inactividad) SIN UI. La pantalla
 * de la app la pinta sobre esto.
 *
 * Flujo 1:N sin selección de empleado: la cámara intenta probar vida y, solo entonces, su captura se
 * compara contra todas las plantillas locales. Una vida fallida entra a la cuenta de inactividad que
 * cierra el kiosco.
 *
 * Si no hay reconocimiento, NO se confirma: se pide reintentar, y tras `intentos` se agota y cierra.
 *
 * Inactividad y cierre viven en el propio modelo: tras la cuenta regresiva la checada se confirma sola.
 */
class ModeloChecadaKiosco(
    internal val nucleo: Nucleo,
    val tipo: TipoChecada,
    private val ubicacion: ProveedorUbicacion,
    private val camaraPermitida: () -> Boolean,
    internal var alTerminar: () -> Unit,
    /** Prueba de vida sobre el flujo de la cámara. */
    val procesadorVida: ProcesadorPruebaVida = ProcesadorPruebaVida(),
    /** Alcance del modelo; si es nulo se usa el del ViewModel. */
    alcance: CoroutineScope? = null,
    internal val inactividadMs: Long? = INACTIVIDAD_MS,
    internal val cierreConfirmacionMs: Long? = CIERRE_CONFIRMACION_MS,
    private val esperaPreparacionMs: Long? = ESPERA_PREPARACION_MS,
    private val esperaUltimaMs: Long? = ESPERA_ULTIMA_MS,
    internal val cuentaRegresivaS: Int? = CUENTA_REGRESIVA_S,
    private val esperaFotoRegistradaMs: Long? = ESPERA_FOTO_REGISTRADA_MS,
) : ViewModel() {

    /**
     * Every coroutine in the model runs in this scope, so a scope passed in (for example in tests)
     * replaces viewModelScope for all of them.
     */
    private val alcance = alcance ?: viewModelScope
    internal val _paso = MutableStateFlow<PasoKiosco>(PasoKiosco.PruebaVida)
    val paso: StateFlow<PasoKiosco> = _paso.asStateFlow()

    /**
     * A random identifier made once per model instance, so every not-recognized event from this
     * session is logged under the same value.
     */
    private val episodio = Uuid.random().toString()
    /**
     * Counts failed attempts, including "no soy yo" rejections. The shown code only increments it,
     * so it keeps growing for the whole session.
     */
    private var intentos = 0
    internal val rostros get() = nucleo.kiosco.rostros
    /**
     * Falls back to 3 until the parameters load. It is refreshed at start and again before each
     * identification.
     */
    private var maximo = 3

    private val _fotoVista = MutableStateFlow<ByteArray?>(null)
    val fotoVista: StateFlow<ByteArray?> = _fotoVista.asStateFlow()

    private val _fotoRegistrada = MutableStateFlow<ByteArray?>(null)
    val fotoRegistrada: StateFlow<ByteArray?> = _fotoRegistrada.asStateFlow()

    private var pedidoFoto: Job? = null
    private var enviada = false

    // Foto de la identificación en vivo; mientras exista, la checada puede enviarse.
    private var foto: ByteArray? = null
    /**
     * Started in init and awaited by identificar with a time limit.
     */
    private var preparacion: Deferred<Boolean>? = null
    /**
     * The single close timer. Every call to programarCierre cancels it and replaces it.
     */
    internal var reloj: Job? = null
    /**
     * The job that runs the type check and the countdown after a recognition. Confirming, "no soy
     * yo" and terminating cancel it.
     */
    private var cuenta: Job? = null

    // Lectura única de ubicación iniciada al entrar al kiosco.
    private var lecturaUbicacion: Deferred<Ubicacion?>? = null

    // Similitud de la última identificación; viaja con la solicitud de checada.
    private var similitud: Float? = null

    // Segundo mejor rostro de esa misma identificación.
    private var segunda: Float? = null

    init {
        // Solo una captura con prueba de vida lista se identifica; una prueba fallida programa el cierre
        // por inactividad.
        this.alcance.launch {
            procesadorVida.estado.collect { estado ->
                if (estado is EstadoVida.Lista && _paso.value is PasoKiosco.PruebaVida) {
                    identificar(estado.jpeg)
                }
                if (_paso.value is PasoKiosco.PruebaVida) {
                    // identificar sets Identificando synchronously, so after a Lista capture this
                    // check is false and the timer is left alone. While the camera step stays on
                    // screen, a Fallida state starts the close countdown and any other state stops
                    // it.
                    if (estado is EstadoVida.Fallida) programarCierre(inactividadMs) else reloj?.cancel()
                }
            }
        }
        // La sincronización de rostros arranca junto con la cámara.
        preparacion = this.alcance.async {
            rostros.sincronizarSiHaceFalta(600_000L)
        }
        // Única lectura de coordenada, acotada a 10 segundos.
        lecturaUbicacion = this.alcance.async {
            try {
                (ubicacion.obtener(ModeloInicio.MAXIMO_UBICACION_MS) as? ResultadoUbicacion.Obtenida)?.ubicacion
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        }
        // coerceAtLeast(1) means a parameter of 0 still allows one attempt, so the first failure
        // exhausts the session.
        this.alcance.launch { maximo = rostros.parametros().intentos.coerceAtLeast(1) }
        // When no comparison engine exists the session never reaches the camera and only waits for
        // the close timer.
        if (!rostros.motor.disponible) {
            // Sin motor de comparación no hay forma de reconocer a nadie.
            _paso.value = PasoKiosco.SinReconocer(MotivoSinReconocer.SIN_COMPARADOR)
            programarCierre(inactividadMs)
        } else irAPruebaVida()
    }

    private fun irAPruebaVida() {
        if (camaraPermitida()) {
            // The liveness processor is reset before the step changes, so a stale Lista or Fallida
            // state cannot trigger identification right away.
            procesadorVida.reintentar()
            _paso.value = PasoKiosco.PruebaVida
            reloj?.cancel() // el reloj de inactividad espera mientras el kiosco está de cara a la cámara
        } else {
            _paso.value = PasoKiosco.SinCamara
            programarCierre(inactividadMs)
        }
    }

    /** El permiso de cámara puede concederse después; solo entonces se vuelve a la prueba de vida. */
    fun permisoCamaraRespondido() {
        // Ignored in every other step, so an answer that arrives late cannot pull the kiosk out of
        // a result screen.
        if (_paso.value is PasoKiosco.SinCamara && camaraPermitida()) irAPruebaVida()
    }

    fun intentarDeNuevo() {
        // This pushes the close timer back first. If the step is NoReconocido, irAPruebaVida
        // cancels that timer again.
        actividad()
        // Solo tras un no-reconocido se vuelve a la cámara.
        if (_paso.value is PasoKiosco.NoReconocido) irAPruebaVida()
    }

    internal fun identificar(jpeg: ByteArray) {
        _paso.value = PasoKiosco.Identificando
        alcance.launch {
            preparacion?.let { trabajo ->
                try {
                    val tope = esperaPreparacionMs
                    // withTimeoutOrNull gives null when time runs out, so identification goes
                    // ahead after at most esperaPreparacionMs (4,000 ms by default) while the sync
                    // keeps running. A null limit waits for the sync to finish.
                    if (tope == null) trabajo.await() else withTimeoutOrNull(tope) { trabajo.await() }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Si la sincronización falla se identifica con lo que ya haya.
                }
            }
            // Read again here so a limit changed by the sync just awaited applies to this attempt.
            maximo = rostros.parametros().intentos.coerceAtLeast(1)
            when (val r = rostros.identificar(jpeg)) {
                is IdentificacionKiosco.Reconocido -> reconocido(r, jpeg)
                is IdentificacionKiosco.NoReconocido -> noReconocido(r.mejor, r.capturaInvalida)
                is IdentificacionKiosco.SinPersonas -> sinReconocer(
                    if (r.nuncaConsultada) MotivoSinReconocer.SIN_PREPARAR
                    else MotivoSinReconocer.SIN_PERSONAS,
                )
                // SinPersonas means no template could be compared. nuncaConsultada tells whether
                // the templates were never fetched or the fetched set is empty.
                IdentificacionKiosco.SinComparador -> sinReconocer(MotivoSinReconocer.SIN_COMPARADOR)
            }
        }
    }

    private fun sinReconocer(motivo: MotivoSinReconocer) {
        _paso.value = PasoKiosco.SinReconocer(motivo)
        programarCierre(inactividadMs)
    }

    internal suspend fun noReconocido(mejor: Float?, capturaInvalida: Boolean, negado: Boolean = false) {
        // With maximo 3, the first and second failures give NoReconocido(1, 3) and NoReconocido(2,
        // 3), and the third gives Agotado.
        intentos++
        val agotado = intentos >= maximo
        // Un "no soy yo" ya registró su propio evento; no se duplica como no-reconocido.
        if (!negado) rostros.registrarNoReconocido(episodio, intentos, tipo, mejor, agotado)
        enviarRechazos()
        _paso.value = if (agotado) PasoKiosco.Agotado
        else PasoKiosco.NoReconocido(intentos, maximo, capturaInvalida, negado)
        // Entre reintento y reintento SÍ se vigila inactividad: un kiosco abandonado no se queda viendo
        // la cámara para siempre.
        programarCierre(inactividadMs)
    }

    private fun reconocido(r: IdentificacionKiosco.Reconocido, jpeg: ByteArray) {
        // Keeping the capture is what allows enviar to run later. enviar refuses to send while
        // foto is null.
        foto = jpeg
        _fotoVista.value = jpeg
        // Recortar solo para mostrar; la foto operativa queda intacta y, si el recorte falla, se muestra
        // la captura completa.
        alcance.launch {
            val recorte = try {
                rostros.motor.recortarParaMostrar(jpeg)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // The identity check drops the crop if the visible photo was cleared or replaced by
            // another recognition in the meantime.
            if (recorte != null && _fotoVista.value === jpeg) _fotoVista.value = recorte
        }
        // Se guardan para acompañar la solicitud de checada.
        similitud = r.similitud
        segunda = r.segunda
        // While revisando is true, confirmar refuses. A null countdown starts the display at 0
        // and, further down, ends the flow without automatic confirmation.
        _paso.value = PasoKiosco.Reconocido(r.empleado, tipo, cuentaRegresivaS ?: 0, revisando = true)
        // Foto registrada del empleado para mostrarla junto a la captura.
        pedirFotoRegistrada(r.empleado.id)
        // This generic timer stays active while the review runs. The desajuste branch replaces it
        // with the shorter confirmation timer.
        programarCierre(inactividadMs)

        val revision = alcance.async {
            val ultima = nucleo.kiosco.ultimaRegistrada(r.empleado.id, esperaUltimaMs)
            // The check needs the official clock, not the device clock, to compare against the
            // last registered clock-in.
            RevisionTipo.revisar(ultima, tipo, nucleo.ahoraOficialMs())
        }
        cuenta?.cancel()
        cuenta = alcance.launch {
            val desajuste = revision.await()
            // If the step is no longer Reconocido (for example after "no soy yo" or after
            // terminating), the review result is thrown away.
            val actual = _paso.value as? PasoKiosco.Reconocido ?: return@launch
            if (desajuste != null) {
                _paso.value = actual.copy(revisando = false, desajuste = desajuste)
                // Se cancela el reloj de inactividad genérico: esta etapa ya cerrará por su tiempo de lectura.
                programarCierre(cierreConfirmacionMs)
                return@launch
            }
            _paso.value = actual.copy(revisando = false)
            // A partir de aquí la app avisa por sí sola: cuenta regresiva y auto confirmar.
            var falta = cuentaRegresivaS ?: return@launch
            // With the default of 5, the display shows 5, 4, 3, 2 and 1 about a second apart, and
            // confirmar runs after about five seconds. The loop stops without confirming if the
            // step leaves Reconocido.
            while (falta > 0) {
                val vivo = _paso.value as? PasoKiosco.Reconocido ?: return@launch
                _paso.value = vivo.copy(segundos = falta)
                delay(1_000)
                falta--
            }
            confirmar()
        }
    }

    private fun pedirFotoRegistrada(empleadoId: String) {
        // Se descarta el pedido anterior antes de pedir el nuevo.
        quitarFotoRegistrada()
        pedidoFoto = this.alcance.launch {
            // The fetch is wrapped in a lambda so the same call can run with or without a time
            // limit.
            val recuperar: suspend () -> ByteArray? = { nucleo.kiosco.fotosRegistradas.de(empleadoId) }
            val fotoRecuperada = try {
                val tope = esperaFotoRegistradaMs
                if (tope == null) recuperar() else withTimeoutOrNull(tope) { recuperar() }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // Un pedido pendiente pudo quedar detrás de otro empleado reconocido; si ya cambió, no debe
            // publicarse una foto ajena.
            if (fotoRecuperada != null && esDeQuienSeMuestra(empleadoId)) _fotoRegistrada.value = fotoRecuperada
        }
    }

    private fun esDeQuienSeMuestra(empleadoId: String): Boolean = when (val actual = _paso.value) {
        is PasoKiosco.Reconocido -> actual.empleado.id == empleadoId
        is PasoKiosco.Terminada -> actual.empleado.id == empleadoId
        // While sending or after an error the step no longer names the employee, so the fetch is
        // accepted only if a send was started.
        PasoKiosco.Enviando, is PasoKiosco.Error -> enviada
        else -> false
    }

    private fun quitarFotoRegistrada() {
        pedidoFoto?.cancel()
        pedidoFoto = null
        // The photo is cleared at once, so the previous employee's registered photo never stays on
        // screen while the new one loads.
        _fotoRegistrada.value = null
    }

    internal suspend fun esperarFotoRegistrada() {
        // join returns right away when there is no pending fetch.
        pedidoFoto?.join()
    }

    /** El usuario aceptó; no esperamos al recuadro que ya tuvo su oportunidad visible. */
    fun confirmar() {
        // Called both by the user and by the end of the countdown. Any step other than Reconocido
        // makes it do nothing.
        val actual = _paso.value as? PasoKiosco.Reconocido ?: return
        // Mientras se revisa el movimiento reciente o hay desajuste de tipo no se confirma.
        if (actual.revisando || actual.desajuste != null) return
        cuenta?.cancel()
        enviar(actual.empleado, actual.tipo)
    }

    /**
     * "NO ES MI ROSTRO": quien se reconoció no soy yo.
     *
     * Deshace el reconocimiento y vuelve al carril de no-reconocido con `negado`, después de registrar
     * el evento con la similitud de ese reconocimiento.
     */
    fun noSoyYo() {
        val actual = _paso.value as? PasoKiosco.Reconocido ?: return
        // Stopping the countdown first keeps an automatic confirmation from sending the clock-in
        // for the rejected employee.
        cuenta?.cancel()
        // La similitud se captura antes de soltar el reconocimiento.
        val similitudCapturada = similitud
        foto = null
        _fotoVista.value = null
        quitarFotoRegistrada()
        alcance.launch {
            if (similitudCapturada != null) {
                rostros.registrarNoSoyYo(actual.empleado.id, actual.tipo, similitudCapturada)
            }
            // This counts as a failed attempt like any other, so a "no soy yo" can exhaust the
            // attempts.
            noReconocido(similitudCapturada, capturaInvalida = false, negado = true)
        }
    }

    private fun enviarRechazos() {
        alcance.launch { rostros.enviarRechazos() }
    }

    private fun enviar(e: EmpleadoKiosco, t: TipoChecada) {
        // enviada is only ever set to true, so each model instance sends at most one clock-in.
        if (foto == null || enviada) return // anti-doble-toque: una persona, una checada
        enviada = true
        // The timer is stopped so the kiosk cannot close during the send. programarCierre also
        // skips the Enviando step.
        reloj?.cancel()
        _paso.value = PasoKiosco.Enviando
        alcance.launch {
            // La lectura comenzó al abrir el kiosco; aquí solo se espera su resultado.
            val ubicacionCapturada = try {
                // The read started in init with a 10-second limit. A failed read already gives
                // null, and a cancelled read sends with no location.
                lecturaUbicacion?.await()
            } catch (_: CancellationException) {
                null
            }
            // El envío no se interrumpe aunque se cancele el alcance.
            withContext(NonCancellable) {
                // Running under NonCancellable guarantees the step ends as Terminada or Error even
                // if the scope was cancelled during the request.
                _paso.value = try {
                    val r = nucleo.kiosco.checar(
                        SolicitudChecadaKiosco(e, t, ubicacionCapturada, true, similitud, segunda),
                    )
                    PasoKiosco.Terminada(e, r)
                } catch (ex: CancellationException) {
                    throw ex
                } catch (ex: Exception) {
                    // Any failure of the request becomes an Error step with its text, and the
                    // session still closes later.
                    PasoKiosco.Error(Textos.error(ex))
                }
            }
            foto = null
            // Tras el envío, el kiosco se cierra después de mostrar el resultado.
            programarCierre(cierreConfirmacionMs)
        }
    }

    /** Termina el kiosco: cancela los temporizadores, suelta las fotos y avisa a la app. */
    fun terminar() {
        // Both jobs are cancelled so neither a late close timer nor the countdown acts after the
        // session has ended.
        reloj?.cancel()
        cuenta?.cancel()
        foto = null
        _fotoVista.value = null
        quitarFotoRegistrada()
        alTerminar()
    }

    /** Cualquier interacción resetea el reloj de inactividad. La cuenta regresiva NO se cancela. */
    fun actividad() {
        val actual = _paso.value
        val bloqueado = actual is PasoKiosco.PruebaVida || actual is PasoKiosco.Identificando ||
            actual is PasoKiosco.Enviando || actual is PasoKiosco.Terminada ||
            actual is PasoKiosco.Error
        // In blocked steps the timer is either paused on purpose or controlled by the send flow.
        // For example, a tap during NoReconocido moves the close back by another inactividadMs
        // (60,000 ms by default).
        if (!bloqueado) programarCierre(inactividadMs)
    }

    /**
     * Reprograma el cierre; con `ms` nulo solo cancela el anterior. Nunca cierra mientras se está
     * enviando la checada.
     */
    internal fun programarCierre(ms: Long?) {
        reloj?.cancel()
        val espera = ms ?: return
        reloj = alcance.launch {
            delay(espera)
            // If the timer expires while the send is still running, nothing closes. enviar
            // schedules its own timer once the send finishes.
            if (_paso.value !is PasoKiosco.Enviando) terminar()
        }
    }

    companion object {
        /**
         * These are only defaults for the constructor. Passing null for any of them turns off that
         * timer or removes that time limit.
         */
        const val INACTIVIDAD_MS: Long = 60_000L
        /** Tiempo que se muestra el resultado de la checada antes de cerrar. */
        const val CIERRE_CONFIRMACION_MS: Long = 8_000L
        /** Espera máxima a la sincronización de rostros antes de identificar. */
        const val ESPERA_PREPARACION_MS: Long = 4_000L
        /** Espera máxima a la última checada registrada para revisar el tipo. */
        const val ESPERA_ULTIMA_MS: Long = 2_500L
        /** Espera máxima a la foto registrada del empleado. */
        const val ESPERA_FOTO_REGISTRADA_MS: Long = 3_000L
        const val CUENTA_REGRESIVA_S: Int = 5
    }
}
