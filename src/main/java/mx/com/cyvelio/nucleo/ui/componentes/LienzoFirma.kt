/*
 * Renders a signature box that draws the strokes held in firma and reports touches as points
 * scaled to the box size. Taps and drag starts go to alEmpezar and later drag moves go to
 * alSeguir. Nothing here stores points, so a stroke appears only once the caller adds it to firma.
 * Every draw repaints the dashed guide and then each stroke, mapping 0..1 coordinates back to
 * pixels, so the drawing follows any resize.
 */
package mx.com.cyvelio.nucleo.ui.componentes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.ui.firma.FirmaDibujada
import mx.com.cyvelio.nucleo.ui.firma.PuntoFirma

/**
 * Recuadro para firmar con el dedo. Los trazos viven fuera, en [firma]; los toques y el inicio
 * de un arrastre se emiten por [alEmpezar] y el resto del arrastre por [alSeguir], siempre en
 * coordenadas normalizadas 0..1. Con [habilitado] en falso no se capturan gestos.
 */
@Composable
fun LienzoFirma(
    firma: FirmaDibujada,
    alEmpezar: (PuntoFirma) -> Unit,
    alSeguir: (PuntoFirma) -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
) {
    // One shape drives both clip and border, so the white fill and the outline share the same
    // corners.
    val forma = MaterialTheme.shapes.medium

    // Height follows width at 2.5:1, so a 500 px wide box is 200 px tall; clip comes before
    // background so the fill is rounded too.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(FirmaDibujada.PROPORCION)
            .clip(forma)
            .background(Color.White)
            .border(1.dp, MaterialTheme.colorScheme.outline, forma)
            .semantics {
                contentDescription = "Recuadro para firmar con el dedo"
                // The state description depends only on firma.vacia, like the placeholder below.
                stateDescription = if (firma.vacia) "Sin firma" else "Con firma"
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The hint sits under the Canvas, which is a later Box child and is drawn on top.
        if (firma.vacia) {
            Text(
                text = "Firma aquí con tu dedo",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF64748B),
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(habilitado) {
                    // Keying on habilitado restarts this block when it changes; when false the
                    // block returns at once and no taps are detected.
                    if (!habilitado) return@pointerInput
                    detectTapGestures(
                        onTap = { offset -> alEmpezar(offset.normalizar(size)) },
                    )
                }
                .pointerInput(habilitado) {
                    if (!habilitado) return@pointerInput
                    // Drag gets its own pointerInput because each detector keeps suspending while
                    // it listens. onDrag ignores the delta and sends the absolute position, so on
                    // a 500x200 canvas a touch at (250, 50) becomes (0.5, 0.25).
                    detectDragGestures(
                        onDragStart = { offset -> alEmpezar(offset.normalizar(size)) },
                        onDrag = { cambio, _ ->
                            alSeguir(cambio.position.normalizar(size))
                        },
                    )
                },
        ) {
            // Línea guía punteada bajo el trazo.
            val yLinea = size.height * 0.78f
            // On a 500x200 px canvas the guide runs at y 156 from x 30 to 470, dashed 8 dp on and
            // 6 dp off.
            drawLine(
                color = Color(0xFFCBD5E1),
                start = Offset(size.width * 0.06f, yLinea),
                end = Offset(size.width * 0.94f, yLinea),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(8.dp.toPx(), 6.dp.toPx()),
                ),
            )

            val grosor = 3.dp.toPx()
            firma.trazos.forEach { trazo ->
                if (trazo.isEmpty()) return@forEach
                // A single point has no length to stroke, so it becomes a dot whose radius is half
                // the stroke width.
                if (trazo.size == 1) {
                    drawCircle(
                        color = Color.Black,
                        radius = grosor / 2,
                        center = Offset(trazo[0].x * size.width, trazo[0].y * size.height),
                    )
                    return@forEach
                }
                // Points are scaled by the current canvas size, so strokes keep their place when
                // the box is resized.
                val ruta = Path().apply {
                    moveTo(trazo[0].x * size.width, trazo[0].y * size.height)
                    for (i in 1 until trazo.size) {
                        lineTo(trazo[i].x * size.width, trazo[i].y * size.height)
                    }
                }
                // Round caps and joins smooth the corners between consecutive segments.
                drawPath(
                    path = ruta,
                    color = Color.Black,
                    style = Stroke(width = grosor, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}

/** Convierte píxeles del Canvas a coordenadas normalizadas 0..1; 0 si la dimensión es nula. */
private fun Offset.normalizar(tamano: IntSize): PuntoFirma = PuntoFirma(
    x = if (tamano.width > 0) x / tamano.width else 0f,
    y = if (tamano.height > 0) y / tamano.height else 0f,
)
