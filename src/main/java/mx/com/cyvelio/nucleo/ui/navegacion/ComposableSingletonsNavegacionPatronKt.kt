/*
 * Supplies back and account icon lambdas, each built once as a field and reused wherever an icon
 * slot is passed.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNavegacionPatronKt {
    /**
     * The auto-mirrored arrow flips to point right in right-to-left layouts.
     */
    @JvmField
    val iconVolver: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
        )
    }

    /**
     * Screen readers announce only the content description for this icon.
     */
    @JvmField
    val iconMiCuenta: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.AccountCircle,
            contentDescription = "Mi cuenta",
        )
    }
}
