/*
 * Serializes a JsonElement the way RFC 8785 (JCS) canonicalizes it, so the device and the server
 * sign and verify the very same bytes: object keys sorted by UTF-16 code units, no whitespace,
 * strings with only the mandatory escapes, integers in plain decimal, UTF-8 output.
 */
package mx.com.cyvelio.nucleo.cadena

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** JSON canónico (JCS, RFC 8785): los bytes que cubre cada firma del dispositivo. */
object JsonCanonico {

    fun bytes(e: JsonElement): ByteArray =
        StringBuilder().also { escribir(e, it) }.toString().encodeToByteArray()

    private fun escribir(e: JsonElement, s: StringBuilder) {
        when (e) {
            is JsonObject -> {
                s.append('{')
                e.keys.sorted().forEachIndexed { i, clave ->
                    if (i > 0) s.append(',')
                    cadena(clave, s)
                    s.append(':')
                    escribir(e.getValue(clave), s)
                }
                s.append('}')
            }
            is JsonArray -> {
                s.append('[')
                e.forEachIndexed { i, v ->
                    if (i > 0) s.append(',')
                    escribir(v, s)
                }
                s.append(']')
            }
            JsonNull -> s.append("null")
            is JsonPrimitive -> when {
                e.isString -> cadena(e.content, s)
                else -> s.append(numeroOLiteral(e.content))
            }
        }
    }

    /** true/false tal cual; números como los escribe ECMAScript (enteros sin decimales ni exponente). */
    private fun numeroOLiteral(c: String): String {
        if (c == "true" || c == "false") return c
        c.toLongOrNull()?.let { return it.toString() }
        val d = c.toDouble()
        require(d.isFinite()) { "JCS no admite $c" }
        if (d == 0.0) return "0"
        val b = BigDecimal(d.toString()).stripTrailingZeros()
        val exp = b.precision() - b.scale() - 1
        if (exp in -6..20) return b.toPlainString()
        val digitos = b.unscaledValue().abs().toString()
        val mantisa = if (digitos.length == 1) digitos else digitos[0] + "." + digitos.substring(1)
        return (if (d < 0) "-" else "") + mantisa + "e" + (if (exp > 0) "+" else "") + exp
    }

    private fun cadena(v: String, s: StringBuilder) {
        s.append('"')
        for (ch in v) {
            when (ch) {
                '"' -> s.append("\\\"")
                '\\' -> s.append("\\\\")
                '\b' -> s.append("\\b")
                '\u000C' -> s.append("\\f")
                '\n' -> s.append("\\n")
                '\r' -> s.append("\\r")
                '\t' -> s.append("\\t")
                else -> if (ch < ' ') s.append("\\u%04x".format(ch.code)) else s.append(ch)
            }
        }
        s.append('"')
    }
}
