package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Solicitud de autenticación con Google.
 *
 * Todos los campos son opcionales; los que quedan en null no se serializan.
 */
@Serializable
data class SolicitudGoogle(
    /** ID token emitido por Google. */
    @SerialName("id_token")
    val idToken: String? = null,
    val continuacion: String? = null,
    /** Identificador de la empresa (opcional). */
    @SerialName("empresa_id")
    val empresaId: String? = null,
    val nombre: String? = null,
    @SerialName("nombre_negocio")
    val nombreNegocio: String? = null,
    @SerialName("zona_horaria")
    val zonaHoraria: String? = null,
)
