/*
 * Holds fixed composable lambdas that each draw one text label and take no parameters. Being vals
 * on an object, each is created once, and the same instance is reused wherever it is passed.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$PantallaCuentaKt` {
  /**
   * RowScope-receiver lambdas fit slots that supply a RowScope, such as Material3 button content.
   * The plain () -> Unit ones fit slots without a receiver.
   */
  val `lambda$-81041764`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Cerrar sesión")
  }

  val `lambda$-1236339339`: @Composable() (() -> Unit) = @Composable {
    Text(text = "¿Cerrar sesión de patrón?")
  }

  val `lambda$-935581222`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Cancelar")
  }

  val `lambda$-831879234`: @Composable() (() -> Unit) = @Composable {
    Text(text = "¿Eliminar tu cuenta?")
  }

  /**
   * Same text as the lambda above, but a separate instance.
   */
  val `lambda$-1099722397`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Cancelar")
  }

  val `lambda$2026019118`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Reintentar")
  }

  val `lambda$75120391`: @Composable() (() -> Unit) = @Composable {
    Text(text = "Hay checadas sin enviar")
  }

  /**
   * Duplicates the earlier "Reintentar" label as its own instance.
   */
  val `lambda$-183292146`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Reintentar")
  }

  val `lambda$-231795035`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Ir a la página")
  }

  val `lambda$1056128620`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Seguir de todos modos")
  }
}
