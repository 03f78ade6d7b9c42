package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cuerpo serializable de un horario (nombre, tolerancia_min, comida_sin_goce, dias).
 */
@Serializable
data class CuerpoHorario(
    val nombre: String,
    @SerialName("tolerancia_min") val toleranciaMin: Int,
    @SerialName("comida_sin_goce") val comidaSinGoce: Boolean,
    val dias: List<DiaHorario>,
)
