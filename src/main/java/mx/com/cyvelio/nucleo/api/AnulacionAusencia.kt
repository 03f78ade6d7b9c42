package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Anulación de una ausencia. */
@Serializable
data class AnulacionAusencia(
    val desde: String,
    val motivo: String = "",
    val usuario: UsuarioRef? = null,
    @SerialName("creado_en") val creadoEn: String? = null,
)
