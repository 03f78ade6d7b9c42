package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Un día festivo del calendario, tal como llega serializado.
 */
@Serializable
data class Festivo(
    val fecha: String,
    val nombre: String,
    val clave: String = "",
    val origen: String = "ley",
    val tipo: String = "oficial",
    val id: String? = null,
    @SerialName("sucursal_id") val sucursalId: String? = null,
    val fundamento: String? = null,
    @SerialName("por_confirmar") val porConfirmar: Boolean = false,
)
