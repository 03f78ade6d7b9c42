/*
 * Deserialized response listing permit types and incapacity types under snake_case JSON keys.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing key in the JSON yields an empty list.
 */
@Serializable
data class RespuestaTiposPermiso(
    @SerialName("tipos_permiso") val tiposPermiso: List<TipoPermiso> = emptyList(),
    @SerialName("tipos_incapacidad") val tiposIncapacidad: List<TipoIncapacidad> = emptyList()
)
