package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.ui.graphics.vector.ImageVector
import mx.com.cyvelio.nucleo.ui.plataforma.Permiso

/** Información de un permiso: icono, título y explicación comprensible. */
internal data class Explicacion(
    val permiso: Permiso,
    val titulo: String,
    val texto: String,
    val icono: ImageVector,
)
