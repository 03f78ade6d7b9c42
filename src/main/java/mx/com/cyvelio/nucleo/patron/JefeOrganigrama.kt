/*
 * Serializable record of id, nombre and estado; an input without estado decodes with "activo".
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.Serializable

@Serializable
data class JefeOrganigrama(
    val id: String,
    val nombre: String,
    val estado: String = "activo",
)
