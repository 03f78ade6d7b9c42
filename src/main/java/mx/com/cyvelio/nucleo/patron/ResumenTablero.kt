package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Cifras del día en el tablero. */
@Serializable
data class ResumenTablero(
    val programados: Int = 0,
    val llegaron: Int = 0,
    val faltan: Int = 0,
    val retardos: Int = 0,
    @SerialName("en_jornada") val enJornada: Int = 0,
    @SerialName("en_comida") val enComida: Int = 0,
    val salieron: Int = 0,
    val faltas: Int = 0,
    @SerialName("sin_foto_referencia") val sinFotoReferencia: Int = 0,
    @SerialName("alertas_abiertas") val alertasAbiertas: Int = 0,
)
