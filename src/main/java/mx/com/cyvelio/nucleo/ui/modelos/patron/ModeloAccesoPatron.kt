/*
 * A ViewModel that drives the owner's access screen: sign-up, email and password login, Google
 * sign-in, fingerprint login, choosing a business when the account has several, offering to enable
 * the fingerprint, and polling while an email confirmation is pending. All UI state lives in one
 * StateFlow of EstadoAcceso. Public actions usually set enviando, call alComenzar and launch a
 * coroutine on alcance that calls nucleo.patron. Each action ends in one of three ways: showing
 * the business selector, showing the fingerprint offer, or terminar. The private fields porHuella,
 * tokenGoogle and the wait-query fields carry context between calls, so elegirNegocio depends on
 * the login step that came before it.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.patron.ResultadoActivarHuella
import mx.com.cyvelio.nucleo.patron.ResultadoEntrarHuella
import mx.com.cyvelio.nucleo.patron.ResultadoEsperaRegistro
import mx.com.cyvelio.nucleo.patron.SolicitudGoogle
import mx.com.cyvelio.nucleo.ui.plataforma.ProveedorGoogle
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * alComenzar is called when an access operation starts: enviar, entrarConHuella,
 * continuarConGoogle, crearNegocioConGoogle, or a confirmation query that finds a session.
 * alTerminar is called only from terminar, after the state has already been reset.
 */
