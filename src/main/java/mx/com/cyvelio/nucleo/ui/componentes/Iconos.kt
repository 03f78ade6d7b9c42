/*
 * The small icon catalogue the screens use, on top of Material's icons: named vectors such as
 * actualizar, and icons looked up by their Material key through De.Nucleo, drawn by Icono.
 */
package mx.com.cyvelio.nucleo.ui.componentes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/** Los iconos de la app. */
object Iconos {
    val actualizar: ImageVector get() = Icons.Filled.Refresh

    /** De dónde sale un icono. */
    sealed interface De {
        /** Un icono de Material por su clave: "arrow_back", "chevron_left" o "chevron_right". */
        data class Nucleo(val nombre: String) : De
    }
}

/** Dibuja [icono]; [descripcion] es lo que anuncia el lector de pantalla (null si otro texto ya lo dice). */
@Composable
fun Icono(icono: Iconos.De, descripcion: String? = null, modifier: Modifier = Modifier) {
    val vector = when (icono) {
        is Iconos.De.Nucleo -> when (icono.nombre) {
            "arrow_back" -> Icons.AutoMirrored.Filled.ArrowBack
            "chevron_left" -> Icons.AutoMirrored.Filled.KeyboardArrowLeft
            "chevron_right" -> Icons.AutoMirrored.Filled.KeyboardArrowRight
            else -> error("Icono desconocido: ${icono.nombre}")
        }
    }
    Icon(vector, contentDescription = descripcion, modifier = modifier)
}
