package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Página de solicitudes. El campo `siguiente_cursor` llega en snake_case;
// @SerialName lo mapea.
@Serializable
data class PaginaSolicitudes(
    val solicitudes: List<Solicitud> = emptyList(),
    @SerialName("siguiente_cursor") val siguienteCursor: String? = null,
)
