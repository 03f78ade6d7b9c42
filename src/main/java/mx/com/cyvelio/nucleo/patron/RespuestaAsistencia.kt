package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.Serializable

/** Asistencia de un empleado, día por día, en el rango pedido. */
@Serializable
data class RespuestaAsistencia(
    val dias: List<DiaAsistencia> = emptyList(),
)
