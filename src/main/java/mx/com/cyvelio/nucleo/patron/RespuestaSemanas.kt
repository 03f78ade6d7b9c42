package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.Serializable

/** Resumen semanal de los empleados visibles. */
@Serializable
data class RespuestaSemanas(
    val empleados: List<SemanaEmpleado> = emptyList(),
)
