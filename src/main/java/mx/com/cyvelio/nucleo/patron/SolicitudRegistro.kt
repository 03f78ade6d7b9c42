package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Datos para dar de alta una cuenta nueva. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SolicitudRegistro(
    val nombre: String,
    @SerialName("nombre_negocio") val nombreNegocio: String,
    val email: String,
    val password: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("zona_horaria") val zonaHoraria: String? = null,
)
