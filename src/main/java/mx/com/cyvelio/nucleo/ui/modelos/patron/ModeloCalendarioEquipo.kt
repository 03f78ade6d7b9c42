/*
 * Shows the team's absences one week at a time. In `init` it finds the current week from
 * `nucleo.ahoraOficialMs()` and the given zone, then loads it. Moving to the previous, next or
 * current week goes through `irA`, which clears the old results before calling `cargar`. `cargar`
 * cancels the previous job and captures the week and the pending filter. It asks the API for the
 * days from the week's start to its end with a status list. A result is applied only if the state
 * still shows that same week and filter.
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
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.ui.textos.Semana
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias
import mx.com.cyvelio.nucleo.ui.textos.fechaLocal

public class ModeloCalendarioEquipo(
  private val nucleo: Nucleo,
  zona: TimeZone,
  alcance: CoroutineScope? = null,
) : ViewModel() {
  private val alcance: CoroutineScope = alcance ?: viewModelScope

  private val _estado: MutableStateFlow<EstadoCalendarioEquipo>
  public val estado: StateFlow<EstadoCalendarioEquipo>

  private var trabajo: Job? = null

  init {
    // La semana inicial se deriva del reloj oficial.
    val ahora = nucleo.ahoraOficialMs()
    val semana = Semana.de(ahora, zona)
    // The same week is passed twice, so the week shown and the current week start out equal until
    // the user navigates.
    _estado = MutableStateFlow(EstadoCalendarioEquipo(semana, semana, fechaLocal(ahora, zona)))
    estado = _estado.asStateFlow()
    cargar()
  }

  public fun anterior() {
    irA(_estado.value.semana.anterior())
  }

  public fun siguiente() {
    irA(_estado.value.semana.siguiente())
  }

  public fun estaSemana() {
    irA(_estado.value.actual)
  }

  /** Recarga la semana vigente. */
  public fun recargar() {
    cargar()
  }

  /**
   * Alterna el criterio "incluir pendientes". No cambia de semana: solo repide los mismos días
   * con el filtro nuevo.
   */
  public fun verPendientes(si: Boolean) {
    if (si == _estado.value.incluirPendientes) return
    _estado.update { it.copy(incluirPendientes = si) }
    cargar()
  }

  private fun irA(semana: Semana) {
    // Returning to the week already shown, such as `estaSemana` on the current week, starts no
    // load.
    if (semana == _estado.value.semana) return
    // Cambiar de semana limpia las ausencias y el error de la anterior.
    _estado.update { it.copy(semana = semana, datos = null, error = null) }
    cargar()
  }

  private fun cargar() {
    trabajo?.cancel()
    val semana = _estado.value.semana
    val pendientes = _estado.value.incluirPendientes
    _estado.update { it.copy(cargando = true, error = null) }
    trabajo = alcance.launch {
      try {
        val ausencias = nucleo.patron.api.ausencias(
          semana.inicio.toString(),
          semana.fin.toString(),
          if (pendientes) "pendiente,aprobada" else "aprobada",
        )
        // Una carga tardía de una semana que ya no se mira no debe pintar encima.
        _estado.update {
          if (it.semana != semana || it.incluirPendientes != pendientes) it
          else it.copy(datos = ausencias, cargando = false)
        }
      } catch (e: CancellationException) {
        // Rethrown so that cancellation from a newer load is not shown as an error.
        throw e
      } catch (e: Exception) {
        _estado.update {
          // The error is dropped only when the week has changed; a changed filter alone still lets
          // it through.
          if (it.semana != semana) it
          else it.copy(cargando = false, error = TextosAusencias.error(e))
        }
      }
    }
  }
}
