/*
 * Holds the screen state for an approver viewing one request, and drives its loading, its decision
 * and its document download through nucleo.patron.api. Every change goes through the single
 * MutableStateFlow _estado, which the view observes as estado. Each action first updates that
 * state synchronously, then launches work in alcance that writes back either the result or an
 * error text. Deciding takes preparar, then cambiarComentario, then enviarDecision, in that order.
 * After a success or a level conflict, the view is told through alDecidir.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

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
import mx.com.cyvelio.nucleo.api.CuerpoDecidir
import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.ausencias.AvanceSolicitud
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias

/**
 * VM del detalle de una solicitud para el aprobador.
 *
 * El modelo no navega: avisa a la vista con [alDecidir].
 */
class ModeloDetalleAprobacion(
    private val nucleo: Nucleo,
    val solicitudId: String,
    private val esDueno: Boolean,
    private val alDecidir: (Solicitud, String?) -> Unit = { _, _ -> },
    alcance: CoroutineScope? = null,
) : ViewModel() {
    // Por omisión, el viewModelScope.
    private val alcance: CoroutineScope = alcance ?: viewModelScope
    // Only the load started by cargar is kept here, so that a new load can cancel it; decision and
    // document coroutines are not tracked.
    private var trabajo: Job? = null

    // Kotlin runs initializers in textual order, so this must stay above the init block; otherwise
    // cargar would touch _estado before it exists.
    private val _estado = MutableStateFlow(EstadoDetalleAprobacion(esDueno))
    val estado: StateFlow<EstadoDetalleAprobacion> = _estado.asStateFlow()

    init {
        // The request is loaded as soon as the model is built, so the view never needs to trigger
        // the first load.
        cargar()
    }

    // Restarts the load, cancelling any load still running.
    fun recargar() = cargar()

    fun cerrarAviso() = _estado.update { it.copy(aviso = null) }

    /** Abre el diálogo confirmando la decisión que el aprobador eligió. */
    fun preparar(decision: String) =
        _estado.update {
            // The dialog opens only when the current state allows deciding; otherwise the state is
            // returned unchanged.
            if (it.puedeDecidir) it.copy(decision = DecisionEnCurso(decision)) else it
        }

    fun cambiarComentario(v: String) =
        _estado.update {
            it.copy(
                decision =
                    it.decision
                        ?.copy(comentario = v.take(500), error = null),
            )
        }

    fun cancelarDecision() =
        _estado.update { if (it.decision?.enviando == true) it else it.copy(decision = null) }

    fun enviarDecision() {
        val decision = _estado.value.decision
        val solicitud = _estado.value.solicitud
        // Returning on enviando blocks a second tap from sending the same decision twice.
        if (decision == null || solicitud == null || decision.enviando) return

        // A comment of only spaces becomes null, so "   " counts as no comment at all.
        val comentario = decision.comentario.trim().ifEmpty { null }
        // A rejection needs a reason. It fails here, before any network call, and leaves the
        // dialog open with the error.
        if (decision.rechazar && comentario == null) {
            _estado.update {
                it.copy(
                    decision =
                        decision.copy(
                            error = "Escribe por qué la rechazas; el empleado lo verá.",
                        ),
                )
            }
            return
        }
        // Setting enviando here is the flag that the guard above checks.
        _estado.update { it.copy(decision = decision.copy(enviando = true, error = null)) }

        alcance.launch {
            try {
                val decidida =
                    nucleo.patron.api.decidir(
                        solicitud.id,
                        CuerpoDecidir(
                            decision = decision.decision,
                            comentario = comentario,
                            nivel = solicitud.nivelActual,
                        ),
                    )
                val mensaje = mensajeDecision(decidida, decision.rechazar)
                // The dialog closes and the returned request replaces the old one, so the view
                // shows the new status without reloading.
                _estado.update { it.copy(decision = null, solicitud = decidida, aviso = mensaje) }
                // Avisa a la vista y recarga la ausencia de la solicitud ya decidida.
                alDecidir(decidida, mensaje)
                cargarAusencia(decidida)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the scope stops the coroutine instead
                // of showing it as an error.
                throw e
            } catch (e: ErrorNucleo.Api) {
                when (e.codigo) {
                    "nivel_cambio", "solicitud_cerrada" -> {
                        // Otro nivel ya decidió; recargando se ve por qué.
                        _estado.update {
                            // The dialog closes with a notice. The reload below calls alDecidir
                            // with a null message once the fresh request arrives.
                            it.copy(decision = null, aviso = TextosAusencias.error(e))
                        }
                        cargar(notificar = true)
                    }
                    "no_es_aprobador", "solicitud_propia" -> {
                        // These codes close the dialog and set sinPermiso instead of aviso,
                        // because retrying the decision would not help.
                        _estado.update {
                            it.copy(decision = null, sinPermiso = TextosAusencias.error(e))
                        }
                    }
                    else -> {
                        // For any other API error, the dialog stays open with enviando cleared, so
                        // the user can retry.
                        _estado.update {
                            it.copy(
                                decision =
                                    it.decision?.copy(
                                        enviando = false,
                                        error = TextosAusencias.error(e),
                                    ),
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                _estado.update {
                    it.copy(
                        decision =
                            it.decision?.copy(
                                enviando = false,
                                error = TextosAusencias.error(e),
                            ),
                    )
                }
            }
        }
    }

    /** Descarga el documento a memoria. */
    fun verDocumento() {
        val ausencia = _estado.value.ausencia ?: return
        // Ignores taps while a download is running, so only one download runs at a time.
        if (_estado.value.cargandoDocumento) return
        _estado.update { it.copy(cargandoDocumento = true) }
        alcance.launch {
            try {
                // Fetches the document's metadata first. Its url is then used to fetch the bytes.
                val documento = nucleo.patron.api.documentoAusencia(ausencia.id)
                val bytes = nucleo.patron.api.descargarDocumento(documento.url)
                // The bytes stay in state until cerrarDocumento or onCleared sets fotoDocumento back
                // to null.
                _estado.update { it.copy(fotoDocumento = bytes, cargandoDocumento = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ErrorNucleo.Api) {
                val mensaje =
                    when (e.codigo) {
                        "sin_documento" -> "Esta solicitud no tiene foto."
                        "documento_no_disponible" ->
                            "No se pudo descargar la foto del documento. Inténtalo de nuevo."
                        "documento_no_subido" -> "La foto todavía no se termina de subir."
                        else -> TextosAusencias.error(e)
                    }
                // Known codes get a specific message; any other code falls back to the shared
                // error text.
                _estado.update { it.copy(aviso = mensaje, cargandoDocumento = false) }
            } catch (e: Exception) {
                _estado.update {
                    it.copy(aviso = TextosAusencias.error(e), cargandoDocumento = false)
                }
            }
        }
    }

    fun cerrarDocumento() = _estado.update { it.copy(fotoDocumento = null) }

    /** Que no quede el documento en memoria al salir de la pantalla. */
    override fun onCleared() {
        // Drops the downloaded bytes from state before the model is destroyed.
        _estado.update { it.copy(fotoDocumento = null) }
        super.onCleared()
    }

    // --------------------------------------------------------------- cargas

    private fun mensajeDecision(
        r: Solicitud,
        rechazo: Boolean,
    ): String {
        val evento = r.historial.lastOrNull()?.evento
        // The folio comes from the last history event. With an empty history the suffix is "", and
        // the message ends at the period.
        val sufijo = evento?.let { " Quedó en el registro con el folio ${it.seq}." }.orEmpty()
        // The order matters. A rejection is reported as such whatever estado holds, and "aprobada"
        // is checked before pendiente.
        return when {
            rechazo -> "Rechazaste la solicitud de ${r.empleado.nombre}.$sufijo"
            r.estado == "aprobada" -> "Aprobaste la solicitud de ${r.empleado.nombre}.$sufijo"
            r.pendiente -> {
                // Names of those who still must decide, such as "A, B". When the list is empty the
                // result is blank, and the level text is used instead.
                val pendientes = AvanceSolicitud.quienDecide(r).joinToString(", ") { it.nombre }
                "Aprobaste tu nivel. Ahora la autoriza " +
                    "${pendientes.ifBlank { TextosAusencias.nivel(r.nivelTipo) }}.$sufijo"
            }
            else -> "La solicitud quedó ${TextosAusencias.estado(r.estado).lowercase()}.$sufijo"
        }
    }

    // notificar is true only after a decision conflict, so that the view learns of the reloaded
    // request.
    private fun cargar(notificar: Boolean = false) {
        // Cancelling the previous load keeps a slower, stale response from overwriting a newer
        // one.
        trabajo?.cancel()
        _estado.update { it.copy(cargando = true, error = null) }
        trabajo =
            alcance.launch {
                try {
                    val solicitud = nucleo.patron.api.solicitud(solicitudId)
                    // cargando turns off as soon as the request arrives. The absence and balance
                    // fill in afterwards and do not block the screen.
                    _estado.update { it.copy(cargando = false, solicitud = solicitud) }
                    // Tras un conflicto al decidir, avisa a la vista del nuevo estado.
                    if (notificar) {
                        alDecidir(solicitud, null)
                    }
                    cargarAusencia(solicitud)
                    // The balance is fetched only for vacation requests, and only once. If that
                    // fetch fails, saldo stays as it was.
                    if (solicitud.tipo == "vacaciones" && _estado.value.saldo == null) {
                        val saldo =
                            intento { nucleo.patron.api.vacacionesDe(solicitud.empleado.id) }
                        _estado.update { it.copy(saldo = saldo ?: it.saldo) }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _estado.update {
                        it.copy(cargando = false, error = TextosAusencias.error(e))
                    }
                }
            }
    }

    private suspend fun cargarAusencia(s: Solicitud) {
        // Requests without an absence id leave the current absence untouched.
        val ausenciaId = s.datos.ausenciaId ?: return
        // Si la ausencia no llega, se conserva la que ya había.
        val ausencia = intento { nucleo.patron.api.ausencia(ausenciaId).ausencia }
        _estado.update { it.copy(ausencia = ausencia ?: it.ausencia) }
    }

    /** Fallo de un dato complementario: se pinta en blanco, no tumba la pantalla. */
    private suspend fun <T> intento(bloque: suspend () -> T): T? =
        try {
            // Any failure except cancellation becomes null, so callers can keep their previous
            // value with ?:.
            bloque()
        } catch (e: CancellationException) {
            // Rethrowing keeps cancelling the scope working for any coroutine that calls intento.
            throw e
        } catch (e: Exception) {
            null
        }
}
