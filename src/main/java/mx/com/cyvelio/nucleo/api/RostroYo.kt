/*
 * Serializable record of optional referencia and consentimiento, where comparacion falls back to a
 * default ParametrosComparacion() when absent.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

@Serializable
data class RostroYo(
    val referencia: ReferenciaDispositivo? = null,
    val consentimiento: ConsentimientoRostro? = null,
    val comparacion: ParametrosComparacion = ParametrosComparacion(),
)
