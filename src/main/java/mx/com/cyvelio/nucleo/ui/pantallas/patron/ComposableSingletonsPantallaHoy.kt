/*
 * Holds reusable Compose content as top-level lambdas, each built once when the file is first
 * loaded: a refresh icon, two button labels, and list items for a suspended-account warning and an
 * empty employee list. Callers pass these values into slots of the matching receiver type.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso

/**
 * Has no receiver, so it fits plain content slots such as an icon button's. The content
 * description is what screen readers announce, because the icon shows no text.
 */
internal val hoyActualizar: @Composable() () -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = "Actualizar")
    }

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed as a
 * button body.
 */
internal val hoyConfigurar: @Composable() (RowScope.() -> Unit) = {
        Text("Configurar")
    }

/**
 * The LazyItemScope receiver lets this be given directly as a lazy list item; it passes
 * ADVERTENCIA as the tipo.
 */
internal val hoyAvisoSuspendida: @Composable() (LazyItemScope.() -> Unit) = {
            Aviso(
                texto = "La cuenta del negocio está suspendida: por ahora solo puedes consultar.",
                tipo = TipoAviso.ADVERTENCIA,
            )
        }

internal val hoyVerAlertas: @Composable() (RowScope.() -> Unit) = {
        Text("Ver alertas")
    }

/**
 * Uses bodyLarge for the empty employee case.
 */
internal val hoySinEmpleados: @Composable() (LazyItemScope.() -> Unit) = {
                Text(
                    text = "Aún no hay empleados activos.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
