/*
 * Sizes and draws the photos on the kiosk check-in screen, and supplies the messages and scrolling
 * wrapper used around them. enDosColumnas decides between a two-column and a one-column layout.
 * anchoFotos turns that choice into the usable width for photos, and ladoFotoPrincipal combines
 * that width, the available height and a caller's cap into one circle side. The two public
 * wrappers fix the cap and height share for the recognized and confirmation views. FotoCircular
 * then draws a photo of that side from JPEG bytes.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.MotivoSinReconocer
import mx.com.cyvelio.nucleo.ui.plataforma.decodificarImagen

// --- Layout de las fotos de la checada ---------------------------------------
//
// En un contenedor horizontal con el lado menor de al menos 600 dp las fotos se
// reparten en dos columnas; en otro caso se usa una sola columna.

/** Separación entre las dos fotos en la fila (dp). */
val ESPACIO_FOTOS = 24.dp

/** Holgura de la etiqueta que cuelga debajo de cada foto (altura del texto). */
val ALTO_ETIQUETA_FOTO = 40.dp

/** Margen exterior del cuerpo de la pantalla de checada (dp). */
val MARGEN_CHECADA = 32.dp

/**
 * Separación entre las dos columnas en tablet horizontal; mayor que
 * [ESPACIO_FOTOS].
 */
val ESPACIO_COLUMNAS = 48.dp

/**
 * Mensaje para cada [MotivoSinReconocer]: devuelve el título (qué pasó) y el
 * remedio (qué hacer).
 */
private fun sinReconocer(m: MotivoSinReconocer): Pair<String, String> =
    when (m) {
        // The when has no else branch, so every MotivoSinReconocer value must have a title and
        // remedy pair here, or the code will not compile.
        MotivoSinReconocer.SIN_COMPARADOR ->
            "Esta tablet no puede reconocer caras" to
                "No se pudo cargar el reconocimiento de caras en esta tablet. Pide a tu patrón que registre tu checada en el panel."
        MotivoSinReconocer.SIN_PREPARAR ->
            "Falta preparar la tablet" to
                "La tablet necesita internet una vez para descargar las fotos de referencia. Conéctala y vuelve a intentar; mientras, pide a tu patrón que registre tu checada."
        MotivoSinReconocer.SIN_PERSONAS ->
            "Nadie puede checar aquí todavía" to
                "Ningún empleado de esta sucursal tiene foto de referencia y consentimiento para comparar su cara. Tu patrón los registra en tu ficha del panel."
    }

/**
 * Stacks the given content in a column that scrolls vertically, with 24 dp of padding and 16 dp
 * between children; it starts from a plain Modifier passed through anchoLegible.
 */
@Composable
private fun Contenido(contenido: @Composable () -> Unit) {
    Column(
        modifier =
            anchoLegible(Modifier)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        contenido()
    }
}

/**
 * `true` si el contenedor está en horizontal y es de tablet: ancho estrictamente
 * mayor que el alto y el menor lado ≥ 600 dp.
 */
fun enDosColumnas(
    ancho: Dp,
    alto: Dp,
): Boolean = ancho > alto && minOf(ancho, alto) >= 600.dp

/**
 * Ancho útil de la zona de fotos (el ancho completo en una columna; la mitad del
 * área útil en dos columnas, menos el espacio entre ellas).
 */
fun anchoFotos(
    ancho: Dp,
    alto: Dp,
): Dp =
    if (enDosColumnas(ancho, alto)) {
        ((ancho - MARGEN_CHECADA * 2) - ESPACIO_COLUMNAS) / 2
    } else {
        // In one column, the whole width minus both 32 dp margins is used; for example, a width of
        // 400 leaves 336 dp.
        ancho - MARGEN_CHECADA * 2
    }

/**
 * Lado de las fotos circulares: el menor entre el tope del llamador ([maximo]),
 * la altura disponible (en dos columnas, el alto menos el margen y la etiqueta;
 * en una, [proporcionAlto] del alto) y el ancho de la columna menos
 * [ESPACIO_FOTOS] entre 1.4; nunca menos de 96 dp.
 */
fun ladoFotoPrincipal(
    ancho: Dp,
    alto: Dp,
    maximo: Dp,
    proporcionAlto: Float,
): Dp {
    // Two columns place the photo beside the text, so nearly the full height is available; one
    // column stacks them, so only a share of the height is given.
    val altoDisponible =
        if (enDosColumnas(ancho, alto)) {
            ((alto - MARGEN_CHECADA * 2) - ALTO_ETIQUETA_FOTO)
        } else {
            alto * proporcionAlto
        }
    // The 24 dp gap is removed before dividing by 1.4. For example, 1280×800 gives two columns of
    // (1280−64−48)/2 = 584 dp, so (584−24)/1.4 = 400 dp.
    val anchoPorFoto = (anchoFotos(ancho, alto) - ESPACIO_FOTOS) / 1.4f
    // Continuing the 1280×800 recognized case: min(460, 400, 800−64−40 = 696) = 400 dp. The 96 dp
    // floor applies last, so it can exceed all three limits. For example, 200×300 has a width
    // limit of 80 dp and still yields 96 dp.
    return minOf(maximo, anchoPorFoto, altoDisponible).coerceAtLeast(96.dp)
}

/** Lado de las fotos de la ficha de reconocido. */
fun ladoFotoReconocido(
    ancho: Dp,
    alto: Dp,
): Dp = ladoFotoPrincipal(ancho, alto, maximo = minOf(ancho * 0.55f, 460.dp), proporcionAlto = 0.4f)

/** Lado de las fotos de la confirmación. */
fun ladoFotoConfirmacion(
    ancho: Dp,
    alto: Dp,
): Dp = ladoFotoPrincipal(ancho, alto, maximo = minOf(ancho * 0.7f, 680.dp), proporcionAlto = 0.42f)

/**
 * Foto circular de [jpeg] sobre un fondo blanco translúcido, con un aro del color
 * [borde]. Sin foto muestra el ícono `Face`.
 */
@Composable
private fun FotoCircular(
    jpeg: ByteArray?,
    lado: Dp,
    borde: Color = Color.White,
) {
    // ByteArray equality is by identity, so decoding runs again only when a different array
    // instance arrives, not on every recomposition.
    val bitmap = remember(jpeg) { jpeg?.let { decodificarImagen(it) } }
    // Grosor del aro: 1.5 % del lado, como mínimo 3 dp y como máximo 6 dp.
    val grosorAro = (lado * 0.015f).coerceIn(3.dp, 6.dp)
    // Clipping comes before the background so the translucent fill is circular. The border is
    // drawn on top of both with the same shape.
    Box(
        modifier =
            Modifier
                .size(lado)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.25f))
                .border(grosorAro, borde, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is shown both when no bytes were given and when decoding produced no bitmap.
        if (bitmap != null) {
            // Crop fills the whole square and lets the circular clip cut the edges, so non-square
            // photos are not letterboxed.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                Icons.Filled.Face,
                contentDescription = null,
                // El ícono ocupa la mitad del lado y toma el color del aro.
                modifier = Modifier.size(lado / 2f),
                tint = borde,
            )
        }
    }
}
