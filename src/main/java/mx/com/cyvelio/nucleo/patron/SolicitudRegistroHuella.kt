package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Datos para registrar la llave pública de un dispositivo. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SolicitudRegistroHuella(
    @SerialName("llave_publica") val llavePublica: String,
    val firma: String,
    val dispositivo: String,
    val plataforma: String = "android",
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val reemplaza: String? = null,
)
