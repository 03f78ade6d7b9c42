package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/**
 * Detalle de una ausencia con la solicitud vinculada (si tiene una).
 */
@Serializable
data class DetalleAusencia(
    val ausencia: Ausencia,
    /** Solicitud vinculada a esta ausencia; `null` si no tiene una. */
    val solicitud: Solicitud? = null,
)
