/*
 * Drives the activation screen for an invitation link, holding everything the screen shows in one
 * StateFlow of EstadoActivacion. A token can come from typed text, a scanned QR code or the link
 * the app was opened with. A token first triggers a lookup of the invitation, which shows a
 * confirmation card that also lists other people's unsent records. Confirming the card calls
 * nucleo.activar and passes the response to alActivar. The consultando and activando flags block a
 * second request while one is running, and a PendientesSinEnviar refusal stores its count in
 * pendientesSinEnviar until the user retries or dismisses the notice.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.Enlaces
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.IdentidadInvitacion
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.RespuestaActivacion
import mx.com.cyvelio.nucleo.ui.qr.CodigoLeido
import mx.com.cyvelio.nucleo.ui.qr.CodigosQr
import mx.com.cyvelio.nucleo.ui.textos.Textos

/**
 * Lógica de la activación.
 *
 * Acepta el enlace escrito ([cambiarTexto]) o leído de un QR ([codigoLeido]); extrae el
 * token ([token]); consulta la invitación para que el usuario confirme la identidad
 * ([activar]) y, al confirmar, la consume en el servidor ([confirmar]).
 *
 * @param nucleo el núcleo que tiene el cliente.
 * @param alActivar se llama con la respuesta cuando la activación fue bien.
 * @param alcance alcance de corrutinas; por defecto el del `ViewModel`.
 */
