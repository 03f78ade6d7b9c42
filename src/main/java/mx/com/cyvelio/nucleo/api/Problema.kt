/*
 * Models an RFC 7807 error body with an added code and per-field errors. The raw JSON object is
 * kept only in memory, so extra can read undeclared fields as text.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Problema RFC 7807 ampliado con `codigo` y `errores` por campo.
 */
@Serializable
data class Problema(
    val type: String? = null,
    val title: String? = null,
    val status: Int,
    val codigo: String = "desconocido",
    val detail: String? = null,
    val instance: String? = null,
    val errores: List<ErrorCampo>? = null,
    /** Cuerpo JSON del que lee `extra`; no se serializa. */
    @Transient val cuerpo: JsonObject? = null
) {
    /**
     * Prefers detail, then title; with both null and status 404 it yields "Error 404".
     */
    val mensaje: String get() = detail ?: title ?: "Error $status"

    /** Lee un campo extra del cuerpo como texto; null si falta, no es primitivo o es null. */
    fun extra(campo: String): String? =
        (cuerpo?.get(campo) as? JsonPrimitive)
            ?.takeIf { it !is JsonNull }
            ?.content
}
