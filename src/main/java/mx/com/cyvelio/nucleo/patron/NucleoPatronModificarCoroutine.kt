/*
 * Rewrites one stored entry on NucleoPatron in place, reading it with the same serializer that
 * later encodes the new value.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.KSerializer
import mx.com.cyvelio.nucleo.api.jsonNucleo

// Lee el valor guardado en [clave], le aplica [cambio] y guarda el resultado serializado
// (null si el cambio devuelve null); los fallos al guardar quedan en el Result.
internal suspend fun NucleoPatron.modificarCoroutine(
    cambio: (Any?) -> Any?,
    clave: String,
    s: KSerializer<Any?>,
): Result<Unit> {
    // Only the save runs inside runCatching, so an exception from leer or cambio reaches the
    // caller instead of the Result.
    val nuevo = cambio(leer(clave, s))
    return runCatching { almacen.guardar(clave, nuevo?.let { jsonNucleo.encodeToString(s, it) }) }
}
