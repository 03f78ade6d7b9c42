/*
 * Accepts or postpones a pending legal document through Nucleo and exposes progress and error as a
 * StateFlow. aceptar marks the state busy, calls the core in the coroutine scope, then either
 * resets the state and calls alAceptar or stores the error text. posponer does nothing while an
 * acceptance is running.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.ui.textos.Textos

/**
 * Presentador de los documentos legales pendientes de aceptar.
 */
class ModeloDocumentos(
    private val nucleo: Nucleo,
    private val alAceptar: (DocumentoLegal) -> Unit,
    alcance: CoroutineScope? = null,
    private val alPosponer: (DocumentoLegal) -> Unit = {},
) : ViewModel() {
    // A scope passed to the constructor replaces viewModelScope for every launch.
    private val alcance: CoroutineScope = alcance ?: viewModelScope

    private val _estado = MutableStateFlow(EstadoDocumentos())
    val estado: StateFlow<EstadoDocumentos> = _estado.asStateFlow()

    /** Registra la aceptación del [documento]; ante un fallo deja el error en el estado. */
    fun aceptar(documento: DocumentoLegal) {
        // The busy flag is set synchronously on the next line, so a second call arriving before
        // the coroutine starts already returns here.
        if (_estado.value.aceptando) return
        // Replacing the whole state also clears any earlier error.
        _estado.value = EstadoDocumentos(aceptando = true)
        alcance.launch {
            try {
                nucleo.aceptarDocumento(documento)
                _estado.value = EstadoDocumentos()
                alAceptar(documento)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope ends the coroutine instead of
                // showing an error.
                throw e
            } catch (e: Exception) {
                _estado.value = EstadoDocumentos(error = Textos.error(e))
            }
        }
    }

    /**
     * Pospone el consentimiento biométrico del [documento]; otros tipos de documento se ignoran.
     */
    fun posponer(documento: DocumentoLegal) {
        if (_estado.value.aceptando || documento.tipo != "consentimiento_biometrico") return
        alcance.launch {
            nucleo.rostro.posponerConsentimiento(documento.id)
            // A fresh state also clears any error left by a failed acceptance.
            _estado.value = EstadoDocumentos()
            alPosponer(documento)
        }
    }
}
