/*
 * Runs the confirmation of a registration through nucleo.patron using the token given at
 * construction, and publishes its progress as a StateFlow of EstadoConfirmarRegistro. crear
 * launches the call on the scope that was passed in, or on viewModelScope when none was. The
 * creando flag keeps it to one call at a time. On success the state goes back to idle and
 * alTerminar runs. On failure the state holds a message and, for some API codes, a SalidaRegistro
 * that tells the screen where to send the user. correoSugerido is a separate query that turns any
 * failure into null.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * Confirma el registro de patrón usando el token recibido.
 */
class ModeloConfirmarRegistro(
    private val nucleo: Nucleo,
    private val token: String,
    private val alTerminar: () -> Unit,
    alcance: CoroutineScope? = null,
) : ViewModel() {
    /** Scope de las corrutinas; por omisión, el del ViewModel. */
    private val alcance: CoroutineScope = alcance ?: viewModelScope

    /**
     * Each write replaces the whole value instead of copying it, so an earlier error or salida
     * never carries over into the next state.
     */
    private val _estado = MutableStateFlow(EstadoConfirmarRegistro())
    val estado: StateFlow<EstadoConfirmarRegistro> = _estado.asStateFlow()

    /** Correo con el que se solicitó el registro, o null si la consulta falla. */
    suspend fun correoSugerido(): String? =
        runCatching { nucleo.patron.correoRegistroSolicitado() }.getOrNull()

    /** Confirma el registro con el token y, si sale bien, llama a alTerminar. */
    fun crear() {
        // A call made while a confirmation is running is ignored, so a double tap sends the token
        // only once.
        if (_estado.value.creando) return
        // Setting creando before launching makes the guard above take effect at once, and it also
        // clears any previous error and salida.
        _estado.value = EstadoConfirmarRegistro(creando = true)
        alcance.launch {
            try {
                nucleo.patron.confirmarRegistro(token)
                _estado.value = EstadoConfirmarRegistro()
                // alTerminar runs only on success, and only after the state is back to idle.
                alTerminar()
            } catch (cancelada: CancellationException) {
                // Rethrown so that cancelling the scope ends the coroutine instead of being shown
                // as a registration error.
                throw cancelada
            } catch (error: Exception) {
                // Only ErrorNucleo.Api errors with one of three codes choose a salida. For
                // example, codigo "token_invalido" gives REGISTRARSE. Any other code or error type
                // leaves salida null, and only the message is shown.
                val salida = (error as? ErrorNucleo.Api)?.codigo?.let { codigo ->
                    when (codigo) {
                        "registro_cerrado" -> SalidaRegistro.REGISTRO_CERRADO
                        "email_registrado" -> SalidaRegistro.INICIAR_SESION
                        "token_invalido" -> SalidaRegistro.REGISTRARSE
                        else -> null
                    }
                }
                _estado.value = EstadoConfirmarRegistro(
                    error = TextosPatron.errorRegistro(error),
                    salida = salida,
                )
            }
        }
    }
}
