/*
 * Runs the sync action inside the process through a caller-supplied coroutine scope instead of a
 * system scheduler. conectar must be called before programar has any effect.
 */
package mx.com.cyvelio.nucleo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.sincronizacion.ProgramadorSincronizacion

/**
 * Programador de siembra en proceso: lanza la accion conectada en [alcance].
 * Sin accion conectada, programar es no-op; los errores de la accion se descartan.
 */
class ProgramadorEnProceso(private val alcance: CoroutineScope) : ProgramadorSincronizacion {
  private var accion: (suspend () -> Unit)? = null
  /** Conecta la accion de siembra en proceso. */
  fun conectar(accion: suspend () -> Unit) {
    this.accion = accion
  }
  /** Lanza la accion conectada en [alcance]. No-op si no hay accion conectada. */
  override fun programar() {
    // Reads the action once into a local, so the launched coroutine keeps it even if conectar
    // replaces it later.
    val a = accion ?: return
    alcance.launch { runCatching { a() } }
  }
}
