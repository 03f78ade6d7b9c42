/*
 * Captures a model, an item and a decision so that a later no-argument call runs modelo.preparar
 * with them; ItemAjustesContenido stores one of these per row for ACEPTAR and another for
 * RECHAZAR.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.DecisionAjuste
import mx.com.cyvelio.nucleo.api.ItemAjuste
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloAjustes

/** Prepara [ajuste] en el modelo con la [decision] dada. */
internal class Preparar(
    private val modelo: ModeloAjustes,
    private val ajuste: ItemAjuste,
    private val decision: DecisionAjuste,
) : () -> Unit {
    override fun invoke() {
        modelo.preparar(ajuste, decision)
    }
}
