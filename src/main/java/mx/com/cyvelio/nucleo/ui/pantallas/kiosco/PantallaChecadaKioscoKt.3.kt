/*
 * Provides a private composable, usable only within this file, that draws a centered status header
 * from a caller-supplied icon, tint and message. All three values come from the caller, and screen
 * readers get a single merged announcement whenever the shown content changes.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Header with a large tinted icon above a bold, centered heading.
// The whole block is merged and announced politely as a live region.
@Composable
private fun Encabezado(
    vector: ImageVector,
    color: Color,
    texto: String,
) {
    // Merging descendants makes the icon and text one accessibility node, so the polite live
    // region reads the message once rather than as separate pieces.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null description keeps the decorative icon silent, so only the heading text is spoken.
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(96.dp),
            tint = color,
        )
        // Marking the text as a heading lets screen-reader heading navigation land on this
        // message.
        Text(
            texto,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
    }
}
