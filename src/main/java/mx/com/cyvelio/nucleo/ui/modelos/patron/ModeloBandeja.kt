/*
 * Keeps the state of an approvals inbox: the list of requests in the current view and the counter
 * of assigned requests, exposed read-only through `estado`. Every path ends in `actualizar`, which
 * cancels the previous load and starts a new one in the injected scope or in `viewModelScope`.
 * Each load captures the view it started for, so that when a response arrives the list is written
 * only if that view is still selected. `verTodas` switches the view and `decidida` edits the list
 * locally before reloading; `alMostrar` skips the first showing because `init` has already loaded.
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
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias

public class ModeloBandeja(
  private val nucleo: Nucleo,
  private val esDueno: Boolean,
  alcance: CoroutineScope? = null,
) : ViewModel() {
  private val alcance: CoroutineScope = alcance ?: viewModelScope

  private val _estado = MutableStateFlow(EstadoBandeja())
  public val estado: StateFlow<EstadoBandeja> = _estado.asStateFlow()

  private var trabajo: Job? = null
  /**
   * Stays false until the first `alMostrar`, which only sets it.
   */
  private var mostrada: Boolean = false

  init {
    actualizar()
  }

  /**
   * Una llamada por cada vez que la pestaña aparece en pantalla: la primera no recarga porque
   * init ya cargó, y las siguientes recargan para que la bandeja no muestre una decisión vieja.
   */
  public fun alMostrar() {
    if (!mostrada) {
      mostrada = true
    } else {
      actualizar()
    }
  }

  /**
   * Recarga la bandeja: el contador sale siempre de las solicitudes asignadas y, si la vista es
   * "todas", una segunda consulta trae su lista. No limpia la bandeja a mitad de la recarga: se
   * reemplaza al llegar la respuesta. Si falla, deja la vista vigente con el error.
   */
  public fun actualizar() {
    // Only the latest load may write results, so a reload started by a fast toggle replaces the
    // one still in flight.
    trabajo?.cancel()
    // The view is captured before launching so the response can later be compared with the view
    // selected at that moment.
    val alcance = _estado.value.alcance
    _estado.update { it.copy(cargando = true, error = null) }
    trabajo = this.alcance.launch {
      try {
        val asignadas = nucleo.patron.api.aprobacionesPendientes("asignadas")
        // In the "asignadas" view the first response serves as both counter and list, so only one
        // request is made; in "todas" two are made.
        val vista = if (alcance == "todas") nucleo.patron.api.aprobacionesPendientes("todas")
        else asignadas
        // Una recarga tardía de una vista ya abandonada solo actualiza el contador.
        _estado.update {
          if (it.alcance != alcance) it.copy(porDecidir = asignadas.total)
          else it.copy(
            cargando = false,
            solicitudes = vista.solicitudes,
            porDecidir = asignadas.total,
          )
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        _estado.update { it.copy(cargando = false, error = TextosAusencias.error(e)) }
      }
    }
  }

  /** Cambia el radio. El toggle es únicamente del dueño; para los demás nunca es "todas". */
  public fun verTodas(todas: Boolean) {
    // A non-owner calling `verTodas(true)` gets "asignadas", which usually matches the current
    // view and returns at the next line.
    val alcance = if (todas && esDueno) "todas" else "asignadas"
    if (alcance == _estado.value.alcance) return
    // The list is emptied so the rows of the old view are not shown under the new one while the
    // load runs.
    _estado.update { it.copy(alcance = alcance, solicitudes = emptyList()) }
    actualizar()
  }

  /**
   * Aplica la decisión al instante: si la solicitud sigue pendiente y la vista es "todas", la
   * fila se reemplaza con la respuesta del servidor; si no, sale de la bandeja. Después se piden
   * los datos frescos: la decisión mueve el contador.
   */
  public fun decidida(s: Solicitud, mensaje: String?) {
    _estado.update { actual ->
      val enVista = when {
        s.pendiente && actual.verTodas -> actual.solicitudes.map {
          // El flag "la firmo yo" lo conserva de la fila original.
          if (it.id == s.id) s.copy(comoDueno = it.comoDueno) else it
        }
        else -> actual.solicitudes.filterNot { it.id == s.id }
      }
      // A null message keeps any notice already showing.
      actual.copy(solicitudes = enVista, aviso = mensaje ?: actual.aviso)
    }
    actualizar()
  }

  public fun cerrarAviso() {
    _estado.update { it.copy(aviso = null) }
  }
}
