/*
 * Lists four kinds of TipoChecada. In JSON each kind is written as its lowercase SerialName, while
 * texto holds a readable label that is not serialized.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TipoChecada(val texto: String) {
    @SerialName("entrada") ENTRADA("Entrada"),
    @SerialName("salida") SALIDA("Salida"),
    @SerialName("inicio_comida") INICIO_COMIDA("Inicio de comida"),
    @SerialName("fin_comida") FIN_COMIDA("Fin de comida"),
}
