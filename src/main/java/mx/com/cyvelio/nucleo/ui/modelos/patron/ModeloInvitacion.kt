/*
 * Loads an employee's invitation from nucleo.patron and turns its link into a QR matrix in the
 * client, then publishes both in a StateFlow. Every load goes through cargar. The nueva flag asks
 * the server for the existing invitation (false) or a new one (true). Failures, including a link
 * that qrDe rejects, become a readable error in the state.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.Enlaces
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.ui.qr.GeneradorQr
import mx.com.cyvelio.nucleo.ui.qr.MatrizQr
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * ViewModel de la pantalla de invitación (enlace + QR). Al iniciarse dispara [cargar]; pide la
 * invitación del empleado al patrón, o una nueva con [generarNueva].
 *
 * El QR se genera **en cliente** ([GeneradorQr]) a partir del enlace.
 */
public class ModeloInvitacion(
    private val nucleo: Nucleo,
    private val empleadoId: String,
    nueva: Boolean,
    scope: CoroutineScope? = null,
) : ViewModel() {

    /**
     * When a scope is passed in, the loads launched by cargar run in it instead of viewModelScope.
     */
    private val alcance: CoroutineScope = scope ?: viewModelScope

    private val _estado = MutableStateFlow(EstadoInvitacion())
    public val estado: StateFlow<EstadoInvitacion> = _estado.asStateFlow()

    private var trabajo: Job? = null

    init {
        // The first load uses the nueva flag given to the constructor. Later loads go through
        // reintentar or generarNueva.
        cargar(nueva = nueva)
    }

    public fun reintentar() = cargar(nueva = false)
    public fun generarNueva() = cargar(nueva = true)

    private fun cargar(nueva: Boolean) {
        // The update keeps any previous invitation and QR visible while cargando is true.
        _estado.update { it.copy(cargando = true, error = null) }
        trabajo?.cancel()
        trabajo = alcance.launch {
            try {
                val inv = nucleo.patron.invitacion(empleadoId, nueva = nueva)
                // Replacing the whole state clears any earlier error. If qrDe throws, this line is
                // never reached and the catch below records the error.
                _estado.value = EstadoInvitacion(
                    invitacion = inv,
                    qr = qrDe(inv.enlace),
                    cargando = false,
                )
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _estado.update { it.copy(cargando = false, error = TextosPatron.error(e)) }
            }
        }
    }

    public companion object {
        /**
         * QR del **enlace del servidor**. Falla si el enlace no trae el token que reconoce
         * [Enlaces.tokenDeEnlaceDelServidor].
         */
        public fun qrDe(enlace: String): MatrizQr {
            // If the token is missing, check throws IllegalStateException. Inside cargar that is
            // caught like any other failure and shown through TextosPatron.error.
            check(Enlaces.tokenDeEnlaceDelServidor(enlace) != null) {
                "El enlace de invitación no tiene la forma …/activar?t=…"
            }
            return GeneradorQr.generar(enlace)
        }
    }
}
