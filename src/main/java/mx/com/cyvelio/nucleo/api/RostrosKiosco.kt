package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/**
 * Configuración de reconocimiento facial del kiosco: parámetros de comparación
 * e identificación, consentimiento opcional y rostros de los empleados.
 */
@Serializable
data class RostrosKiosco(
    val comparacion: ParametrosComparacion = ParametrosComparacion(),
    val identificacion: ParametrosIdentificacion = ParametrosIdentificacion(),
    val consentimiento: ConsentimientoKiosco? = null,
    val empleados: List<RostroEmpleadoKiosco> = emptyList(),
)
