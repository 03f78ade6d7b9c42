/*
 * Serializable response whose only required field is raiz; any absent field takes its default, so
 * alcance becomes "empresa" and nodos is empty.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * total is read as sent and is not computed from nodos.
 */
@Serializable
data class RespuestaOrganigrama(
    val alcance: String = "empresa",
    val raiz: RaizOrganigrama,
    @SerialName("empleado_raiz_id") val empleadoRaizId: String? = null,
    val nodos: List<NodoOrganigrama> = emptyList(),
    val total: Int = 0,
)
