/*
 * Provides a stateless ProveedorHuella that reports the fingerprint as unavailable and refuses
 * every key or signing request.
 */
package mx.com.cyvelio.nucleo.patron

import mx.com.cyvelio.nucleo.ErrorNucleo

/**
 * Reemplazo **inerte** de [ProveedorHuella]: nunca ofrece la huella, no puede crear llaves y
 * toda firma falla.
 */
object SinHuella : ProveedorHuella {
    override val nombreDispositivo: String = ""

    override fun disponibilidad(): DisponibilidadHuella = DisponibilidadHuella.NO_DISPONIBLE

    /**
     * Fails by throwing, so callers must catch ErrorNucleo.Llave.
     */
    override suspend fun crearLlave(alias: String): ByteArray =
        throw ErrorNucleo.Llave()

    /**
     * Returns the failure as a value with its message instead of throwing.
     */
    override suspend fun firmar(alias: String, datos: ByteArray, textos: TextosHuella): ResultadoHuella =
        ResultadoHuella.Fallo("Este teléfono no puede usar la huella para entrar.")

    /**
     * No key is ever created here, so there is nothing to delete.
     */
    override fun borrarLlave(alias: String) = Unit
}
