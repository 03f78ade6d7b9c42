package mx.com.cyvelio.nucleo.patron

import kotlin.Throws
import mx.com.cyvelio.nucleo.ErrorNucleo

/**
 * Prueba de autenticidad del dispositivo: crea una llave con [crearLlave] y
 * prueba presencia con [firmar].
 *
 * Vive en el núcleo como CONTRATO; cada plataforma aporta la implementación.
 */
interface ProveedorHuella {
    /** Disponibilidad del hardware/sesión en este momento. */
    fun disponibilidad(): DisponibilidadHuella

    /** Nombre del dispositivo para el registro. */
    val nombreDispositivo: String?

    /**
     * Crea la llave del dispositivo para [alias] y devuelve su huella pública.
     * Lanza [ErrorNucleo.Llave] si no se puede crear.
     */
    @Throws(ErrorNucleo.Llave::class)
    suspend fun crearLlave(alias: String): ByteArray

    /**
     * Firma [datos] con la llave [alias] tras presentar el cuadro de prueba de presencia
     * con los [textos] indicados.
     */
    suspend fun firmar(alias: String, datos: ByteArray, textos: TextosHuella): ResultadoHuella

    /** Borra la llave asociada a [alias]. */
    fun borrarLlave(alias: String)
}
