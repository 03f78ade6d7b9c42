package mx.com.cyvelio.nucleo.cripto

/**
 * Solicita firmas a un secreto que vive en hardware y asegura la llave publica.
 */
public interface FirmadorDispositivo {

    /**
     * Devuelve la llave publica del secreto en formato SPKI; la crea si no
     * existe.
     */
    public suspend fun llavePublicaSpki(): ByteArray

    /**
     * Firma [datos] con el algoritmo del proyecto y devuelve la firma cruda.
     */
    public suspend fun firmar(datos: ByteArray): ByteArray

    /**
     * Reporta a que hardware de seguridad quedo atado el secreto.
     */
    public fun nivelSeguridad(): NivelSeguridad

    /**
     * Elimina el secreto del dispositivo.
     */
    public fun borrar()
}
