/*
 * Draws one row of the adjustments list. Given a lazy-list scope and an index, it reads the
 * ItemAjuste at that index and shows a TarjetaAjuste with the zone, the 24-hour flag, a highlight
 * flag and two callbacks. Dirty bits built from changed and from the composer decide whether the
 * body runs or the row is skipped. Each callback is a Preparar kept in the composition and rebuilt
 * only when modelo or the item changes, so unchanged rows keep the same instances. Reading
 * eDelegate.value while drawing ties the row to that state.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.DecisionAjuste
import mx.com.cyvelio.nucleo.api.ItemAjuste
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloAjustes

/**
 * Contenido de cada fila de la lista de ajustes. Sustituye al lambda “it” de la llamada `items(...)`.
 */
class ItemAjustesContenido(
    private val items: List<ItemAjuste>,
    private val zona: TimeZone,
    private val formato24h: Boolean,
    private val modelo: ModeloAjustes,
    private val eDelegate: State<Estado>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
            sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
            var dirty = changed
            // When both bits under 6 are clear, the caller gave no information about scope, so the
            // composer is asked: 4 means it changed and 2 means it did not.
            if ((changed and 6) == 0) {
                dirty = dirty or 
                    (if (composer.changed(scope)) 4 else 2)
            }
            // The bits under 48 do the same for index, recording 32 if it changed and 16 if not.
            if ((changed and 48) == 0) {
                dirty = dirty or 
                    (if (composer.changed(index)) 32 else 16)
            }
            // The body runs unless the bits under 147 equal exactly 146. For example, with changed
            // = 0 and neither argument changed, dirty = 2 or 16 = 18, and 18 is not 146, so true
            // is passed.
            if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
                }
                // The index comes from the lazy list and must lie within items, and a shorter list
                // throws here.
                val ajuste = items[index]
                // This group is closed by endReplaceGroup below, and both calls happen only on the
                // executing branch.
                composer.startReplaceGroup(1091063279)
                sourceInformation(composer, 
                    "CN(a)*112@5966L46,113@6047L47,110@5845L268:PantallaAjustes.kt#ekti1f")
                val zona = zona
                val h24 = formato24h
                // True only when this item's id equals resaltado in the current Estado.
                val destacado = 
                    ajuste.id == eDelegate.value.resaltado
                sourceInformationMarkerStart(composer, -1627368746, "CC(remember):PantallaAjustes.kt#9igjgp")
                // Rebuilds the accept callback when modelo is a different instance or ajuste has
                // changed, and otherwise reuses the stored one.
                val rememberedValue = composer.changedInstance(modelo) or 
                    composer.changed(ajuste)
                var it = composer.rememberedValue()
                // Empty marks a slot that has never been written, so the first composition always
                // creates the callback.
                if (rememberedValue || it === Composer.Companion.Empty) {
                    val value = Preparar(modelo, ajuste, DecisionAjuste.ACEPTAR)
                    composer.updateRememberedValue(value)
                    it = value
                }
                // The cast holds because only Preparar values are written to this slot.
                val enAceptar = it as (() -> Unit)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerStart(composer, -1627366153, "CC(remember):PantallaAjustes.kt#9igjgp")
                // The reject callback follows the same rule in its own slot. The two slots must
                // stay in this order, because remembered values are read back by position.
                val rememberedValue1 = composer.changedInstance(modelo) or 
                    composer.changed(ajuste)
                var it1 = composer.rememberedValue()
                if (rememberedValue1 || it1 === Composer.Companion.Empty) {
                    val value = Preparar(modelo, ajuste, DecisionAjuste.RECHAZAR)
                    composer.updateRememberedValue(value)
                    it1 = value
                }
                val enRechazar = it1 as (() -> Unit)
                sourceInformationMarkerEnd(composer)
                // Passing 0 as changed gives TarjetaAjuste no information about its arguments, so
                // it checks them itself.
                TarjetaAjuste(
                    ajuste, 
                    zona, 
                    h24, 
                    destacado, 
                    enAceptar, 
                    enRechazar, 
                    composer, 
                    0
                )
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping keeps what the row showed before, without rebuilding the callbacks.
                composer.skipToGroupEnd()
            }
        }
}
