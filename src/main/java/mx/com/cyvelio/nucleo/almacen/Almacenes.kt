/*
 * Turns every Exception from leer, including decryption failures, into null.
 */
package mx.com.cyvelio.nucleo.almacen

/**
 * Variante tolerante de [AlmacenSeguro.leer]: trata como ausente un valor que no se puede
 * leer o descifrar.
 */
fun AlmacenSeguro.leerOpcional(clave: String): String? = try {
    leer(clave)
} catch (e: Exception) {
    null
}
