package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Una página de alertas; [siguienteCursor] es null en la última. */
@Serializable
data class RespuestaAlertas(
    val alertas: List<ItemChecada> = emptyList(),
    @SerialName("alertas_jornada") val alertasJornada: List<AlertaJornada> = emptyList(),
    @SerialName("siguiente_cursor") val siguienteCursor: String? = null,
)
