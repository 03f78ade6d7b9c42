/*
 * Keeps one pending link in a StateFlow. recibir stores only text that Enlaces.clasificar accepts
 * under config and overwrites any earlier link, and tomar atomically returns and clears it.
 * Classification sees the raw text, but the stored copy is trimmed, so "  x " is kept as "x".
 */
package mx.com.cyvelio.nucleo.ui.plataforma

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import mx.com.cyvelio.nucleo.ConfigEnlaces
import mx.com.cyvelio.nucleo.Enlaces

/**
 * Buzón de UN enlace pendiente: guarda el último link recibido antes de que
 * la app esté lista para procesarlo, para que se recoja en cuanto arranque,
 * sin importar quién llegó primero.
 *
 * Solo acepta lo que [Enlaces.clasificar] reconoce con [config], y lo guarda
 * sin espacios alrededor (trim). Si dos enlaces llegan muy cerca en el
 * tiempo, gana el último recibido.
 */
class BuzonEnlaces(private val config: ConfigEnlaces = ConfigEnlaces()) {
    private val _pendiente = MutableStateFlow<String?>(null)
    /**
     * Read-only view for observers; only recibir and tomar change it.
     */
    val pendiente = _pendiente.asStateFlow()

    /**
     * Acepta el enlace si [Enlaces.clasificar] lo reconoce; devuelve false
     * —sin tocar el buzón— para cualquier otro texto.
     */
    fun recibir(enlace: String): Boolean =
        Enlaces.clasificar(enlace, config)?.let { _pendiente.value = enlace.trim(); true } ?: false

    /** Devuelve el enlace guardado y lo borra del buzón. */
    fun tomar(): String? = _pendiente.getAndUpdate { null }
}
