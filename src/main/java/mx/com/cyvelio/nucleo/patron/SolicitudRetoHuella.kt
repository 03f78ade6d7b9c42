package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cuerpo de la solicitud de reto de huella.
 * El identificador de la credencial viaja en el campo credencial_id.
 */
@Serializable
internal data class SolicitudRetoHuella(
    @SerialName("credencial_id") val credencialId: String,
)
