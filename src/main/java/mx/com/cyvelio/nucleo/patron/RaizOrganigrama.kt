package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.Serializable

/**
 * Raíz del organigrama: la empresa y los dueños que la gestionan.
 */
@Serializable
data class RaizOrganigrama(
    val empresa: IdNombre,
    /** Dueños que gestionan esta empresa. */
    val duenos: List<DuenoOrganigrama> = emptyList(),
)
