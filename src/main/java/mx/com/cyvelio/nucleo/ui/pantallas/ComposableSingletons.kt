/*
 * Holds composable lambdas that each draw one fixed Spanish label, kept as object vals so each is
 * built once and the same instance is reused across recompositions. The RowScope ones fit
 * row-based slots such as Material 3 button content.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
  /**
   * Draws nothing; fills a slot that needs content but should show none.
   */
  internal val lambda101076382: @Composable () -> Unit = { }

  /**
   * Takes no receiver, unlike the others, so it fits slots that are not row-based.
   */
  internal val lambda535040026: @Composable () -> Unit = @Composable {
      Text(text = "¿Qué vas a registrar?")
  }

  internal val lambda1732934015: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Cancelar")
  }

  internal val lambda_1859187858: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Revisar y firmar")
  }

  internal val lambda_417527415: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Revisar")
  }

  internal val lambda_122767075: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Ver")
  }

  internal val lambda515351844: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Reintentar")
  }

  internal val lambda_1808988156: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Ajustes")
  }

  /**
   * Separate instance from the other two Reintentar lambdas, though it draws the same text.
   */
  internal val lambda_503439228: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Reintentar")
  }

  internal val lambda_1540702939: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Reintentar")
  }

  internal val lambda_1844751461: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Permitir")
  }

  internal val lambda1852988771: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Actualizar ubicación")
  }
}
