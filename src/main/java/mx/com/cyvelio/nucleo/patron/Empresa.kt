package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Una empresa contratante, con su `zona_horaria` y su `estado_cobro`.
 *
 * [estadoCobro] "suspendido" o "cancelado" deja la empresa en solo lectura
 * (ver [soloLectura]).
 */
@Serializable
data class Empresa(
    val id: String,
    val nombre: String,
    @SerialName("zona_horaria") val zonaHoraria: String = "America/Mexico_City",
    @SerialName("estado_cobro") val estadoCobro: String = "prueba",
) {
    /** Con el cobro suspendido o cancelado la UI queda en solo lectura. */
    val soloLectura: Boolean
        get() = estadoCobro == "suspendido" || estadoCobro == "cancelado"
}
