/*
 * Holds a reference record from the server whose optional fields only matter when estado equals
 * LISTA; vectores() builds VectoresReferencia from it, decoding vector and, when present, reflejo
 * from Base64.
 */
package mx.com.cyvelio.nucleo.rostro

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Una referencia tal como viene del servidor.
 * El estado es texto libre: un valor desconocido se decodifica en vez de fallar.
 */
@Serializable
data class EntradaReferencia(
    val estado: String,
    @SerialName("referencia_id") val referenciaId: String? = null,
    val version: Int? = null,
    val sha256: String? = null,
    val modelo: String? = null,
    val vector: String? = null,
    val reflejo: String? = null,
    val motivo: String? = null,
) {
    /** Decodifica los vectores solo si el estado es [LISTA]; ante datos incompletos o inválidos devuelve null. */
    fun vectores(): VectoresReferencia? {
        // Any other estado, including unrecognised text, yields null without decoding anything.
        if (estado != LISTA) return null
        // A null referenciaId or vector throws at !!, and runCatching turns that or any decoding
        // failure into null; a missing version becomes 0.
        return runCatching {
            VectoresReferencia(
                referenciaId!!,
                version ?: 0,
                Vectores.deBase64(vector!!),
                reflejo?.let(Vectores::deBase64)
            )
        }.getOrNull()
    }

    companion object {
        const val LISTA = "lista"
        const val SIN_REFERENCIA = "sin_referencia"
        const val INVALIDA = "invalida"

        /** Valor neutro sin referencia. */
        val SIN: EntradaReferencia = EntradaReferencia(SIN_REFERENCIA)
    }
}
