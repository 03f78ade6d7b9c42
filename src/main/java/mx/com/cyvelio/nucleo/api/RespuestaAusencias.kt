/*
 * Holds a serializable response with two string bounds and lists of Ausencia and Festivo.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/**
 * Absent list fields decode as empty lists instead of failing.
 */
@Serializable
public data class RespuestaAusencias(
    public val desde: String,
    public val hasta: String,
    public val ausencias: List<Ausencia> = emptyList(),
    public val festivos: List<Festivo> = emptyList(),
)
