/*
 * Tab description that pairs an employee route and its class with label text and an icon.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.reflect.KClass

internal data class Pestana(val ruta: RutaEmpleado, val clase: KClass<out RutaEmpleado>, val texto: String, val icono: ImageVector)
