package mx.com.cyvelio.nucleo.kiosco

import mx.com.cyvelio.nucleo.api.TipoChecada

/**
 * Discrepancia entre el tipo sugerido y la siguiente checada real.
 *
 * @property motivo por qué el sugerido podría no coincidir con la siguiente
 *   real
 * @property ultimoMs instante del último movimiento, o `null` si no hay
 * @property permitidos tipos que la UI puede ofrecer para la siguiente real
 * @property revisadoMs cuándo se revisó
 * @property ultimoTipo tipo del último movimiento, o `null` si no hay
 * @property hastaMs límite de la ventana que aplica, o `null` si no aplica
 */
public data class DesajusteTipo(
    public val motivo: Desajuste,
    public val ultimoMs: Long?,
    public val permitidos: List<TipoChecada>,
    public val revisadoMs: Long,
    public val ultimoTipo: TipoChecada? = null,
    public val hastaMs: Long? = null,
) {
    /** Tipo sugerido: el primero de los permitidos, o `null` si no hay. */
    public val sugerido: TipoChecada? get() = permitidos.firstOrNull()
}
