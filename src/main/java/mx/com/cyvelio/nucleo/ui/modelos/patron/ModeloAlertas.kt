/*
 * Drives an alert review screen, and every state change goes through the single _estado flow that
 * the UI reads as estado. cargar replaces the list with the first page of the current tab, and
 * cargarMas appends the following pages by cursor. Both drop their result if the tab changed while
 * the request was running. A review follows abrir, then elegirDecision and cambiarNota, then
 * revisar, which validates locally before calling the API. Loading starts as soon as the model is
 * built.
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
import mx.com.cyvelio.nucleo.patron.ItemChecada
import mx.com.cyvelio.nucleo.patron.SolicitudRevision
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * Bandeja de revisión de alertas. Trae las alertas de la pestaña elegida por
 * páginas con cursor. Al aceptar o rechazar, la alerta se quita de la lista.
 */
class ModeloAlertas(
    private val nucleo: Nucleo,
    private val esDueno: Boolean,
    alcance: CoroutineScope? = null,
) : ViewModel() {
    /**
     * Callers may supply their own scope; otherwise coroutines run in viewModelScope and end when
     * the model is cleared.
     */
    private val alcance: CoroutineScope = alcance ?: viewModelScope

    private val _estado = MutableStateFlow(EstadoAlertas())
    val estado: StateFlow<EstadoAlertas> = _estado.asStateFlow()

    /**
     * Holds only the cargar job, so a new full load cancels the previous one; cargarMas and
     * revisar jobs are not tracked here.
     */
    private var trabajo: Job? = null

    /**
     * Runs after the properties above are initialized, which cargar relies on, so it must stay
     * below them.
     */
    init {
        cargar()
    }

    /** Cambia de pestaña y recarga desde cero, conservando el aviso. */
    fun cambiarPestana(p: String) {
        if (p == _estado.value.pestana) return
        // Builds a fresh state instead of a copy, so the list, cursor, selection and errors all
        // reset.
        _estado.update { EstadoAlertas(pestana = p, aviso = it.aviso) }
        cargar()
    }

    fun recargar() {
        cargar()
    }

    fun cargarMas() {
        val actual = _estado.value
        // A null cursor means there is no further page, so nothing is requested.
        val cursor = actual.cursor ?: return
        if (actual.cargandoMas || actual.cargando) return
        _estado.update { it.copy(cargandoMas = true, error = null) }
        alcance.launch {
            try {
                val pag = nucleo.patron.api.alertas(
                    actual.pestana, desde(), cursor, LIMITE
                )
                // Appended items are deduplicated by id, keeping the first occurrence, so an item
                // repeated across pages shows once.
                _estado.update { s ->
                    if (s.pestana != actual.pestana) return@update s
                    s.copy(
                        alertas = (s.alertas + pag.alertas).distinctBy { it.id },
                        cursor = pag.siguienteCursor,
                        cargandoMas = false,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is never shown as a load error; the same applies
                // in revisar and cargar.
                throw e
            } catch (e: Exception) {
                _estado.update { it.copy(cargandoMas = false, error = TextosPatron.error(e)) }
            }
        }
    }

    fun abrir(a: ItemChecada) {
        _estado.update {
            it.copy(
                seleccionada = a,
                decision = null,
                nota = "",
                errorDecision = null,
                errorNota = null,
                errorRevision = null,
            )
        }
    }

    fun cerrar() {
        // Clearing the selection also ends the revisando flag, but a review already launched still
        // completes and updates the list.
        _estado.update { it.copy(seleccionada = null, revisando = false) }
    }

    fun elegirDecision(d: String) {
        _estado.update { it.copy(decision = d, errorDecision = null) }
    }

    fun cambiarNota(v: String) {
        _estado.update { it.copy(nota = v, errorNota = null) }
    }

    fun cerrarAviso() {
        _estado.update { it.copy(aviso = null) }
    }

    fun revisar() {
        val s = _estado.value
        val sel = s.seleccionada ?: return
        if (s.revisando) return
        // The ownership check comes before validation, so a non-owner sees only this message.
        if (!esDueno) {
            _estado.update { it.copy(errorRevision = "Solo el due\u00f1o puede revisar alertas.") }
            return
        }
        val eDecision = if (s.decision == null) "Elige aceptar o rechazar" else null
        // Any non-null result from Validacion.nota blocks sending; the note is trimmed only when
        // it is sent.
        val eNota = Validacion.nota(s.nota)
        if (eDecision != null || eNota != null) {
            _estado.update { it.copy(errorDecision = eDecision, errorNota = eNota) }
            return
        }
        _estado.update { it.copy(revisando = true, errorRevision = null) }
        alcance.launch {
            try {
                val res = nucleo.patron.api.revisarAlerta(
                    sel.id,
                    SolicitudRevision(decision = s.decision!!, nota = s.nota.trim()),
                )
                // Any decision other than "aceptar" is reported as rejected; for example, seq 12
                // yields "con el folio 12" followed by the short hash.
                val accion = if (res.decision == "aceptar") "aceptada" else "rechazada"
                _estado.update {
                    it.copy(
                        alertas = it.alertas.filter { a -> a.id != sel.id },
                        seleccionada = null,
                        revisando = false,
                        aviso = "Alerta de ${sel.empleado.nombre} $accion. Quedó en el registro " +
                            "con el folio ${res.seq} (${res.hashCorto}).",
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ErrorNucleo.Api) {
                // The alert is removed locally as if reviewed, and the tab is then reloaded from
                // scratch to resync.
                if (e.codigo == "alerta_ya_revisada") {
                    _estado.update {
                        it.copy(
                            alertas = it.alertas.filter { a -> a.id != sel.id },
                            seleccionada = null,
                            revisando = false,
                            aviso = "Esa alerta ya estaba revisada.",
                        )
                    }
                    cargar()
                } else {
                    _estado.update { it.copy(revisando = false, errorRevision = TextosPatron.error(e)) }
                }
            } catch (e: Exception) {
                _estado.update { it.copy(revisando = false, errorRevision = TextosPatron.error(e)) }
            }
        }
    }

    private fun cargar() {
        trabajo?.cancel()
        // The tab is read before launching, so the result is applied only if that tab is still
        // shown.
        val pestana = _estado.value.pestana
        _estado.update { it.copy(cargando = true, error = null) }
        trabajo = alcance.launch {
            try {
                val pag = nucleo.patron.api.alertas(pestana, desde(), null, LIMITE)
                _estado.update { s ->
                    if (s.pestana != pestana) return@update s
                    s.copy(
                        alertas = pag.alertas,
                        jornada = pag.alertasJornada,
                        cursor = pag.siguienteCursor,
                        cargando = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _estado.update { it.copy(cargando = false, error = TextosPatron.error(e)) }
            }
        }
    }

    companion object {
        /**
         * desde() multiplies in Long: 90 × 24 × 3,600,000 = 7,776,000,000 ms, which is beyond Int
         * range.
         */
        const val VENTANA_DIAS = 90L
        const val LIMITE = 50
    }

    /**
     * Both loads request alerts from this window, which ends at nucleo's official current time and
     * is formatted by IsoUtc.
     */
    private fun desde(): String =
        IsoUtc.formatear(nucleo.ahoraOficialMs() - VENTANA_DIAS * 24 * 3_600_000L)
}
