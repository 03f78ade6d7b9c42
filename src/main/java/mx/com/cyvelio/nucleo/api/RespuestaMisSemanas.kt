/*
 * Pairs the zona_horaria time zone with week summaries, and an absent semanas decodes as an empty
 * list.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RespuestaMisSemanas(
    @SerialName("zona_horaria") val zonaHoraria: String,
    val semanas: List<ResumenSemanaYo> = emptyList(),
)
