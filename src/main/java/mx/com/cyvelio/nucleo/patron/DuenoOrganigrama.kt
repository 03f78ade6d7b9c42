package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.Serializable

/** Dueño que gestiona la empresa en la raíz del organigrama. */
@Serializable
data class DuenoOrganigrama(
    val nombre: String,
)
