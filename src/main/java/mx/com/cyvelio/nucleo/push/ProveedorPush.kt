package mx.com.cyvelio.nucleo.push

/**
 * El identificador de un dispositivo para recibir avisos, según la plataforma
 * construida en este binario. La capa de datos habla contra esta interfaz sin
 * saber qué proveedor hay debajo.
 */
interface ProveedorPush {
    /** La plataforma que se registra junto al token. */
    val plataforma: String

    /**
     * El token actual del dispositivo, o `null` si no se pudo obtener.
     */
    suspend fun token(): String?

    /**
     * Dar de baja el vínculo token↔usuario en el backend. Devuelve si la baja
     * quedó confirmada; con `false` el llamador puede aplazarla y reintentar.
     * Por defecto devuelve `false`.
     */
    suspend fun borrar(): Boolean = false
}
