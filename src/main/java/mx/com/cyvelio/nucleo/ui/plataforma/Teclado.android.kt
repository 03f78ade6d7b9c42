/*
 * Sets the soft-keyboard mode to resize on the window of the dialog hosting the current
 * composition, so dialog content shrinks above the keyboard.
 */
package mx.com.cyvelio.nucleo.ui.plataforma

import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

/**
 * En Android el diálogo vive en su propia ventana, así que el modo del teclado hay que
 * ponerlo (`SOFT_INPUT_ADJUST_RESIZE`) en la ventana de ese diálogo.
 *
 * Se busca la ventana por la composición y no por `Activity.getWindow()`, que
 * devolvería la ventana principal y no la del diálogo.
 */
@Composable
fun DialogoSobreTeclado() {
  val view = LocalView.current
  // Null when the view's parent is not a dialog window provider, for example outside a dialog;
  // then nothing is changed.
  val ventana = (view.parent as? DialogWindowProvider)?.window

  // Applies the mode after each successful composition rather than during it.
  SideEffect {
    @Suppress("DEPRECATION") // ajusta el layout achicando el área útil, no desplazando
    ventana?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
  }
}
