package mx.com.cyvelio.nucleo.ui.navegacion

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Una opción de navegación: ícono + texto, la marca de "seleccionada" y la acción a lanzar al
 * elegirla.
 *
 * - [insignia]: etiqueta opcional del ítem.
 * - [descripcionInsignia]: descripción opcional de la insignia.
 */
data class OpcionNavegacion(
    val texto: String,
    val icono: ImageVector,
    val seleccionada: Boolean,
    val alPulsar: () -> Unit,
    val insignia: String? = null,
    val descripcionInsignia: String? = null,
)
