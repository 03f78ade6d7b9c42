/*
 * Holds fixed pieces of the team screens' UI, each stored as a composable lambda in a single
 * object so the same instance is reused wherever it is passed. None of them reads parameters or
 * outside state, so each call draws the same icon or Spanish text, and only theme typography can
 * vary. The receiver type shows which slot each one fits: plain lambdas for icon or label slots,
 * RowScope ones for Row-based content, and LazyItemScope ones for lazy-list items.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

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

import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.Subtitulo
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso

// Composable lambdas without captured state, shared by the team screens.
internal object ComposableSingletonsPantallaEquipo {
  /**
   * Draws the same icon and description as lambda_6, but the two are separate fields, so
   * reassigning one leaves the other unchanged.
   */
  internal var lambda_1: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.Refresh,
      contentDescription = "Actualizar"
    )
  }

  internal var lambda_2: @Composable () -> Unit = @Composable {
    Text(text = "Incluir bajas")
  }

  /**
   * The RowScope receiver lets this lambda fill Row-based content slots, and lambda_10 repeats the
   * same text.
   */
  internal var lambda_3: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Reintentar")
  }

  internal var lambda_4: @Composable LazyItemScope.() -> Unit = @Composable {
    // Passes TipoAviso.INFO to Aviso for accounts with no linked employee record.
    Aviso(
      texto = "Tu cuenta no está ligada a una ficha de empleado, así que no tienes equipo a tu cargo. El dueño la liga desde el panel web.",
      tipo = TipoAviso.INFO,
    )
  }

  /**
   * The text style comes from MaterialTheme, so it follows the typography of the enclosing theme.
   */
  internal var lambda_5: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
      text = "Aún no hay empleados en el organigrama.",
      style = MaterialTheme.typography.bodyLarge
    )
  }

  internal var lambda_6: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.Refresh,
      contentDescription = "Actualizar"
    )
  }

  /**
   * AutoMirrored icons flip in right-to-left layouts, so this arrow and the one in lambda_8 keep
   * their directional meaning.
   */
  internal var lambda_7: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
      contentDescription = "Semana anterior"
    )
  }

  internal var lambda_8: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
      contentDescription = "Semana siguiente"
    )
  }

  internal var lambda_9: @Composable () -> Unit = @Composable {
    Text(text = "Incluir por autorizar")
  }

  internal var lambda_10: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Reintentar")
  }

  /**
   * Used as a list item; lambda_13 provides the other section heading.
   */
  internal var lambda_11: @Composable LazyItemScope.() -> Unit = @Composable {
    Subtitulo(texto = "Quién falta")
  }

  internal var lambda_12: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
      text = "Nadie del equipo falta esta semana.",
      style = MaterialTheme.typography.bodyLarge
    )
  }

  internal var lambda_13: @Composable LazyItemScope.() -> Unit = @Composable {
    Subtitulo(texto = "Día por día")
  }
}
