package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/**
 * Un d&iacute;a excluido, y el motivo.
 *
 * `festivo` es opcional y queda `null` si no viene.
 */
@Serializable
data class DiaExcluido(
    val fecha: String,
    val motivo: String,
    val festivo: String? = null,
)
