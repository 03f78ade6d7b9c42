/*
 * Keeps the state of the switch for signing in with a fingerprint on this phone, for the active
 * patrón account, in a StateFlow. refrescar builds that state from nucleo.patron.huella and the
 * active account, and the init block runs it so the first value is already filled in. cambiar
 * turns the switch on or off in a coroutine. While that runs, trabajando blocks any further
 * changes. When the work ends, whatever the outcome, refrescar runs again, so the switch always
 * follows the stored credential.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.patron.DisponibilidadHuella
import mx.com.cyvelio.nucleo.patron.ResultadoActivarHuella
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * ViewModel del interruptor "Entrar con huella en este teléfono": activa o desactiva la huella
 * para la sesión activa del patrón y traduce el resultado a [EstadoHuellaCuenta]. [refrescar] lee
 * el email del patrón activo y lo compara con el de la credencial guardada.
 */
public class ModeloHuellaCuenta(
    private val nucleo: Nucleo,
    scope: CoroutineScope? = null,
) : ViewModel() {

    /**
     * When a scope is passed in, the work that cambiar launches runs in it instead of
     * viewModelScope, so it lives as long as the caller's scope.
     */
    private val alcance: CoroutineScope = scope ?: viewModelScope

    private val _estado: MutableStateFlow<EstadoHuellaCuenta> = MutableStateFlow(EstadoHuellaCuenta())
    public val estado: StateFlow<EstadoHuellaCuenta> = _estado.asStateFlow()

    init {
        refrescar()
    }

    /**
     * Relee la disponibilidad del canal + si el email de la cuenta activa es el de la credencial
     * guardada (interruptor encendido). Es lo que corre al entrar a la vista y tras cada cambio.
     */
    public fun refrescar() {
        val huella = nucleo.patron.huella
        val email = nucleo.patron.activa()?.email
        val guardada = huella.credencial.value
        // NO_DISPONIBLE becomes null, so the state holds an availability value only for the other
        // results of disponibilidad().
        val disponibilidad = huella.disponibilidad().takeUnless { it == DisponibilidadHuella.NO_DISPONIBLE }
        val activa = guardada != null && guardada.email == email
        // The email of a stored credential that belongs to another account, unless it is blank.
        // For example, stored "a@x" with active "b@x" gives activa false and otraCuenta "a@x". When the
        // two emails match, otraCuenta is null and activa is true.
        val otraCuenta = guardada?.email?.takeUnless { it == email || it.isBlank() }
        _estado.update { it.copy(disponibilidad = disponibilidad, activa = activa, otraCuenta = otraCuenta) }
    }

    public fun cambiar(encender: Boolean) {
        val s = _estado.value
        // Taps that arrive while a change is running, or that ask for the state the switch is
        // already in, launch nothing.
        if (s.trabajando || encender == s.activa) return
        // With no active account this returns before trabajando is set, so the state stays
        // untouched.
        val activa = nucleo.patron.activa() ?: return
        // Clears the previous message and error so that only this change's outcome is shown.
        _estado.update { it.copy(trabajando = true, error = null, mensaje = null) }
        alcance.launch {
            try {
                if (encender) {
                    when (val r = nucleo.patron.huella.activar(activa)) {
                        ResultadoActivarHuella.Activada ->
                            _estado.update {
                                it.copy(mensaje = "Listo: la próxima vez entra con tu huella en este teléfono.")
                            }
                        // A cancelled prompt leaves no message and no error. The refresh in
                        // finally restores the switch.
                        ResultadoActivarHuella.Cancelada -> Unit
                        is ResultadoActivarHuella.Fallo ->
                            _estado.update { it.copy(error = r.mensaje) }
                    }
                } else {
                    // The boolean returned by desactivar picks the text. When it is false, the
                    // extra sentence says the fingerprint will be removed from the account at the
                    // next sign-in.
                    val enCuenta = nucleo.patron.huella.desactivar()
                    _estado.update {
                        it.copy(
                            mensaje = if (enCuenta) {
                                "Listo: en este teléfono ya no se entra con tu huella."
                            } else {
                                "Listo: en este teléfono ya no se entra con tu huella. " +
                                        "Sin conexión, la quitaremos de tu cuenta la próxima " +
                                        "vez que entres."
                            },
                        )
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so that it is not shown as an error, though finally
                // still runs.
                throw e
            } catch (e: Exception) {
                _estado.update { it.copy(error = TextosPatron.error(e)) }
            } finally {
                // Runs on success, on failure and on cancellation. The new value of activa comes
                // from refrescar, not from the result of activar or desactivar.
                _estado.update { it.copy(trabajando = false) }
                refrescar()
            }
        }
    }
}
