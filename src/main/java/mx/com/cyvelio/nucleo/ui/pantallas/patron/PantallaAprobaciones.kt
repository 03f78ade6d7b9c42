/*
 * Provides the fixed icons and labels for a request-approval screen as top-level composable
 * lambdas. Each one is created once, so every caller passes the same instance. Plain lambdas fit
 * slots with no receiver, RowScope ones fit a button's content, and the LazyItemScope one fits a
 * lazy list item.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The contentDescription is the text screen readers announce for this icon.
 */
private val refreshIcon = @Composable {
  Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Actualizar")
}

private val tocanText = @Composable {
  Text(text = "Me tocan")
}

private val todasText = @Composable {
  Text(text = "Todas")
}

private val entendidoButtonText: @Composable RowScope.() -> Unit = {
  Text(text = "Entendido")
}

private val reintentarButtonText: @Composable RowScope.() -> Unit = {
  Text(text = "Reintentar")
}

/**
 * Typography and colour come from the MaterialTheme in effect where the item is composed, so the
 * hint follows theme changes.
 */
private val descripcionItem: @Composable LazyItemScope.() -> Unit = {
  Text(
    text = "Ves las solicitudes de las personas de tu rama del organigrama que te toca autorizar.",
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

private val reintentarButtonText2: @Composable RowScope.() -> Unit = {
  Text(text = "Reintentar")
}

private val refreshIcon2 = @Composable {
  Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Actualizar")
}

private val entendidoButtonText2: @Composable RowScope.() -> Unit = {
  Text(text = "Entendido")
}

private val reintentarButtonText3: @Composable RowScope.() -> Unit = {
  Text(text = "Reintentar")
}

private val cancelarButtonText: @Composable RowScope.() -> Unit = {
  Text(text = "Cancelar")
}

/**
 * The Close icon carries its own accessibility label.
 */
private val closeIcon = @Composable {
  Icon(imageVector = Icons.Filled.Close, contentDescription = "Cerrar")
}
