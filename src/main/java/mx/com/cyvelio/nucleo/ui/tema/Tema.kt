/*
 * The app's theme: Material 3 with the brand blue and light background from the Android colour
 * resources, the status palette (success, warning, danger, each with a pale background) that the
 * notices and screens read through LocalColoresEstado, and the brand mark, a plain blue circle
 * drawn in code as a placeholder.
 */
package mx.com.cyvelio.nucleo.ui.tema

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.android.R

/** Los colores de estado: el del texto o icono y su fondo claro. */
data class ColoresEstado(
    val exito: Color = Color(0xFF15803D),
    val exitoFondo: Color = Color(0xFFDCFCE7),
    val aviso: Color = Color(0xFFB45309),
    val avisoFondo: Color = Color(0xFFFEF3C7),
    val peligro: Color = Color(0xFFB91C1C),
    val peligroFondo: Color = Color(0xFFFEE2E2),
)

/** La paleta de estado vigente. */
val LocalColoresEstado = staticCompositionLocalOf { ColoresEstado() }

/** El tema de la app. */
@Composable
fun TemaCyvelio(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.azul_marca),
            background = colorResource(R.color.fondo_claro),
        ),
        content = content,
    )
}

/** La marca: un círculo lleno del azul de la marca. */
val logoMarca: ImageVector
    @Composable get() {
        val azul = colorResource(R.color.azul_marca)
        return remember(azul) {
            ImageVector.Builder("logoMarca", 48.dp, 48.dp, 48f, 48f).path(fill = SolidColor(azul)) {
                moveTo(24f, 2f)
                arcToRelative(22f, 22f, 0f, true, true, 0f, 44f)
                arcToRelative(22f, 22f, 0f, true, true, 0f, -44f)
                close()
            }.build()
        }
    }
