/*
 * Holds a kiosk's cached face data, decoded with kotlinx.serialization, and turns its employee map
 * into face candidates for matching.
 */
package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.ConsentimientoKiosco
import mx.com.cyvelio.nucleo.api.ParametrosComparacion
import mx.com.cyvelio.nucleo.api.ParametrosIdentificacion
import mx.com.cyvelio.nucleo.rostro.CandidatoRostro

/**
 * Every field except kioscoId has a default, so JSON without those keys still decodes; kiosco_id
 * and consultado_ms are read from snake_case keys.
 */
@Serializable
data class CacheRostrosKiosco(
    @SerialName("kiosco_id") val kioscoId: String,
    val parametros: ParametrosComparacion = ParametrosComparacion(),
    val identificacion: ParametrosIdentificacion = ParametrosIdentificacion(),
    val consentimiento: ConsentimientoKiosco? = null,
    val empleados: Map<String, RostroKiosco> = emptyMap(),
    @SerialName("consultado_ms") val consultadoMs: Long? = null
) {
    // Only employees who accepted consent and have reference vectors become candidates.
    fun candidatos(): List<CandidatoRostro> = empleados.mapNotNull { (id, rostro) ->
        if (!rostro.consentimientoAceptado) return@mapNotNull null
        // The map key becomes the candidate id, and a null from vectores() drops that employee.
        CandidatoRostro(id, rostro.referencia.vectores() ?: return@mapNotNull null)
    }
}
