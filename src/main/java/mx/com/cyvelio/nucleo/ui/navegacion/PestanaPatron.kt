/*
 * Holds one tab's route, that route's KClass, label text and icon as one value.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.reflect.KClass

internal data class PestanaPatron(
    val ruta: RutaPatron,
    val clase: KClass<out RutaPatron>,
    val texto: String,
    val icono: ImageVector,
)
