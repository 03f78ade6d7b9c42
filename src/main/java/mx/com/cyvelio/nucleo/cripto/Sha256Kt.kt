/*
 * Public entry points that forward to the internal Sha256 object.
 */
@file:JvmName("Sha256Kt")

package mx.com.cyvelio.nucleo.cripto

/**
 * Atajos de hash SHA-256.
 */
public fun sha256(datos: ByteArray): ByteArray = Sha256.digest(datos)

public fun sha256Hex(datos: ByteArray): String = Sha256.digest(datos).aHex()