class ModeloAccesoPatron(
    internal val nucleo: Nucleo,
    private val alComenzar: () -> Unit,
    private val alTerminar: () -> Unit,
    /** Alcance de las corrutinas; por omisión, `viewModelScope`. */
    alcance: CoroutineScope? = null,
) : ViewModel() {

    /**
     * A null argument falls back to viewModelScope, so every launch and async here is cancelled
     * when the ViewModel is cleared.
     */
    private val alcance = alcance ?: viewModelScope

    /**
     * Most methods copy this state, but terminar, reiniciar, the fingerprint offer and the
     * session-elsewhere reset replace it with a fresh EstadoAcceso, which drops every field not
     * passed.
     */
    internal val _estado = MutableStateFlow(EstadoAcceso())
    val estado: StateFlow<EstadoAcceso> = _estado.asStateFlow()

    /**
     * Holds the Google ID token from continuarConGoogle so that elegirNegocio can enter the chosen
     * business with it. It is cleared by terminar, reiniciar, cancelarCuentaNuevaGoogle, the
     * fingerprint offer and a confirmation that finds a session.
     */
    internal var tokenGoogle: String? = null

    /** true cuando el acceso fue con la huella (la selección de negocio se atiende por biometría). */
    internal var porHuella: Boolean = false

    /** Sigue la sesión del patrón para saber si se abrió una mientras una consulta iba en vuelo. */
    init {
        // This collector lives as long as the scope. While a query runs it only flags the
        // session, which consultarEspera reads and resets in its finally block; outside a query a
        // session that opens during the email wait resets the state.
        this.alcance.launch {
            nucleo.patron.estado.collect(EstadoSesionCollector(this@ModeloAccesoPatron))
        }
    }

    /**
     * Prepara el acceso: el modo inicia en Entrar si hay correo, sesión vencida,
     * pedido de iniciar sesión o huella; si no, en Registrar.
     */
    fun preparar(
        correo: String?,
        vencida: Boolean,
        iniciarSesion: Boolean = false,
    ) {
        // Only the first call takes effect while preparado is true, so calling it again does not
        // overwrite what the user has typed.
        if (_estado.value.preparado) return
        // The fingerprint button is read once and used both to pick the mode and to prefill the
        // email.
        val huella = botonHuella()
        // For example, correo null, vencida false, iniciarSesion false and no local credential
        // gives REGISTRO; any one of the four being present gives INICIO.
        val modo =
            if (correo != null || vencida || iniciarSesion || huella != null) {
                ModoAcceso.INICIO
            } else {
                ModoAcceso.REGISTRO
            }
        _estado.value = EstadoAcceso(
            modo = modo,
            correo = correo ?: huella?.correo.orEmpty(),
            vencida = vencida,
            huella = huella,
            preparado = true,
        )
    }

    /** Botón de huella si hay credencial local para entrar. */
    private fun botonHuella(): BotonHuella? =
        nucleo.patron.huella.paraEntrar()?.let { ultimo ->
            BotonHuella(correo = ultimo.email, negocio = ultimo.negocio)
        }

    /**
     * "Ya confirmé": consulta el estado con un tope de [ESPERA_BOTON_MS] y luego
     * pasa a Iniciar sesión.
     */
    fun yaConfirme() {
        // A null revisaCorreo means no confirmation wait is showing. The revisando flag makes
        // repeated taps return here.
        val actual = _estado.value.revisaCorreo
        if (actual == null || actual.revisando) return
        // detenida means the server reported no pending wait, so there is nothing to query and the
        // button goes straight to login.
        if (actual.detenida) {
            aIniciarSesion()
            return
        }
        // Setting revisando before launching makes a second tap return early while this one is in
        // progress.
        _estado.update { it.copy(revisaCorreo = actual.copy(revisando = true)) }
        alcance.launch {
            // This joins the query already in flight instead of starting another, and it ignores
            // the returned interval. If the query ends in Entro, revisaCorreo is already null, so
            // the following aIniciarSesion changes nothing.
            withTimeoutOrNull(ESPERA_BOTON_MS) { esperarConsultaCompartida() }
            // A tiempo o pasado el tope: el botón SIEMPRE deja la espera total.
            aIniciarSesion()
        }
    }

    /** Deja la espera y pasa a la pantalla de Entrar con el correo de la espera. */
    private fun aIniciarSesion() {
        // This does nothing when revisaCorreo is null, for example after a confirmation found a
        // session or after reiniciar, so a late button coroutine does not pull the user back to
        // the login screen.
        _estado.update { acceso ->
            acceso.revisaCorreo?.let {
                acceso.copy(
                    modo = ModoAcceso.INICIO,
                    correo = it.correo,
                    errores = emptyMap(),
                    error = null,
                    revisaCorreo = null,
                )
            } ?: acceso
        }
    }

    /**
     * Consulta UNA VEZ el estado de la espera y devuelve el próximo intervalo
     * (null = ya no contar con este ciclo). Comparte la consulta que ya vaya en vuelo.
     */
    suspend fun revisarConfirmacion(): Long? {
        // Returning null without a network call tells the polling caller to stop this cycle.
        val revisa = _estado.value.revisaCorreo ?: return null
        if (revisa.detenida) return null
        return esperarConsultaCompartida()
    }

    /** La consulta EN VUELO que se comparten el ciclo y el botón (o una nueva si no hay). */
    internal fun consultaCompartida(): kotlinx.coroutines.Deferred<Long?> {
        // Only an active Deferred is reused. A completed one is replaced, so each call after
        // completion makes a fresh server query.
        val enVuelo = consultaEspera
        if (enVuelo != null && enVuelo.isActive) return enVuelo
        // The query is started with async on alcance rather than on the caller's scope, so a
        // timeout or cancellation in the awaiting caller stops only the await and the query itself
        // continues.
        val nueva = alcance.async { consultarEspera() }
        consultaEspera = nueva
        return nueva
    }

    /** La consulta compartida en vuelo y cuántas van. */
    private var consultaEspera: kotlinx.coroutines.Deferred<Long?>? = null
    /**
     * Counts Pendiente answers to feed intervaloEspera. Only reiniciar resets it, so backoff keeps
     * growing across repeated waits.
     */
    internal var consultasEspera: Int = 0
    /**
     * True only while consultarEspera runs; the init collector reads it.
     */
    internal var consultandoEspera: Boolean = false
    /** true si se abrió una sesión mientras una consulta iba en vuelo. */
    internal var sesionDuranteConsulta: Boolean = false

    /**
     * Devuelve el intervalo hasta la próxima consulta o null si ya no hay que consultar.
     */
    private suspend fun consultarEspera(): Long? {
        // Records whether this query produced the session itself, so that the finally block does
        // not treat that session as one opened elsewhere.
        var entro = false
        return try {
            consultandoEspera = true
            when (nucleo.patron.consultarEsperaRegistro()) {
                ResultadoEsperaRegistro.Pendiente ->
                    intervaloEspera(++consultasEspera)
                ResultadoEsperaRegistro.SinEspera -> {
                    // The wait screen stays visible but polling stops; yaConfirme then goes
                    // directly to login.
                    _estado.update { it.copy(
                        revisaCorreo = it.revisaCorreo?.copy(detenida = true),
                    ) }
                    null
                }
                is ResultadoEsperaRegistro.Entro -> {
                    // Ya hay sesión: a la app.
                    entro = true
                    // The session came from email confirmation, so any fingerprint or Google
                    // context is cleared and terminarOOfrecer may offer the fingerprint.
                    porHuella = false
                    tokenGoogle = null
                    // enviando stays true so the form remains locked while terminarOOfrecer
                    // decides between the offer and finishing.
                    _estado.update {
                        it.copy(
                            modo = ModoAcceso.INICIO,
                            password = "",
                            enviando = true,
                            error = null,
                            revisaCorreo = null,
                        )
                    }
                    alComenzar()
                    terminarOOfrecer()
                    null
                }
            }
        } catch (x: Exception) {
            // Cancellation is rethrown so it is not turned into a retry. Any other exception
            // returns 10000 ms, the backoff cap, so the cycle tries again later.
            if (x is kotlinx.coroutines.CancellationException) throw x
            // Error en la consulta: reintentar con el tope.
            INTERVALO_MAXIMO_MS
        } finally {
            // The finally block also runs when the query is cancelled.
            consultandoEspera = false
            // Una sesión abierta durante esta consulta ya canceló la espera.
            if (sesionDuranteConsulta && !entro && _estado.value.revisaCorreo != null) {
                // A session opened elsewhere during this query, while the wait screen was still
                // up, resets the whole state to defaults and discards the wait.
                _estado.value = EstadoAcceso()
            }
            // Reset so that the next query starts with a clean flag.
            sesionDuranteConsulta = false
        }
    }

    /** Deja la espera del correo y vuelve al registro para corregir los datos. */
    fun corregirRegistro() {
        // Name, business, email and password stay in the state so the user can edit them.
        _estado.update { it.copy(modo = ModoAcceso.REGISTRO, revisaCorreo = null) }
    }

    // MARK: - Edición

    fun cambiarModo(m: ModoAcceso) {
        // Errors are cleared because each mode validates a different set of fields.
        _estado.update { it.copy(modo = m, error = null, errores = emptyMap()) }
    }

    /**
     * Each setter removes only its own error key; the keys match the ones validar writes.
     */
    fun cambiarNombre(v: String) =
        _estado.update { it.copy(nombre = v, errores = it.errores - "nombre") }

    fun cambiarNegocio(v: String) =
        _estado.update { it.copy(negocio = v, errores = it.errores - "negocio") }

    fun cambiarCorreo(v: String) =
        _estado.update { it.copy(correo = v, errores = it.errores - "correo") }

    fun cambiarPassword(v: String) =
        _estado.update { it.copy(password = v, errores = it.errores - "password") }

    fun alternarVerPassword() =
        _estado.update { it.copy(verPassword = !it.verPassword) }

    // MARK: - Acciones

    /** Valida los datos del modo; si pasan, registra o inicia sesión. */
    fun enviar() {
        val actual = _estado.value
        // Prevents double submission while a request is running.
        if (actual.enviando) return

        val errores = validar(actual)
        if (errores.isNotEmpty()) {
            // Validation errors stop the submission before alComenzar is called.
            _estado.update { it.copy(errores = errores, error = null) }
            return
        }

        _estado.update { it.copy(enviando = true, error = null, errores = emptyMap()) }
        alComenzar()
        // The coroutine works from the snapshot taken in actual, so edits made after tapping do
        // not change the request.
        val correo = Validacion.normalizarCorreo(actual.correo)

        // A sign-up asks for the e-mail confirmation and shows "Revisa tu correo"; a login shows
        // the business selector or hands over to terminarOOfrecer.
        alcance.launch { enviarBloque(actual, correo) }
    }

    /** Entra al negocio elegido: por huella, con Google o con correo. */
    fun elegirNegocio(empresaId: String) {
        val actual = _estado.value
        // Ignored while another request runs.
        if (actual.enviando) return

        // Ya estamos en ese negocio activo: basta con entrar al panel, no hay que recargarlo.
        val activa = nucleo.patron.activa()
        // Choosing the business that is already active skips the server call, but terminarOOfrecer
        // may still offer the fingerprint.
        if (activa?.empresa?.empresaId == empresaId) {
            _estado.update { it.copy(enviando = true, error = null) }
            alcance.launch { terminarOOfrecer() }
            return
        }

        // conHuella mirrors porHuella so the UI can show fingerprint progress.
        _estado.update { it.copy(enviando = true, error = null, conHuella = porHuella) }
        // The token is captured before launching so the coroutine uses the value current at the
        // tap.
        val google = tokenGoogle
        alcance.launch {
            try {
                if (porHuella) {
                    // The fingerprint path passes the chosen business to the biometric login.
                    when (val resultado = nucleo.patron.entrarConHuella(empresaId)) {
                        is ResultadoEntrarHuella.Entro -> terminar()
                        ResultadoEntrarHuella.Cancelada ->
                            _estado.update { it.copy(enviando = false, conHuella = false) }
                        is ResultadoEntrarHuella.Olvidada -> huellaOlvidada(resultado)
                        is ResultadoEntrarHuella.Fallo ->
                            _estado.update {
                                it.copy(enviando = false, error = resultado.mensaje, conHuella = false)
                            }
                    }
                    // Fingerprint outcomes end either in terminar or in their own state update, so
                    // they skip terminarOOfrecer.
                    return@launch
                }
                if (google != null) {
                    // Re-enters with the stored Google token plus the chosen business.
                    nucleo.patron.entrarConGoogle(
                        SolicitudGoogle(idToken = google, empresaId = empresaId),
                    )
                } else {
                    // Logs in again with the email and password still in the state, this time
                    // naming the business.
                    nucleo.patron.iniciarSesion(
                        email = Validacion.normalizarCorreo(actual.correo),
                        password = actual.password,
                        empresaId = empresaId,
                    )
                }
                terminarOOfrecer()
            } catch (x: kotlinx.coroutines.CancellationException) {
                throw x
            } catch (x: Exception) {
                // Con huella el error se muestra directo, sin pasar por fallo().
                if (porHuella) {
                    // The fingerprint branch reads porHuella when the error arrives and writes the
                    // message directly.
                    _estado.update {
                        it.copy(enviando = false, error = TextosPatron.error(x), conHuella = false)
                    }
                } else {
                    fallo(x)
                }
            }
        }
    }

    /**
     * Entra con la huella; con varios negocios muestra el selector y la elección
     * se atiende por biometría (`elegirNegocio`).
     */
    fun entrarConHuella() {
        val actual = _estado.value
        // Requires the fingerprint button that preparar set from a local credential.
        if (actual.enviando || actual.huella == null) return
        _estado.update {
            it.copy(enviando = true, error = null, errores = emptyMap(), conHuella = true)
        }
        alComenzar()
        alcance.launch {
            try {
                when (val resultado = nucleo.patron.entrarConHuella()) {
                    is ResultadoEntrarHuella.Entro -> {
                        // Set only after a successful biometric login, so elegirNegocio routes the
                        // business choice through the fingerprint.
                        porHuella = true
                        // Same selector rule as the password login.
                        if (resultado.respuesta.empresas.size > 1 && !_estado.value.vencida) {
                            _estado.update {
                                it.copy(
                                    enviando = false,
                                    negocios = resultado.respuesta.empresas,
                                    conHuella = false,
                                )
                            }
                        } else {
                            // No fingerprint offer here, because the fingerprint was just used.
                            terminar()
                        }
                    }
                    ResultadoEntrarHuella.Cancelada ->
                        _estado.update { it.copy(enviando = false, conHuella = false) }
                    // La huella ya no sirve para esta cuenta: volver al formulario
                    // con el correo cargado y el porqué.
                    is ResultadoEntrarHuella.Olvidada -> huellaOlvidada(resultado)
                    is ResultadoEntrarHuella.Fallo ->
                        _estado.update {
                            it.copy(enviando = false, error = resultado.mensaje, conHuella = false)
                        }
                }
            } catch (x: kotlinx.coroutines.CancellationException) {
                throw x
            } catch (x: Exception) {
                _estado.update {
                    it.copy(enviando = false, error = TextosPatron.error(x), conHuella = false)
                }
            }
        }
    }

    /** Huella olvidada: caer al formulario de Entrar con el correo y la nota. */
    private fun huellaOlvidada(olvidada: ResultadoEntrarHuella.Olvidada) {
        // Clearing porHuella, huella and the selector removes the fingerprint button and sends
        // later choices through the password path.
        porHuella = false
        _estado.update {
            it.copy(
                modo = ModoAcceso.INICIO,
                correo = olvidada.email,
                password = "",
                enviando = false,
                error = olvidada.mensaje,
                negocios = null,
                huella = null,
                conHuella = false,
            )
        }
    }

    /** Activa la huella (prompt) y entra. */
    fun activarHuellaOfrecida() {
        val actual = _estado.value
        // Acts only while the offer is showing; activandoHuella blocks repeated taps.
        if (!actual.ofrecerHuella || actual.activandoHuella) return
        val activa = nucleo.patron.activa()
        if (activa == null) {
            // With no active session there is nothing to enroll, so the flow just finishes.
            terminar()
            return
        }
        _estado.update { it.copy(activandoHuella = true, error = null) }
        alcance.launch {
            try {
                // Only Activada finishes; cancelling or failing leaves the offer on screen so the
                // user can retry or skip.
                when (val resultado = nucleo.patron.huella.activar(activa)) {
                    ResultadoActivarHuella.Activada -> terminar()
                    ResultadoActivarHuella.Cancelada ->
                        _estado.update { it.copy(activandoHuella = false) }
                    is ResultadoActivarHuella.Fallo ->
                        _estado.update { it.copy(activandoHuella = false, error = resultado.mensaje) }
                }
            } catch (x: kotlinx.coroutines.CancellationException) {
                throw x
            } catch (x: Exception) {
                _estado.update { it.copy(activandoHuella = false, error = TextosPatron.error(x)) }
            }
        }
    }

    /** Dice "ahora no": marca la huella como ofrecida y termina. */
    fun omitirHuella() {
        // Skipping is ignored while an activation prompt is running.
        if (_estado.value.activandoHuella) return
        alcance.launch {
            // Marks the offer as made before finishing.
            nucleo.patron.huella.marcarOfrecida()
            terminar()
        }
    }

    /**
     * Tras entrar: si quedó sesión activa y hay que ofrecer la huella, ofrecerla;
     * si no, termina.
     */
    internal suspend fun terminarOOfrecer() {
        // Fingerprint logins and results without an active session go straight to terminar.
        if (porHuella || nucleo.patron.activa() == null) {
            terminar()
            return
        }
        val huella = nucleo.patron.huella
        if (huella.debeOfrecer()) {
            tokenGoogle = null
            // Replaces the whole state so only the offer screen remains; activarHuellaOfrecida or
            // omitirHuella continues from there.
            _estado.value = EstadoAcceso(preparado = true, ofrecerHuella = true)
            return
        }
        terminar()
    }

    /** Continúa con Google. */
    fun continuarConGoogle(proveedor: ProveedorGoogle) {
        // Ignored while another request runs.
        if (_estado.value.enviando) return
        _estado.update {
            it.copy(enviando = true, error = null, errores = emptyMap(), conGoogle = true)
        }
        alComenzar()
        alcance.launch { continuarConGoogleBloque(proveedor) }
    }

    /** Completa el alta de una cuenta Google nueva con los datos capturados. */
    fun crearNegocioConGoogle() {
        val actual = _estado.value
        // Proceeds only when a new Google account is pending. Just the name and the business are
        // checked here, because the email comes from Google.
        val cuenta = actual.cuentaNuevaGoogle ?: return
        if (actual.enviando) return

        val errores = buildMap {
            Validacion.nombrePersona(actual.nombre)?.let { put("nombre", it) }
            Validacion.nombreNegocio(actual.negocio)?.let { put("negocio", it) }
        }
        if (errores.isNotEmpty()) {
            _estado.update { it.copy(errores = errores, error = null) }
            return
        }

        _estado.update {
            it.copy(enviando = true, error = null, errores = emptyMap(), conGoogle = true)
        }
        alComenzar()
        alcance.launch {
            try {
                // Sends the server's continuation value instead of an ID token, together with the
                // entered name, business and phone time zone.
                entrarConGoogle(
                    SolicitudGoogle(
                        continuacion = cuenta.continuacion,
                        nombre = actual.nombre.trim(),
                        nombreNegocio = actual.negocio.trim(),
                        zonaHoraria = ZonasMx.delTelefono(),
                    ),
                )
            } catch (x: kotlinx.coroutines.CancellationException) {
                throw x
            } catch (x: Exception) {
                falloGoogle(x)
            }
        }
    }

    /** Descarta la cuenta Google nueva y limpia el negocio capturado. */
    fun cancelarCuentaNuevaGoogle() {
        // Dropping the token means a later business choice cannot reuse the abandoned Google
        // login.
        tokenGoogle = null
        _estado.update {
            it.copy(
                negocio = "",
                error = null,
                errores = emptyMap(),
                cuentaNuevaGoogle = null,
            )
        }
    }

    // MARK: - Internos

    /** Entra con Google; con varios negocios muestra el selector, si no termina u ofrece la huella. */
    internal suspend fun entrarConGoogle(solicitud: SolicitudGoogle) {
        // A new Google account arrives here as an exception and is handled by falloGoogle.
        val respuesta = nucleo.patron.entrarConGoogle(solicitud)
        porHuella = false
        // Same selector rule as the other logins; any pending new-account form is cleared.
        if (respuesta.empresas.size > 1 && !_estado.value.vencida) {
            _estado.update {
                it.copy(
                    enviando = false,
                    negocios = respuesta.empresas,
                    conGoogle = false,
                    cuentaNuevaGoogle = null,
                )
            }
            return
        }
        terminarOOfrecer()
    }

    internal fun falloGoogle(x: Exception) {
        // Only ErrorNucleo.Api carries a problema; every other exception takes the generic branch.
        val problema = (x as? ErrorNucleo.Api)?.problema
        val continuacion = problema?.extra("continuacion")
        // Both the code and a continuation value are needed to open the new-account form.
        if (problema?.codigo == "google_cuenta_nueva" && continuacion != null) {
            _estado.update { actual ->
                actual.copy(
                    enviando = false,
                    nombre = problema.extra("nombre") ?: actual.nombre,
                    error = null,
                    errores = emptyMap(),
                    conGoogle = false,
                    cuentaNuevaGoogle = CuentaNuevaGoogle(
                        correo = problema.extra("email") ?: "",
                        continuacion = continuacion,
                    ),
                )
            }
        } else {
            _estado.update { actual ->
                // continuacion_invalida invalida la captura previa.
                val continuacionInvalida = problema?.codigo == "continuacion_invalida"
                actual.copy(
                    enviando = false,
                    error = TextosPatron.errorGoogle(x),
                    conGoogle = false,
                    cuentaNuevaGoogle = if (continuacionInvalida) null else actual.cuentaNuevaGoogle,
                )
            }
        }
    }

    /** Vuelve a una puerta limpia para reutilizar el formulario. */
    fun reiniciar() {
        // Resetting consultasEspera restarts the backoff at 3300 ms.
        tokenGoogle = null
        porHuella = false
        consultasEspera = 0
        _estado.value = EstadoAcceso()
    }

    private fun terminar() {
        tokenGoogle = null
        porHuella = false
        // enviando stays true so the form remains locked while alTerminar takes over. The state is
        // replaced before the callback runs.
        _estado.value = EstadoAcceso(enviando = true)
        alTerminar()
    }

    internal fun fallo(x: Exception) {
        val codigo = (x as? ErrorNucleo.Api)?.codigo
        _estado.update { actual ->
            if (codigo == "credenciales_invalidas") {
                actual.copy(enviando = false, error = "Correo o contraseña incorrectos.")
            } else {
                actual.copy(
                    enviando = false,
                    error = if (actual.modo == ModoAcceso.REGISTRO) {
                        TextosPatron.errorRegistro(x)
                    } else {
                        TextosPatron.error(x)
                    },
                )
            }
        }
    }

    /** Valida los datos según el modo. */
    private fun validar(estado: EstadoAcceso): Map<String, String> = buildMap {
        // Sign-up checks four fields and uses the new-password rule; login checks only email and
        // password.
        if (estado.modo == ModoAcceso.REGISTRO) {
            Validacion.nombrePersona(estado.nombre)?.let { put("nombre", it) }
            Validacion.nombreNegocio(estado.negocio)?.let { put("negocio", it) }
            Validacion.correo(estado.correo)?.let { put("correo", it) }
            Validacion.passwordNueva(estado.password)?.let { put("password", it) }
        } else {
            Validacion.correo(estado.correo)?.let { put("correo", it) }
            Validacion.password(estado.password)?.let { put("password", it) }
        }
    }

    companion object {
        /** Arranque del backoff. */
        const val INTERVALO_INICIAL_MS = 3_000L
        /** Tope del backoff. */
        const val INTERVALO_MAXIMO_MS = 10_000L

        /**
         * Backoff del ciclo: arranca en 3 s y crece ×1.1 por consulta (hasta 20)
         * con tope de 10 s, redondeado a milisegundos enteros y sin jitter.
         */
        fun intervaloEspera(consultas: Int): Long {
            // The interval is 3000 multiplied by 1.1 once per query, then rounded. For 1 query it
            // is 3300, for 5 it is 4832, and for 12 it is 9415. From 13 queries on it is capped at
            // 10000, since the raw value would be 10357. Zero or negative counts skip the loop and
            // give 3000.
            var d = INTERVALO_INICIAL_MS.toDouble()
            // Capping the count at 20 bounds the loop; the 10000 cap has already applied long
            // before that point.
            repeat(consultas.coerceAtMost(20)) { d *= 1.1 }
            return minOf(INTERVALO_MAXIMO_MS, kotlin.math.round(d).toLong())
        }

        /** Tope de la espera TOTAL que concede el botón "Ya confirmé". */
        const val ESPERA_BOTON_MS: Long = 5_000
    }
}
