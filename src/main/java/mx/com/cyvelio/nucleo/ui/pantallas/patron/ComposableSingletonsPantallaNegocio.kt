/*
 * Holds one shared button label with a RowScope receiver, fitting a button content slot.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val negocioAbrirAjustes: @Composable() (RowScope.() -> Unit) = {
        Text("Abrir Ajustes")
    }
