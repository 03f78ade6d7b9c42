/*
 * Drives capturing and uploading one employee's reference face photo as a small state machine
 * exposed through paso. It starts in Tomando. It moves to Subiendo when capturada receives a JPEG,
 * then ends in Lista with the upload result. If the upload fails, it returns to Tomando carrying a
 * message. Camera failures reported through errorDeCamara also put it back in Tomando with their
 * message.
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
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.patron.FotoReferenciaInvalida
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * Sube la foto de referencia del rostro de un empleado.
 */
class ModeloFotoReferencia(
    private val nucleo: Nucleo,
    private val empleadoId: String,
    alcance: CoroutineScope? = null,
) : ViewModel() {
    /** Scope de las corrutinas; por omisión, el del ViewModel. */
    private val alcance: CoroutineScope = alcance ?: viewModelScope

    private val _paso = MutableStateFlow<PasoFotoReferencia>(
        PasoFotoReferencia.Tomando(),
    )
    val paso: StateFlow<PasoFotoReferencia> = _paso.asStateFlow()

    /** Sube el JPEG capturado; si falla, vuelve a Tomando con el mensaje de error. */
    fun capturada(jpeg: ByteArray) {
        // A JPEG that arrives during Subiendo or after Lista is ignored, so each capture starts at
        // most one upload.
        if (_paso.value !is PasoFotoReferencia.Tomando) return
        // This is set synchronously before launching, so repeat calls are rejected right away
        // rather than once the coroutine starts.
        _paso.value = PasoFotoReferencia.Subiendo
        alcance.launch {
            // The try is an expression that yields the next step, so every outcome except
            // cancellation assigns exactly one value to paso.
            _paso.value = try {
                PasoFotoReferencia.Lista(
                    nucleo.patron.subirFotoReferencia(empleadoId, jpeg),
                )
            } catch (cancelada: CancellationException) {
                // Rethrown so that a cancelled scope stops the upload without turning it into an
                // error step.
                throw cancelada
            } catch (invalida: FotoReferenciaInvalida) {
                // A rejected photo gets a message built from its motivo. This branch comes before
                // the general Exception branch, which would otherwise catch it.
                PasoFotoReferencia.Tomando(
                    TextosPatron.fotoReferenciaInvalida(invalida.motivo),
                )
            } catch (error: Exception) {
                PasoFotoReferencia.Tomando(
                    TextosPatron.errorFotoReferencia(error),
                )
            }
        }
    }

    /** Vuelve a Tomando mostrando el error de la cámara. */
    fun errorDeCamara(mensaje: String) {
        // This replaces whatever step is current, including Subiendo or Lista.
        _paso.value = PasoFotoReferencia.Tomando(mensaje)
    }
}
