package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Una checada del dia tal como la ve el propio trabajador, con el ajuste
 * aplicado (`ajuste_id`), la marca `sin_aceptacion`, si fue anulada y la
 * checada original, cuando existen.
 */
@Serializable
data class ChecadaDiaYo(
    val id: String,
    val tipo: String,
    val hora: String,
    @SerialName("ajuste_id")
    val ajusteId: String? = null,
    @SerialName("sin_aceptacion")
    val sinAceptacion: Boolean = false,
    val anulada: Boolean = false,
    val original: OriginalChecada? = null,
)
