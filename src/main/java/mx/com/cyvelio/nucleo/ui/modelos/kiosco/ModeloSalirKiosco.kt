/*
 * Drives a two-step kiosk exit form. The user enters an account; the core signs in for exit, syncs
 * and lists unsent items, then exits with that account once they are confirmed, or at once if none
 * remain. All UI state lives in one state flow, which the edit, submit and cancel calls replace or
 * update. The pending exit account and the running jobs are kept in private fields beside it.
 * Every interaction restarts an inactivity timer that cancels the form when it expires, and once
 * exiting has started, edits and cancellation are ignored.
 */
package mx.com.cyvelio.nucleo.ui.modelos.kiosco

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.kiosco.CuentaSalida
import mx.com.cyvelio.nucleo.ui.modelos.patron.Validacion
import mx.com.cyvelio.nucleo.ui.textos.TextosKiosco

/**
 * ViewModel de la salida del kiosco: pide la cuenta, muestra los pendientes
 * sin enviar y sale del kiosco con esa cuenta. Tras [inactividadMs] sin
 * actividad el formulario se cancela solo.
 */
class ModeloSalirKiosco(
    private val nucleo: Nucleo,
    private val alSalir: () -> Unit,
    alcance: CoroutineScope? = null,
    private val inactividadMs: Long? = INACTIVIDAD_MS,
) : ViewModel() {

  private val _estado = MutableStateFlow(EstadoSalirKiosco())
  val estado: StateFlow<EstadoSalirKiosco> = _estado.asStateFlow()
  /**
   * Coroutines run in the given scope, or in viewModelScope when none is passed.
   */
  private val alcance = alcance ?: viewModelScope
  /**
   * Holds the account returned by entrarParaSalir until the exit completes or is cancelled; it is
   * null outside that window.
   */
  private var cuenta: CuentaSalida? = null
  private var trabajo: Job? = null
  private var reloj: Job? = null

  /** Abre el formulario como acción nueva: estado fresco. */
  fun abrir() {
    // Once exiting has begun, the state must not be reset, so reopening is ignored.
    if (_estado.value.saliendo) return
    _estado.value = EstadoSalirKiosco()
    actividad()
  }

  fun cambiarCorreo(v: String) = editar { it.copy(correo = v, errores = it.errores - "correo", error = null) }

  fun cambiarPassword(v: String) = editar { it.copy(password = v, errores = it.errores - "password", error = null) }

  fun alternarVerPassword() = editar { it.copy(verPassword = !it.verPassword) }

  /**
   * Edits are dropped while a submission or exit runs, but the inactivity timer is restarted
   * either way.
   */
  private fun editar(cambio: (EstadoSalirKiosco) -> EstadoSalirKiosco) =
      _estado.update { actual ->
        if (actual.enviando || actual.saliendo) actual else cambio(actual)
      }.also { actividad() }

  /** Paso 1: valida la cuenta y entra con ella para salir. */
  fun entrar() {
    val actual = _estado.value
    // Rejects double submission and calls made outside the account step.
    if (actual.enviando || actual.saliendo || actual.paso != PasoSalir.CUENTA) return
    val errores = buildMap {
      Validacion.correo(actual.correo)?.let { put("correo", it) }
      Validacion.password(actual.password)?.let { put("password", it) }
    }
    if (errores.isNotEmpty()) {
      _estado.update { it.copy(errores = errores, error = null) }
      actividad()
      return
    }
    // enviando is set before launching, so a second tap returns at the guard above.
    _estado.update { it.copy(errores = emptyMap(), enviando = true, error = null) }
    trabajo = alcance.launch {
      try {
        // An exit account left from an earlier attempt is cancelled before signing in again, so at
        // most one is open.
        cuenta?.let { nucleo.kiosco.cancelarSalida(it) }
        cuenta = null
        val correo = Validacion.normalizarCorreo(actual.correo)
        val nuevaCuenta = nucleo.kiosco.entrarParaSalir(correo, actual.password)
        cuenta = nuevaCuenta
        // The password is cleared as soon as the sign-in succeeds.
        _estado.update { it.copy(password = "", verPassword = false) }
        try {
          nucleo.kiosco.sincronizar(true)
        } catch (e: CancellationException) {
          // Cancellation is rethrown so that cancelar can stop the job without it surfacing as an
          // error.
          throw e
        } catch (e: Exception) {
          // Un fallo al sincronizar no impide consultar los pendientes.
        }
        val pendientes = nucleo.kiosco.sinEnviar()
        // With nothing pending, the exit proceeds directly with zero confirmed items; otherwise
        // the form moves to step 2.
        if (pendientes.isEmpty()) terminar(nuevaCuenta, 0)
        else _estado.update { it.copy(paso = PasoSalir.PENDIENTES, enviando = false, pendientes = pendientes) }
            .also { actividad() }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        _estado.update { it.copy(enviando = false, error = TextosKiosco.errorSalir(e)) }.also { actividad() }
      }
    }
  }

  /** Paso 2: tras confirmar los pendientes, sale del kiosco con la cuenta. */
  fun confirmarBorrado() {
    val actual = _estado.value
    val salida = cuenta
    if (salida == null || actual.paso != PasoSalir.PENDIENTES || actual.enviando || actual.saliendo) return
    _estado.update { it.copy(enviando = true, error = null) }
    trabajo = alcance.launch {
      // The number of pending items that were shown is passed as the confirmed count.
      terminar(salida, actual.pendientes.size)
    }
  }

  private suspend fun terminar(salida: CuentaSalida, confirmadas: Int) {
    // Stopping the timer keeps it from firing mid-exit; saliendo also turns cancelar into a no-op.
    reloj?.cancel()
    _estado.update { it.copy(enviando = true, saliendo = true, error = null) }
    try {
      // The exit, clearing, callback and reset finish even if the launching scope is cancelled
      // meanwhile.
      withContext(NonCancellable) {
        nucleo.kiosco.salirConCuenta(salida, confirmadas)
        cuenta = null
        nucleo.preferencias.guardar("kiosco_permisos_explicados", null)
        alSalir()
        _estado.value = EstadoSalirKiosco()
      }
    } catch (e: ErrorNucleo.KioscoConPendientes) {
      var fallo: Exception? = null
      val pendientes = try {
        nucleo.kiosco.sinEnviar()
      } catch (c: CancellationException) {
        throw c
      } catch (t: Exception) {
        fallo = t
        null
      }
      _estado.update {
        it.copy(
          paso = PasoSalir.PENDIENTES, enviando = false, saliendo = false,
          pendientes = pendientes ?: it.pendientes, error = fallo?.let { f -> TextosKiosco.errorSalir(f) },
        )
      }.also { actividad() }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      _estado.update { it.copy(enviando = false, saliendo = false, error = TextosKiosco.errorSalir(e)) }
          .also { actividad() }
    }
  }

  /** Cierra el formulario sin autorizar borrado y cancela la salida pendiente. */
  fun cancelar() {
    if (_estado.value.saliendo) return
    trabajo?.cancel()
    trabajo = null
    reloj?.cancel()
    val actual = cuenta
    cuenta = null
    // The exit account is cancelled in a separate non-cancellable coroutine, since the form resets
    // immediately.
    if (actual != null) alcance.launch { withContext(NonCancellable) { nucleo.kiosco.cancelarSalida(actual) } }
    _estado.value = EstadoSalirKiosco(cerrada = true)
  }

  /** Reinicia el reloj de inactividad; al vencer sin trabajo en curso cancela el formulario. */
  fun actividad() {
    // A null inactividadMs disables the timer entirely.
    inactividadMs?.let { milisegundos ->
      reloj?.cancel()
      reloj = alcance.launch {
        delay(milisegundos)
        // With 60,000 ms, a submission still running at 60 s is checked again at 120 s, and so on;
        // the form is cancelled only once nothing is in progress.
        while (true) {
          val estadoActual = _estado.value
          if (!estadoActual.enviando && !estadoActual.saliendo) break
          delay(milisegundos)
        }
        cancelar()
      }
    }
  }

  companion object {
    /**
     * Default inactivity limit of 60,000 ms, i.e. one minute.
     */
    const val INACTIVIDAD_MS = 60_000L
  }
}
