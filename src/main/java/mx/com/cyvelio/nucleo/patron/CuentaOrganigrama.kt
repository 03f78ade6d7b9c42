/*
 * Serializable account entry: decoding requires only id, and an absent nombre or rol becomes null.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.Serializable

@Serializable
data class CuentaOrganigrama(
    val id: String,
    val nombre: String? = null,
    val rol: String? = null,
)
