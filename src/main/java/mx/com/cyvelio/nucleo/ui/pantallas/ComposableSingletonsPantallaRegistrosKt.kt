/*
 * Holds the fixed content of the records screen as composable lambda values: icons with spoken
 * descriptions, button labels, section headings, a footnote, and titles and bodies for two
 * confirmation prompts. Each is built once when the object loads, so every read returns the same
 * instance. Lambdas typed with a RowScope receiver fit slots such as button content. Those with a
 * LazyItemScope receiver are meant for lazy list items, and plain ones suit icon or dialog slots.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by the PantallaRegistros screen.
object `ComposableSingletons$PantallaRegistrosKt` {

    /**
     * The content description is what screen readers announce, because the icon has no visible
     * text.
     */
    internal val `lambda$558151748`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Actualizar") }

    /**
     * AutoMirrored icons flip in right-to-left layouts, so the arrow still points toward the
     * earlier week.
     */
    internal val `lambda$1434551163`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Semana anterior") }

    internal val `lambda$989156466`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Semana siguiente") }

    internal val `lambda$-845740000`: @Composable RowScope.() -> Unit = { Text(text = "Enviar ahora") }

    internal val `lambda$-1486856044`: @Composable LazyItemScope.() -> Unit = { Text(text = "No aceptadas", modifier = Modifier.semantics { heading() }, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium) }

    internal val `lambda$287552951`: @Composable RowScope.() -> Unit = { Text(text = "Reintentar") }

    internal val `lambda$1665768686`: @Composable RowScope.() -> Unit = { Text(text = "Descartar") }

    internal val `lambda$66231317`: @Composable LazyItemScope.() -> Unit = { Text(text = "No se pudieron leer", modifier = Modifier.semantics { heading() }, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium) }

    internal val `lambda$627087844`: @Composable RowScope.() -> Unit = { Text(text = "Quitar") }

    /**
     * The onSurfaceVariant color and bodySmall style make this footnote less prominent than the
     * list entries.
     */
    internal val `lambda$-692077830`: @Composable LazyItemScope.() -> Unit = { Text(text = "La hora oficial la asigna el servidor. Si ves un error en tus registros, avísale a tu empleador para que proponga un ajuste.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }

    internal val `lambda$1918524049`: @Composable RowScope.() -> Unit = { Text(text = "Quitar") }

    internal val `lambda$-49280877`: @Composable RowScope.() -> Unit = { Text(text = "Cancelar") }

    internal val `lambda$374155288`: @Composable () -> Unit = { Text(text = "¿Quitar esta checada del teléfono?") }

    internal val `lambda$1537736473`: @Composable () -> Unit = { Text(text = "El servidor no la aceptó, así que no forma parte de tus registros. Quitarla no se puede deshacer.") }

    internal val `lambda$1601219365`: @Composable RowScope.() -> Unit = { Text(text = "Quitar") }

    internal val `lambda$-123622873`: @Composable RowScope.() -> Unit = { Text(text = "Cancelar") }

    internal val `lambda$-1686285268`: @Composable () -> Unit = { Text(text = "¿Quitar esta checada del teléfono?") }

    internal val `lambda$-401222739`: @Composable () -> Unit = { Text(text = "No se pudo leer y nunca llegó al servidor. Antes de quitarla, avísale a tu empleador. Quitarla no se puede deshacer.") }
}
