/*
 * Holds the fixed button labels for the document camera as RowScope composable lambdas, created
 * once and reused so callers pass the same instances as button content.
 */
package mx.com.cyvelio.android.camara

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Contenidos de los botones de la cámara de documentos. */
object ComposableSingletons_CamaraDocumentoKt {
    /**
     * The capture label uses titleMedium, while the other two use the default text style.
     */
    internal val tomarFoto: @Composable RowScope.() -> Unit = {
        Text("Tomar foto", style = MaterialTheme.typography.titleMedium)
    }

    internal val tomarOtra: @Composable RowScope.() -> Unit = {
        Text("Tomar otra")
    }

    internal val usarEstaFoto: @Composable RowScope.() -> Unit = {
        Text("Usar esta foto")
    }
}
