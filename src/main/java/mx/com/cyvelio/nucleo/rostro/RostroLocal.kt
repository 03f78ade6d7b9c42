package mx.com.cyvelio.nucleo.rostro

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.ConsentimientoRostro
import mx.com.cyvelio.nucleo.api.ParametrosComparacion

/**
 * El rostro de un empleado como se guarda localmente: referencia, consentimiento y
 * parámetros de comparación.
 */
@Serializable
data class RostroLocal(
    @SerialName("empleado_id") val empleadoId: String,
    val referencia: EntradaReferencia? = null,
    val consentimiento: ConsentimientoRostro? = null,
    @SerialName("consentimiento_pospuesto") val consentimientoPospuesto: String? = null,
    /** Parámetros de comparación propios del rostro. */
    val parametros: ParametrosComparacion = ParametrosComparacion(),
    /** Epoch ms de esta consulta. */
    @SerialName("consultado_ms") val consultadoMs: Long? = null,
)
