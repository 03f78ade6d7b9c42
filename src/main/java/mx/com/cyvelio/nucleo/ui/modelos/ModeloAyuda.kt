/*
 * Keeps one StateFlow of help-screen state that the UI reads, and several coroutines each update
 * their own part of it with copy. At construction, one job loads the key's security level and the
 * accepted documents once. Another job keeps counting the pending queue entries for the current
 * session's employee. The photo and logout actions first check the current state to refuse
 * re-entry, then launch work that writes its outcome back. Cancellation is always rethrown, and
 * other failures become state values.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.cola.EstadoCola
import mx.com.cyvelio.nucleo.ui.textos.Textos

/**
 * Soporte y ayuda: nivel de seguridad de la llave, documentos aceptados, pendientes de la cola
 * local y foto de referencia.
 */
class ModeloAyuda(private val nucleo: Nucleo, alcance: CoroutineScope? = null) : ViewModel() {

  /**
   * A caller-supplied scope replaces viewModelScope, so the launched work runs where the caller
   * decides.
   */
  private val alcance = alcance ?: viewModelScope

  private val _estado = MutableStateFlow(EstadoAyuda(dispositivoId = nucleo.sesion.actual()?.dispositivoId))
  val estado: StateFlow<EstadoAyuda> = _estado.asStateFlow()

  init {
    // Nivel de seguridad y documentos aceptados: juntos en un solo trabajo (no bloqueamos por uno).
    this.alcance.launch {
      // A failure here leaves nivelLlave null and the document list empty, and neither call
      // aborts the other.
      val nivel = runCatching { nucleo.nivelSeguridadLlave() }
        .onFailure { if (it is CancellationException) throw it }.getOrNull()
      val documentos = runCatching { nucleo.documentosAceptados() }
        .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
      _estado.update { it.copy(nivelLlave = nivel, documentos = ModeloRaiz.ordenar(documentos)) }
    }
    // Cola local en tiempo real, filtrada a los pendientes del empleado de la sesión actual.
    this.alcance.launch {
      nucleo.observarCola().collect { lista ->
        val empleadoId = nucleo.sesion.actual()?.empleado?.id
        _estado.update { esto ->
          esto.copy(pendientes = lista.count { it.empleadoId == empleadoId && it.estado == EstadoCola.PENDIENTE })
        }
      }
    }
  }

  /** El técnico pide ver su foto de referencia. */
  fun verMiFoto() {
    // A repeated tap while loading is ignored, but from any other state the photo is fetched
    // again.
    if (_estado.value.miFoto is MiFoto.Cargando) return
    _estado.update { it.copy(miFoto = MiFoto.Cargando) }
    alcance.launch {
      val nueva = try {
        val bytes = nucleo.rostro.miFoto()
        if (bytes != null) MiFoto.Lista(bytes) else MiFoto.SinFoto
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // Loss of connection gets a fixed message, and any other exception is turned into text
        // through Textos.error.
        MiFoto.Error(
          if (e is ErrorNucleo.SinConexion) "Necesitas internet para ver tu foto de referencia."
          else Textos.error(e)
        )
      }
      _estado.update { it.copy(miFoto = nueva) }
    }
  }

  fun ocultarMiFoto() {
    _estado.update { it.copy(miFoto = MiFoto.Oculta) }
  }

  /** Cierra la sesión; `cerrando` queda activo mientras dura el cierre. */
  fun cerrarSesion() {
    if (_estado.value.cerrando) return
    _estado.update { it.copy(cerrando = true) }
    alcance.launch {
      try {
        nucleo.cerrarSesion()
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        // El error se ignora; `cerrando` se restablece en `finally`.
      } finally {
        // Running in finally clears the flag after success, an ignored error or cancellation
        // alike, so logout can be retried.
        _estado.update { it.copy(cerrando = false) }
      }
    }
  }
}
