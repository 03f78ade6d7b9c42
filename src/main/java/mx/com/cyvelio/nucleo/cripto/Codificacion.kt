/*
 * Base64 (standard alphabet, padded, no line breaks) and lowercase hex. aBase64 and aHex are values
 * of extension-function type, so they are called both as bytes.aBase64() and as aBase64(bytes).
 */
package mx.com.cyvelio.nucleo.cripto

import kotlin.io.encoding.Base64

/** Base64 estándar con relleno. */
val aBase64: ByteArray.() -> String = { Base64.encode(this) }

/** Inverso de [aBase64]; lanza IllegalArgumentException si el texto no es Base64. */
fun base64ABytes(texto: String): ByteArray = Base64.decode(texto)

/** Hexadecimal en minúsculas, dos dígitos por byte. */
val aHex: ByteArray.() -> String = { joinToString("") { "%02x".format(it) } }

/** Inverso de [aHex]. */
fun String.hexABytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
