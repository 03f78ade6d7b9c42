/*
 * Immutable snapshot: last TipoChecada with its millisecond time, allowed next types, two optional
 * millisecond cutoffs.
 */
package mx.com.cyvelio.nucleo.checadas

import mx.com.cyvelio.nucleo.api.TipoChecada

data class EstadoSecuencia(
    val ultimoTipo: TipoChecada?,
    val ultimoMs: Long?,
    val permitidos: List<TipoChecada>,
    val turnoCerradoHastaMs: Long?,
    val esperaHastaMs: Long?
)
