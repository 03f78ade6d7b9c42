package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.AtestacionActivacion

/** Solicitud de emparejamiento del kiosco (código + llave pública + atestación opcional). */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SolicitudEmparejar(
    val codigo: String,
    @SerialName("llave_publica") val llavePublica: String,
    /** Atestación opcional; no se serializa cuando es null. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val atestacion: AtestacionActivacion? = null,
)
