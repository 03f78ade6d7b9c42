package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un renglón del horario semanal. */
@Serializable
data class DiaHorario(
    val dia: Int,
    val inicio: String,
    val fin: String,
    @SerialName("comida_min") val comidaMin: Int = 0,
)
