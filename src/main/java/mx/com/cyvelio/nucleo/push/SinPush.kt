/*
 * A push provider that never yields a token and keeps the default borrar, which returns false.
 */
package mx.com.cyvelio.nucleo.push

/**
 * Proveedor sin push: devuelve `null` siempre; la app funciona, en silencio,
 * sin avisos.
 */
object SinPush : ProveedorPush {
    override val plataforma: String = "android"

    override suspend fun token(): String? = null
}
