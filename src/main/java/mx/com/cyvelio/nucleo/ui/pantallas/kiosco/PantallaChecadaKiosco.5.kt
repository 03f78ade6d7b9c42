/*
 * Fills the screen with a feedback color and shows a title, an optional name and photos, and a
 * footer in one or two columns. The layout depends on the available size and on whether there is
 * anything to show beside the text. An optional countdown animates a shared fraction from 1 to 0
 * over 8 seconds. That same Animatable goes to the footer with the button label and the finish
 * callback, so the footer reads the countdown's progress. Size checks are made once inside the
 * constraints box and reused for the title, the name and the footer.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.comparisons.minOf

/**
 * Pantalla grande de retroalimentación a color: fotos, título, nombre y pie
 * sobre un fondo que ocupa toda la pantalla.
 */
@Composable
private fun PantallaColor(
    color: Color,
    titulo: String,
    nombre: String?,
    foto: ByteArray?,
    cuando: Pair<String, String>,
    mensaje: String,
    boton: String,
    alTerminar: () -> Unit,
    pie: String? = null,
    cuentaRegresiva: Boolean = false,
    // Foto de referencia registrada: se muestra junto a la del acceso.
    registrada: ByteArray? = null,
) {
    // Fracción restante de la cuenta regresiva (de 1 a 0).
    val restante = remember { Animatable(1f) }
    // Con `cuentaRegresiva` el conteo corre una sola vez y dura 8 s.
    if (cuentaRegresiva) {
        // Keyed on Unit, the animation starts once on entering composition; recompositions do not
        // restart it, and leaving composition cancels it mid-way.
        LaunchedEffect(Unit) {
            // Linear easing makes the fraction fall evenly, so it is 0.5 after 4 s.
            restante.animateTo(
                0f,
                animationSpec = tween(
                    durationMillis = 8_000,
                    easing = LinearEasing,
                ),
            )
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(color)) {
        // The smaller side decides: a 1280x500 dp screen is not large, while a 700x900 dp screen
        // is.
        val grande = minOf(maxWidth, maxHeight) >= 600.dp
        // A name alone also counts, so the photo slot is filled even when there are no image
        // bytes.
        val hayFotos = foto != null || registrada != null || nombre != null
        // Dos columnas solo si hay fotos o nombre y el espacio lo permite.
        val dosCols = hayFotos && enDosColumnas(maxWidth, maxHeight)
        // Computed in every layout, but only used when FotosPersona is composed.
        val ladoFoto = ladoFotoConfirmacion(maxWidth, maxHeight)
        val escalas = MaterialTheme.typography
        ConFotos(
            dosColumnas = dosCols,
            foto = {
                if (hayFotos) {
                    FotosPersona(
                        foto = foto,
                        registrada = registrada,
                        lado = ladoFoto,
                        colorMarco = Color.White,
                        colorEtiqueta = Color.White,
                    )
                }
            },
            espacio = 24.dp,
            texto = {
                // El título es la primera lectura; el nombre va debajo.
                val tamTitulo = when {
                    // Two columns keep the default displayLarge; only a single column on a large
                    // screen enlarges it to 72 sp.
                    dosCols -> escalas.displayLarge
                    grande -> escalas.displayLarge.copy(fontSize = 72.sp, lineHeight = 80.sp)
                    else -> escalas.displayMedium
                }
                Text(
                    // Región viva: el lector anuncia el estado de registro
                    // al cambiar el título.
                    titulo,
                    modifier = Modifier.semantics {
                        // heading() lets screen readers jump to the title, and Assertive
                        // interrupts current speech so the result is announced at once.
                        heading()
                        liveRegion = LiveRegionMode.Assertive
                    },
                    style = tamTitulo,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
                if (nombre != null) {
                    // The name's size follows screen size only, not the column layout.
                    Text(
                        nombre,
                        style = if (grande) escalas.displaySmall else escalas.headlineMedium,
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                }
            },
            pie = {
                PiePantallaColor(cuando, mensaje, pie, grande, escalas, boton, alTerminar, color, cuentaRegresiva, restante, this)
            },
        )
    }
}
