/*
 * Holds at most one pending DestinoAviso in a StateFlow. Each recibir overwrites the slot, and
 * tomar or tomarSi clear it atomically, so a notice is delivered once even when several readers
 * race for it.
 */
package mx.com.cyvelio.nucleo.ui.plataforma

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import mx.com.cyvelio.nucleo.push.DestinoAviso

/**
 * Buzón de UN destino de aviso pendiente: guarda el último aviso
 * (p. ej. "chat:42") para que la app lo aplique en cuanto esté lista.
 *
 * [recibir] reemplaza a cualquier aviso previo; [tomar] y [tomarSi] lo
 * consumen, así que no se repite.
 */
class BuzonAvisos {
    private val _pendiente = MutableStateFlow<DestinoAviso?>(null)
    val pendiente = _pendiente.asStateFlow()

    fun recibir(destino: DestinoAviso) {
        _pendiente.value = destino
    }

    /** Devuelve el aviso guardado y lo borra del buzón. */
    fun tomar(): DestinoAviso? = _pendiente.getAndUpdate { null }

    /**
     * Devuelve el aviso guardado y lo borra SOLO si [condicion] es cierta:
     * si no hay aviso o no cumple, lo deja intacto y devuelve `null`.
     */
    fun tomarSi(condicion: (DestinoAviso) -> Boolean): DestinoAviso? {
        // Retry loop: if another thread changes the slot between reading and clearing,
        // compareAndSet fails and the new value is tested again.
        while (true) {
            val actual = _pendiente.value ?: return null
            if (!condicion(actual)) return null
            if (_pendiente.compareAndSet(actual, null)) return actual
        }
    }

    /**
     * Borra y descarta el aviso guardado SOLO si [condicion] es cierta,
     * sin devolverlo.
     */
    fun descartarSi(condicion: (DestinoAviso) -> Boolean) {
        // The result is ignored; this uses the same atomic check-and-clear as tomarSi.
        tomarSi(condicion)
    }
}
