package mx.com.cyvelio.nucleo.cripto

/**
 * Cifra los datos que la app guarda en el teléfono (sesión, cola de checadas, fotos).
 *
 * [descifrar] lanza [DatosIlegibles] cuando los datos no se pueden descifrar (mal formados,
 * alterados o cifrados con otra llave); cualquier otra excepción significa que el cifrador no está
 * disponible por ahora.
 */
interface CifradorLocal {
    fun cifrar(datos: ByteArray): ByteArray

    fun descifrar(datos: ByteArray): ByteArray
}
