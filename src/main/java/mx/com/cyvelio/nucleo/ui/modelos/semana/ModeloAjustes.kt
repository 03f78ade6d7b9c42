/*
 * Loads the employee's adjustments page by page in one of two modes (only those still awaiting an
 * answer, or all of them) and lets the employee accept or reject one with an optional comment.
 * Every change goes through the single `_estado` flow, and each async result is applied only if
 * the mode it was requested for is still the current one. A send reuses one idempotency key for an
 * identical retry. After a successful answer, the employee's pending items are refreshed through
 * `datos`.
 */
package mx.com.cyvelio.nucleo.ui.modelos.semana

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.DecisionAjuste
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.ItemAjuste
import mx.com.cyvelio.nucleo.api.RespuestaAjustes
import mx.com.cyvelio.nucleo.ui.modelos.DatosEmpleado
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/**
 * El diálogo de ajustes del empleado. Tiene **dos modos**: los pendientes por responder y el
 * historial.
 *
 * Si el ajuste resaltado ya no está entre los pendientes, cae al historial.
 */
public class ModeloAjustes(
    private val nucleo: Nucleo,
    private val datos: DatosEmpleado?,
    resaltar: String? = null,
    alcance: CoroutineScope? = null,
) : ViewModel() {

    /**
     * The highlighted adjustment id comes from the constructor and is seeded into the state, so
     * the first load can check whether it is still pending.
     */
    private val _estado = MutableStateFlow(EstadoAjustes(resaltado = resaltar))
    public val estado: StateFlow<EstadoAjustes> = _estado.asStateFlow()

    /**
     * All loads and sends run in this scope, or in `viewModelScope` when none is given.
     */
    private val alcance: CoroutineScope = alcance ?: viewModelScope

    /**
     * Una clave de idempotencia por respuesta (ajuste, decisión y comentario): el reintento de la
     * MISMA respuesta reutiliza la clave. Se libera al confirmarse o cuando el servidor contesta
     * `ajuste_ya_respondido`.
     */
    private val idsCliente = mutableMapOf<String, String>()

    /**
     * Only the full load started by `cargar` is kept here, so the next `cargar` can cancel it.
     * Page loads and sends are not tracked.
     */
    private var trabajo: Job? = null

    // Quita el aviso mostrado.
    public fun cerrarAviso() {
        _estado.update { it.copy(aviso = null) }
    }

    init {
        // The first load runs during construction, in whatever mode the initial state holds.
        cargar()
    }

    public fun recargar(): Unit = cargar()

    /** Cambia de modo y recarga. */
    public fun verPorResponder(soloPendientes: Boolean) {
        // Choosing the current mode again does nothing. Clearing the list and cursor first keeps
        // the old mode's items and cursor out of the new mode's load and out of `cargarMas`.
        if (_estado.value.porResponder == soloPendientes) return
        _estado.update { it.copy(porResponder = soloPendientes, ajustes = emptyList(), siguienteCursor = null) }
        cargar()
    }

    public fun cargarMas() {
        val s = _estado.value
        // A null cursor means there are no more pages. While any load is running, a second request
        // is not started.
        val cursor = s.siguienteCursor ?: return
        if (s.cargandoMas || s.cargando) return
        _estado.update { it.copy(cargandoMas = true) }
        alcance.launch {
            try {
                val p = nucleo.misAjustes(s.porResponder, cursor)
                _estado.update {
                    // If the mode changed while this page was in flight, the result is dropped.
                    if (it.porResponder != s.porResponder) return@update it.copy(cargandoMas = false)
                    // The merge keeps the first copy of each id. For example, [a, b] plus a page
                    // of [b, c] gives [a, b, c].
                    it.copy(
                        ajustes = (it.ajustes + p.ajustes).distinctBy { x -> x.id },
                        siguienteCursor = p.siguienteCursor, cargandoMas = false,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of reporting an error.
                throw e
            } catch (e: Exception) {
                // The cursor is left unchanged, so calling `cargarMas` again retries the same
                // page.
                _estado.update { it.copy(error = TextosSemana.error(e), cargandoMas = false) }
            }
        }
    }

    // Abre el formulario de respuesta si el ajuste todavía admite una.
    public fun preparar(ajuste: ItemAjuste, decision: DecisionAjuste) {
        if (!ajuste.puedeResponder) return
        _estado.update { it.copy(respuesta = RespuestaEnCurso(ajuste, decision)) }
    }

    public fun cambiarComentario(texto: String) {
        // The comment is cut to `MAX_COMENTARIO` characters, so 600 characters keep the first 500.
        // Editing clears the form's error. If no form is open, nothing changes.
        _estado.update { it.copy(respuesta = it.respuesta?.copy(comentario = texto.take(MAX_COMENTARIO), error = null)) }
    }

    /** Quita el formulario. No se puede mientras se envía. */
    public fun cancelarRespuesta() {
        val r = _estado.value.respuesta
        // While the form is sending it cannot be closed.
        if (r != null && r.enviando) return
        _estado.update { it.copy(respuesta = null) }
    }

    @OptIn(ExperimentalUuidApi::class)
    public fun enviarRespuesta() {
        val r = _estado.value.respuesta
        // A missing form or a send already under way stops a second send.
        if (r == null || r.enviando) return
        val id = r.ajuste.id
        val clave = r.decision.clave
        // La clave se guarda por ajuste, decisión y comentario: un reintento idéntico reutiliza la
        // misma, y una respuesta distinta recibe otra.
        val entrada = "$id|$clave|${r.comentarioFinal ?: ""}"
        // An identical retry, meaning the same id, decision and comment, gets the same UUID.
        // Changing the comment creates a new entry with a new key.
        val cliente = idsCliente.getOrPut(entrada) { Uuid.random().toString() }

        // Setting `enviando` blocks both a second send and `cancelarRespuesta` until the call
        // ends.
        _estado.update { it.copy(respuesta = r.copy(enviando = true, error = null)) }
        alcance.launch {
            try {
                val respondido = nucleo.responderAjuste(id, r.decision, r.comentarioFinal, cliente)
                idsCliente.remove(entrada)
                _estado.update { s ->
                    val lista = when {
                        // EN PENDIENTES LA RESPUESTA LO ACABA: SE QUITA, Y SE AVISA.
                        s.porResponder -> s.ajustes.filterNot { it.id == respondido.id }
                        // EN TODOS SE QUEDA, RECONCILIADO.
                        else -> s.ajustes.map { if (it.id == respondido.id) respondido else it }
                    }
                    s.copy(
                        ajustes = lista, respuesta = null,
                        aviso = if (r.decision == DecisionAjuste.ACEPTAR)
                            "Aceptaste el ajuste."
                        else "Rechazaste el ajuste. Tu empleador lo verá.",
                    )
                }
                // Refresca los pendientes del empleado.
                datos?.cargarPendientes()
            } catch (e: CancellationException) {
                // Cancellation ends the send without touching the form, which stays marked as
                // sending.
                throw e
            } catch (e: ErrorNucleo.Api) {
                // Any other API code keeps the form open with its error and keeps the key, so
                // resending it unchanged reuses that key.
                if (e.codigo == "ajuste_ya_respondido") {
                    // Ya hubo una respuesta: se libera la clave, se avisa y se recarga.
                    idsCliente.remove(entrada)
                    _estado.update { it.copy(respuesta = null, aviso = TextosSemana.error(e)) }
                    // The reload refreshes the list with the answer that already exists.
                    cargar()
                } else _estado.update { s ->
                    s.copy(respuesta = s.respuesta?.copy(enviando = false, error = TextosSemana.error(e)))
                }
            } catch (e: Exception) {
                // Non-API failures also keep the key and let the form be resent.
                _estado.update { s ->
                    s.copy(respuesta = s.respuesta?.copy(enviando = false, error = TextosSemana.error(e)))
                }
            }
        }
    }

    private fun cargar() {
        // Cancelling the previous load stops an older result from overwriting a newer one.
        trabajo?.cancel()
        val porResponder = _estado.value.porResponder
        _estado.update { it.copy(cargando = true, error = null) }
        trabajo = alcance.launch {
            try {
                val p = nucleo.misAjustes(porResponder)
                _estado.update {
                    // A result for a mode that is no longer current is discarded.
                    if (it.porResponder != porResponder) return@update it
                    it.copy(cargando = false, ajustes = p.ajustes, siguienteCursor = p.siguienteCursor)
                }
                // SI EL RESALTADO YA NO ESTÁ ENTRE LOS PENDIENTES, SE MUESTRA EL HISTORIAL.
                val s = _estado.value
                // When the highlighted id is missing from the first pending page, the view
                // switches to all adjustments. That switch calls `cargar` again with
                // `porResponder` false, so this check cannot repeat.
                if (porResponder && s.resaltado != null && p.ajustes.none { it.id == s.resaltado })
                    verPorResponder(false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // SOLO SE APLICA SI EL MODO NO CAMBIÓ EN VUELO.
                _estado.update {
                    // A failure in a mode that has since been left away from is ignored, so it
                    // does not clear the newer load's `cargando` flag.
                    if (it.porResponder != porResponder) return@update it
                    it.copy(cargando = false, error = TextosSemana.error(e))
                }
            }
        }
    }

    public companion object {
        // Largo máximo del comentario.
        public const val MAX_COMENTARIO: Int = 500
    }
}
