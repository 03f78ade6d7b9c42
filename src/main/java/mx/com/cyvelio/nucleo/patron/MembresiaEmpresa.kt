package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Empresa en la que el usuario es miembro, con su rol (opcional) y el nombre de la empresa.
 */
@Serializable
data class MembresiaEmpresa(
    @SerialName("empresa_id") val empresaId: String,
    val rol: Rol? = null,
    val nombre: String,
)
