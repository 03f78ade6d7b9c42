package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Totales del saldo de vacaciones. */
@Serializable
data class TotalesVacaciones(
    val disponibles: Int = 0,
    @SerialName("anticipo_disponible") val anticipoDisponible: Int = 0,
)
