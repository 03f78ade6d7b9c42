package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/** Días festivos que aplican al empleado. */
@Serializable
data class RespuestaFestivos(
    val festivos: List<Festivo> = emptyList(),
)
