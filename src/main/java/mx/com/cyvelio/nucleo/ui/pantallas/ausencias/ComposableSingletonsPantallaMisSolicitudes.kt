/*
 * Holds fixed pieces of Compose UI for the requests screen, each built once when the object is
 * first accessed and then reused rather than rebuilt on every recomposition. Every entry wraps a
 * Text or an Icon with constant content in composableLambdaInstance, passing its integer key and
 * false. It then casts the result to a plain function type that takes the Composer and an Int of
 * change flags. Entries with a RowScope receiver fit slots that place content in a row; the others
 * take no receiver.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Static composable lambdas shared by PantallaMisSolicitudes, keyed by their composition hash
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$PantallaMisSolicitudesKt` {
    /**
     * The cast to Function3 puts the RowScope receiver first, ahead of the Composer and the Int
     * flags.
     */
    internal val `lambda$-699684815` = composableLambdaInstance(-699684815, false, @Composable fun RowScope.() {
        Text(
            text = "Mis solicitudes",
        )
    }) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Function2 here because the lambda has no receiver; accessibility services read
     * contentDescription for the icon.
     */
    internal val `lambda$-1974724882` = composableLambdaInstance(-1974724882, false, @Composable fun() {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Actualizar",
        )
    }) as Function2<Composer, Int, Unit>
    internal val `lambda$-1271984471` = composableLambdaInstance(-1271984471, false, @Composable fun RowScope.() {
        Text(
            text = "Entendido",
        )
    }) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1922427697` = composableLambdaInstance(1922427697, false, @Composable fun() {
        Text(
            text = "Todas",
        )
    }) as Function2<Composer, Int, Unit>
    internal val `lambda$653315624` = composableLambdaInstance(653315624, false, @Composable fun() {
        Text(
            text = "Por autorizar",
        )
    }) as Function2<Composer, Int, Unit>
    /**
     * Same text as the entries keyed 1281102634 and -214214083, yet each is a separate instance
     * with its own key, so each place using one stays a distinct group in the composition.
     */
    internal val `lambda$867354978` = composableLambdaInstance(867354978, false, @Composable fun RowScope.() {
        Text(
            text = "Reintentar",
        )
    }) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1281102634` = composableLambdaInstance(1281102634, false, @Composable fun RowScope.() {
        Text(
            text = "Reintentar",
        )
    }) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Same icon and description as the entry keyed -1974724882, but a separate instance under a
     * different key.
     */
    internal val `lambda$-36113687` = composableLambdaInstance(-36113687, false, @Composable fun() {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Actualizar",
        )
    }) as Function2<Composer, Int, Unit>
    internal val `lambda$-1343833594` = composableLambdaInstance(-1343833594, false, @Composable fun RowScope.() {
        Text(
            text = "Entendido",
        )
    }) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-214214083` = composableLambdaInstance(-214214083, false, @Composable fun RowScope.() {
        Text(
            text = "Reintentar",
        )
    }) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$972038871` = composableLambdaInstance(972038871, false, @Composable fun RowScope.() {
        Text(
            text = "No",
        )
    }) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-44709604` = composableLambdaInstance(-44709604, false, @Composable fun() {
        Text(
            text = "¿Cancelar tu solicitud?",
        )
    }) as Function2<Composer, Int, Unit>
    internal val `lambda$-1554326931` = composableLambdaInstance(-1554326931, false, @Composable fun() {
        Text(
            text = "Motivo (opcional)",
        )
    }) as Function2<Composer, Int, Unit>
}
