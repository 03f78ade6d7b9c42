package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un nivel ocupado por una ruta: dueño / jefe directo / jefe del jefe. */
@Serializable
data class NivelRuta(
    val nivel: Int,
    @SerialName("nivel_tipo") val nivelTipo: String,
    val existe: Boolean = false,
    val aprobador: AprobadorRuta? = null,
)
