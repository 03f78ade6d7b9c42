/*
 * Keeps the detail screen's state in one immutable value that each action replaces by copying it.
 * Loading runs as a single replaceable job that fetches the solicitud and then its linked
 * ausencia. The cancellation sheet gates the cancel action: it only opens when puedeCancelar is
 * true, and it cannot close while a request is in flight. A successful cancellation patches the
 * state, asks DatosEmpleado to reload ausencias and then reloads this screen; errors are shown as
 * text from TextosAusencias.
 */
package mx.com.cyvelio.nucleo.ui.modelos.ausencias

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.Ausencia
import mx.com.cyvelio.nucleo.ui.modelos.DatosEmpleado
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias

/**
 * Loads one solicitud and, when it has one, its ausencia; cancels the solicitud
 * and reloads the data after a successful cancellation.
 */
class ModeloDetalleSolicitud(
    private val nucleo: Nucleo,
    private val datos: DatosEmpleado?,
    val solicitudId: String,
    alcance: CoroutineScope? = null,
) : ViewModel() {
    /**
     * Tracks only the current load, so that a new load can cancel it; cancel requests are launched
     * without being tracked.
     */
    private var trabajo: Job? = null
    /**
     * An injected scope replaces viewModelScope, for example a test scope.
     */
    private val alcance = alcance ?: viewModelScope
    private val _estado = MutableStateFlow(EstadoDetalleSolicitud())
    val estado: StateFlow<EstadoDetalleSolicitud> = _estado.asStateFlow()

    init { cargar() }

    fun recargar() = cargar()

    fun cerrarAviso() {
        _estado.update { it.copy(aviso = null) }
    }

    fun abrirCancelacion() {
        _estado.update {
            if (!it.puedeCancelar) it else it.copy(cancelacion = CancelacionEnCurso())
        }
    }

    fun cambiarMotivo(v: String) {
        _estado.update {
            // The motivo is cut to 500 characters and editing it clears the previous error; when
            // no sheet is open, cancelacion stays null.
            it.copy(cancelacion = it.cancelacion?.copy(motivo = v.take(500), error = null))
        }
    }

    fun cerrarCancelacion() {
        // While a request is sending, closing is ignored so the result still reaches the sheet.
        _estado.update { if (it.cancelacion?.enviando == true) it else it.copy(cancelacion = null) }
    }

    fun cancelar() {
        // Uses a snapshot of the sheet, so the motivo that is sent is the one present when
        // cancelar was called.
        val hoja = _estado.value.cancelacion ?: return
        // The enviando flag blocks a second submission of the same sheet.
        if (hoja.enviando) return
        _estado.update { it.copy(cancelacion = hoja.copy(enviando = true, error = null)) }
        alcance.launch {
            try {
                val solicitud = nucleo.ausencias.cancelar(solicitudId, hoja.motivo)
                _estado.update {
                    it.copy(
                        solicitud = solicitud,
                        ausencia = it.ausencia?.copy(estado = solicitud.estado),
                        cancelacion = null,
                        aviso = "Cancelaste tu solicitud.",
                    )
                }
                datos?.cargarAusencias()
                cargar()
            } catch (error: CancellationException) {
                // Rethrows cancellation so it is not reported as a cancel error when the scope is
                // cancelled.
                throw error
            } catch (error: ErrorNucleo.Api) {
                // A closed solicitud dismisses the sheet, shows a notice and reloads to show its
                // current state.
                if (error.codigo == "solicitud_cerrada") {
                    _estado.update {
                        it.copy(
                            cancelacion = null,
                            aviso = "${TextosAusencias.error(error)} Ya no se puede cancelar.",
                        )
                    }
                    cargar()
                } else {
                    // Other API errors keep the sheet open with enviando reset, so the user can
                    // retry.
                    _estado.update {
                        it.copy(
                            cancelacion = it.cancelacion?.copy(
                                enviando = false,
                                error = TextosAusencias.error(error),
                            ),
                        )
                    }
                }
            } catch (error: Exception) {
                _estado.update {
                    it.copy(
                        cancelacion = it.cancelacion?.copy(
                            enviando = false,
                            error = TextosAusencias.error(error),
                        ),
                    )
                }
            }
        }
    }

    private fun cargar() {
        // Cancelling the previous job lets the most recent load win when loads overlap.
        trabajo?.cancel()
        _estado.update { it.copy(cargando = true, error = null) }
        trabajo = alcance.launch {
            try {
                val solicitud = nucleo.ausencias.solicitud(solicitudId)
                _estado.update { it.copy(solicitud = solicitud) }
                var ausencia: Ausencia? = null
                val ausenciaId = solicitud.datos.ausenciaId
                if (ausenciaId != null) {
                    // A failure loading the ausencia keeps the one already shown.
                    ausencia = try {
                        nucleo.ausencias.ausencia(ausenciaId).ausencia
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        null
                    }
                }
                _estado.update {
                    it.copy(
                        ausencia = ausencia ?: it.ausencia,
                        cargando = false,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure, whatever solicitud was shown before remains and only the error is
                // added.
                _estado.update { it.copy(cargando = false, error = TextosAusencias.error(error)) }
            }
        }
    }
}
