/*
 * Builds two icon lambdas, one close and one back, for navigation bars; each lambda is created
 * once as a field and reused wherever an icon slot takes it.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNavegacionKt {
    @JvmField
    val iconCerrar: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Cerrar",
        )
    }

    @JvmField
    val iconRegresar: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Regresar",
        )
    }
}