class ModeloActivacion(
    private val nucleo: Nucleo,
    private val alActivar: (RespuestaActivacion) -> Unit,
    alcance: CoroutineScope? = null,
) : ViewModel() {

    /**
     * When no scope is given, this uses viewModelScope; a scope that is passed in is used for
     * every launch in consultar and ejecutar instead.
     */
    private val alcance: CoroutineScope = alcance ?: viewModelScope

    /**
     * Only this class writes the state, and estado exposes the same flow to readers as read-only.
     */
    private val _estado = MutableStateFlow(EstadoActivacion())
    val estado: StateFlow<EstadoActivacion> = _estado.asStateFlow()

    /** Extrae el token de un enlace escrito; nulo si no hay uno. */
    private fun token(texto: String): String? =
        Enlaces.tokenEscrito(texto, nucleo.config.enlaces)

    /**
     * Precarga el enlace con el que se abrió la app y, si trae un token válido, dispara
     * la consulta sola. Ignorado si ya hay una activación o una consulta en curso.
     */
    fun preparar(enlace: String?) {
        if (_estado.value.activando || _estado.value.consultando) return
        val texto = enlace?.trim().orEmpty()
        // A null link gives a null token without calling token().
        val token = enlace?.let(::token)
        // There are three cases. A link with a token sets no error, and no link at all (a normal
        // launch) sets no error. A link that yields no token gets the EnlaceInvalido message.
        val error = when {
            token != null -> null
            enlace == null -> null
            else -> ErrorNucleo.EnlaceInvalido().message
        }
        // Building a fresh EstadoActivacion drops any earlier confirmation, scanning flag or
        // pending count.
        _estado.value = EstadoActivacion(texto = texto, token = token, error = error)
        // The lookup starts on its own only when the launch link gave a token.
        if (token != null) consultar()
    }

    /** Registra el texto escrito y extrae su token. */
    fun cambiarTexto(texto: String) {
        // The token is worked out again on every change to the text, and any earlier error is
        // cleared; an open confirmation card is left as it is.
        _estado.update { it.copy(texto = texto, token = token(texto), error = null) }
    }

    /** Abre el escáner de QR (pantalla completa sobre la pantalla de activación). */
    fun escanear() {
        _estado.update { it.copy(escaneando = true, error = null) }
    }

    /** Cancela el escaneo sin leer nada (botón "cancelar" o gesto de regreso). */
    fun cancelarEscaneo() {
        _estado.update { it.copy(escaneando = false) }
    }

    /**
     * Consume un código leído por la cámara: clasifica el texto y actúa según el
     * tipo:
     *
     * - invitación: cierra el escáner, recuerda el enlace y consulta la invitación
     *   (la misma confirmación de identidad que una invitación pegada);
     * - QR del kiosco: no activa; cierra el escáner con un mensaje legible;
     * - otro código: ídem, mensaje legible.
     *
     * En los dos últimos casos el usuario puede repetir el escaneo sin salir de la
     * pantalla.
     */
    fun codigoLeido(texto: String) {
        // Classification uses the same configured links that token() uses.
        when (val leido = CodigosQr.clasificar(texto, nucleo.config.enlaces)) {
            is CodigoLeido.Invitacion -> {
                // While a lookup or activation is running, the scanner closes and the code is
                // ignored.
                if (_estado.value.activando || _estado.value.consultando) {
                    _estado.update { it.copy(escaneando = false) }
                    return
                }
                // The token is taken from leido.enlace through token(), and consultar below
                // proceeds only if that gives one.
                _estado.update {
                    it.copy(
                        texto = leido.enlace, token = token(leido.enlace),
                        escaneando = false, error = null,
                    )
                }
                consultar()
            }
            is CodigoLeido.Kiosco ->
                _estado.update {
                    // The scanner closes with a message, and a later call to escanear clears that
                    // error so the user can scan again.
                    it.copy(
                        escaneando = false,
                        error = "Ese es el QR del kiosco. Escanea el código de " +
                            "invitación que te muestra tu empleador.",
                    )
                }
            CodigoLeido.Desconocido ->
                _estado.update {
                    // This is the same as the kiosk case, with a different message.
                    it.copy(
                        escaneando = false,
                        error = "Ese código no es una invitación de la app. Pide a tu " +
                            "empleador que te muestre tu QR.",
                    )
                }
        }
    }

    /** Informa un error de la cámara (sin permiso, sin cámara): cierra el escáner. */
    fun errorDeCamara(mensaje: String) {
        // The camera's message replaces any earlier error.
        _estado.update { it.copy(escaneando = false, error = mensaje) }
    }

    /**
     * Activa el enlace extraído: consulta la invitación (empresa y empleado) y muestra
     * la **confirmación de identidad** antes de escribir nada. Si no hay token válido,
     * solo avisa.
     */
    fun activar() {
        val actual = _estado.value
        // This makes activar do nothing while a lookup or activation is already in progress.
        if (actual.activando || actual.consultando) return
        if (actual.token == null) {
            _estado.update { it.copy(error = ErrorNucleo.EnlaceInvalido().message) }
            return
        }
        consultar()
    }

    /**
     * Consulta la invitación para que el usuario confirme la identidad antes de activar.
     * Sin token no hace nada.
     */
    private fun consultar() {
        // The token is read when the call is made, so callers must write it into the state first.
        val token = _estado.value.token ?: return
        // Clearing the old confirmation and pending count means a stale card is not shown while
        // the new lookup is loading.
        _estado.update { it.copy(consultando = true, error = null, confirmacion = null, pendientesSinEnviar = null) }
        alcance.launch {
            try {
                // This is a suspending call; any failure goes to the catch blocks below.
                val invitacion = nucleo.consultarInvitacion(token)
                // Pendientes locales de otra persona: se avisan en la confirmación.
                val propios = IdentidadInvitacion(
                    invitacion.empresa.nombre,
                    invitacion.empleado.nombre,
                )
                // If local pending records can't be read, they are treated as none so the
                // confirmation still appears. filterNot removes entries matching the invitation's
                // company and employee names, which leaves only other people's records.
                val ajenos = runCatching { nucleo.pendientesPorPersona() }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrElse { emptyList() }
                    .filterNot { it.esDe(propios) }
                _estado.update {
                    it.copy(
                        consultando = false,
                        confirmacion = ConfirmacionActivacion(
                            token,
                            invitacion.empresa.nombre,
                            invitacion.empleado.nombre,
                            invitacion.expiraEn,
                            ajenos,
                        ),
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than turned into an error message shown on
                // screen.
                throw e
            } catch (e: Exception) {
                // The failure is reported through errorInvitacion and no card is shown.
                _estado.update { it.copy(consultando = false, error = errorInvitacion(e)) }
            }
        }
    }

    /** El usuario confirmó la identidad: ahora sí, consume la invitación y activa. */
    fun confirmar() {
        // Without a confirmation card there is nothing to confirm.
        val confirmacion = _estado.value.confirmacion ?: return
        // forzar is true whenever the card listed other people's unsent records. For example,
        // totalAjenas of 3 gives true and 0 gives false.
        ejecutar(
            confirmacion.token,
            forzar = confirmacion.totalAjenas > 0L,
            identidad = confirmacion.identidad,
        )
    }

    /** El usuario descartó la tarjeta de confirmación (la invitación sigue intacta). */
    fun cancelarConfirmacion() {
        // The text and token stay, so activar can look up the invitation again.
        _estado.update { it.copy(confirmacion = null) }
    }

    /**
     * Activa tras el aviso de pendientes sin enviar, con el token de la confirmación o,
     * si no la hay, el del texto escrito.
     */
    fun activarTrasAviso(forzar: Boolean) {
        val actual = _estado.value
        // The confirmation's token comes first, then the one from the typed text; with neither,
        // nothing happens.
        val token = actual.confirmacion?.token ?: actual.token ?: return
        ejecutar(token, forzar, actual.confirmacion?.identidad)
    }

    /** Consume la invitación en el servidor y entrega la respuesta a [alActivar]. */
    private fun ejecutar(token: String, forzar: Boolean, identidad: IdentidadInvitacion?) {
        // Only activando is checked here, so confirmar and activarTrasAviso cannot start two
        // activations at once.
        if (_estado.value.activando) return
        // Any earlier pending notice is cleared so it does not show while this attempt runs.
        _estado.update { it.copy(activando = true, error = null, pendientesSinEnviar = null) }
        alcance.launch {
            try {
                val activacion = nucleo.activar(token, forzar, identidad)
                // The state is reset before alActivar runs, so the callback sees a screen with no
                // card and nothing in progress.
                _estado.update { it.copy(activando = false, confirmacion = null) }
                alActivar(activacion)
            } catch (e: CancellationException) {
                throw e
            } catch (rehusado: ErrorNucleo.PendientesSinEnviar) {
                // Hay lecturas sin enviar en este dispositivo: no activa hasta que el
                // usuario decida ([activarTrasAviso] o [cerrarAvisoPendientes]).
                _estado.update {
                    // The confirmation is kept so activarTrasAviso can reuse its token and
                    // identity.
                    it.copy(activando = false, pendientesSinEnviar = rehusado.cantidad)
                }
            } catch (e: Exception) {
                _estado.update {
                    // Any other failure also drops the confirmation, so the user has to look up
                    // the invitation again.
                    it.copy(activando = false, error = errorInvitacion(e), confirmacion = null)
                }
            }
        }
    }

    /** Cierra el aviso de pendientes locales; la invitación sigue intacta. */
    fun cerrarAvisoPendientes() {
        // Only the notice is closed; any confirmation and token stay in place.
        _estado.update { it.copy(pendientesSinEnviar = null) }
    }

    /**
     * errorInvitacion uses no instance state, so it can be called without a ModeloActivacion.
     */
    companion object {
        /**
         * Traduce el error de una invitación a un mensaje útil: si el enlace ya venció o
         * no es válido, si el registro del empleado está dado de baja o si solo checa en
         * el kiosco; el resto, del núcleo.
         */
        fun errorInvitacion(e: Throwable): String {
            // The API codes are checked in order and the first match returns. For example,
            // ErrorNucleo.Api with codigo "empleado_baja" gets the dropped-registration message.
            if (e is ErrorNucleo.Api && e.codigo == "invitacion_invalida") {
                return "La invitación no es válida o ya venció. Pide una nueva a tu empleador."
            }
            // Registro de empleado dado de baja.
            if (e is ErrorNucleo.Api && e.codigo == "empleado_baja") {
                return "Tu registro de empleado está dado de baja, así que esta invitación ya no sirve. Habla con tu empleador."
            }
            // El empleado checa solo en el kiosco de su sucursal, no desde la app.
            if (e is ErrorNucleo.Api && e.codigo == "empleado_solo_kiosco") {
                return "Tu empleador indicó que checas solo en el kiosco de tu " +
                    "sucursal, así que esta invitación no activa la app. Si vas a " +
                    "checar desde tu celular, pídele que quite esa opción."
            }
            // Any other code or other kind of error uses the general text from Textos.error.
            return Textos.error(e)
        }
    }
}
