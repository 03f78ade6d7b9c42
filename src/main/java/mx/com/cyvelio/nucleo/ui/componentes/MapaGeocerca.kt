/*
 * Draws a static map of a geofence. It picks a zoom level that fits the fence, works out which
 * 256-unit tiles cover the box around the centre, downloads them in parallel through a shared
 * in-memory cache, and paints them on a Canvas with the fence circle, an optional dashed accuracy
 * circle and a centre dot on top. Latitude and longitude are projected to Web Mercator world
 * units, which are treated as dp and multiplied by the screen density to get pixels. Taps run the
 * same projection backwards to report a coordinate.
 */
package mx.com.cyvelio.nucleo.ui.componentes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import mx.com.cyvelio.nucleo.ui.plataforma.decodificarImagen

/**
 * Side of one square tile in world units; at zoom z the whole world is TESELA × 2^z units wide,
 * e.g. 2048 at zoom 3.
 */
private const val TESELA = 256

/**
 * ZOOM_MINIMO and ZOOM_MAXIMO bound the search in zoomPara, which tries ZOOM_MAXIMO first.
 */
private const val ZOOM_MINIMO = 3

private const val ZOOM_MAXIMO = 19

/**
 * Base of the z/x/y.png path that cargarTesela builds, unless the setting cyvelio.teselas points it
 * at another tile server (as cyvelio.api does for the API).
 */
private const val URL_TESELAS = "https://tile.openstreetmap.org"

/**
 * Cliente propio de Ktor para descargar teselas con un `User-Agent`
 * identificado.
 */
private val clienteTeselas: HttpClient by lazy {
    // Built once, on first use, through lazy.
    HttpClient {
        // Un error HTTP no debe lanzar: el estado se revisa al descargar.
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
            requestTimeoutMillis = 15_000
        }
        // Identificación de la app en las peticiones de teselas.
        install(UserAgent) {
            agent = "Geocerca-app (+https://geocerca.example)"
        }
    }
}

/** Caché en memoria de teselas ya decodificadas, compartida entre mapas. */
private val cacheTeselas = mutableMapOf<String, ImageBitmap>()

/**
 * Descarga y decodifica una tesela, con caché compartida en memoria.
 * Devuelve `null` si la red falla o el contenido no es una imagen decodable
 * (el llamador deja el hueco en blanco).
 */
private suspend fun cargarTesela(t: Tesela): ImageBitmap? {
    // A cache hit returns at once, with no network request.
    cacheTeselas[t.clave]?.let { return it }
    // Number of tile columns at zoom z.
    val n = 1 shl t.z
    // Wraps any column, negative ones included, into 0..n-1; with n = 4, x = -1 gives (-1 % 4 + 4)
    // % 4 = 3, and x = 5 gives 1.
    val xWrap = ((t.x % n) + n) % n
    val bytes = try {
        val peticion = HttpRequestBuilder()
        peticion.url("${System.getProperty("cyvelio.teselas", URL_TESELAS)}/${t.z}/$xWrap/${t.y}.png")
        peticion.method = HttpMethod.Get
        // Because expectSuccess is false, non-2xx statuses come back as responses, so the next
        // line maps them to null.
        val respuesta = HttpStatement(peticion, clienteTeselas).execute()
        if (!respuesta.status.isSuccess()) return null
        respuesta.readRawBytes()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Eleva [CancellationException] y traga el resto (red cortada,
        // timeout): un hueco blanco en el mapa es preferible a crashear la
        // pantalla.
        return null
    }
    // Only successful decodes are cached, so a tile that failed is requested again the next time
    // it is needed.
    return try {
        decodificarImagen(bytes)?.also { cacheTeselas[t.clave] = it }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}

/** Coordenadas de mundo (pixeles de TESELA px a la escala del zoom) proyección Web Mercator. */
private fun xMundo(lng: Double, z: Int): Double =
    (lng + 180.0) / 360.0 * TESELA * 2.0.pow(z)

/**
 * Y grows southward; at zoom 0 the equator gives (1 - ln(1)/π) / 2 × 256 = 128, the middle of the
 * world.
 */
private fun yMundo(lat: Double, z: Int): Double {
    val rad = lat * PI / 180.0
    return (
        1.0 -
            kotlin.math.ln(kotlin.math.tan(rad) + 1.0 / kotlin.math.cos(rad)) / PI
        ) / 2.0 *
        TESELA * 2.0.pow(z)
}

/**
 * Inverse of xMundo; x = 128 at zoom 0 gives 0.5 × 360 - 180 = 0.
 */
private fun lngDe(x: Double, z: Int): Double = x / (TESELA * 2.0.pow(z)) * 360.0 - 180.0

/**
 * Inverse of yMundo, used to turn a tapped point back into a latitude.
 */
private fun latDe(y: Double, z: Int): Double =
    kotlin.math.atan(kotlin.math.sinh(PI * (1 - 2.0 * y / (TESELA * 2.0.pow(z))))).let { it * 180.0 / PI }

/** Metros por pixel de mundo a la latitud y zoom dados. */
private fun metrosPorPixel(lat: Double, z: Int): Double =
    156543.03392 * kotlin.math.cos(lat * PI / 180.0) / 2.0.pow(z)

/**
 * Zoom más cercano que encuadra el diámetro de la geocerca con holgura
 * (~130%) dentro del menor lado disponible.
 */
private fun zoomPara(lat: Double, radioM: Double, ladoPixeles: Float): Int {
    // 2.6 × radius is 1.3 × the diameter; a 100 m radius asks for 260 m across.
    val deseado = 2.6 * radioM
    // Going from the closest zoom outward, the first zoom whose span fits is the largest one that
    // fits; if none fits, ZOOM_MINIMO is returned.
    for (z in ZOOM_MAXIMO downTo ZOOM_MINIMO) {
        if (deseado / metrosPorPixel(lat, z) <= ladoPixeles) return z
    }
    return ZOOM_MINIMO
}

/**
 * Mapa estático mostrando la geocerca: teselas de OpenStreetMap dibujadas
 * sobre un Canvas.
 *
 * @param alTocar si no es null, tocar el mapa invoca este callback con la
 *   coordenada tocada.
 */
@Composable
public fun MapaGeocerca(
    lat: Double,
    lng: Double,
    radioM: Int,
    precisionM: Double?,
    alTocar: ((lat: Double, lng: Double) -> Unit)?,
    modifier: Modifier = Modifier
) {
    // Colour and density are read during composition so the Canvas lambda can use the captured
    // values.
    val primario = MaterialTheme.colorScheme.primary
    val escala = LocalDensity.current.density
    // Spoken by accessibility services, and mentions the accuracy and the tap action only when
    // they apply.
    val descripcion = buildString {
        append("Mapa de la sucursal con una geocerca de $radioM metros de radio")
        if (precisionM != null) {
            append(" y un margen de error de la ubicación de ${precisionM.toInt()} metros")
        }
        if (alTocar != null) append(". Toca el mapa para mover el punto")
    }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(260.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .semantics { contentDescription = descripcion }
    ) {
        // Constraints are in pixels.
        val anchoPx = constraints.maxWidth.toFloat()
        val altoPx = constraints.maxHeight.toFloat()
        // Sized to the larger of fence radius and accuracy so both circles fit; the side is
        // divided by density because world units are drawn as dp.
        val z = zoomPara(
            lat,
            radioM = maxOf(radioM.toDouble(), precisionM ?: 0.0),
            ladoPixeles = min(anchoPx, altoPx) / escala
        )
        // All drawing and tap math is relative to this centre in world units.
        val centroMundoX = xMundo(lng, z)
        val centroMundoY = yMundo(lat, z)

        // Rango de teselas visibles alrededor del centro.
        val teselas = remember(z, centroMundoX, centroMundoY, anchoPx, altoPx) {
            val mediaCajaAncho = anchoPx / 2f / escala
            val mediaCajaAlto = altoPx / 2f / escala
            val xMinimo = floor((centroMundoX - mediaCajaAncho) / TESELA).toInt()
            val xMaximo = floor((centroMundoX + mediaCajaAncho) / TESELA).toInt()
            val yMinimo = maxOf(0, floor((centroMundoY - mediaCajaAlto) / TESELA).toInt())
            val yMaximo = minOf((1 shl z) - 1, floor((centroMundoY + mediaCajaAlto) / TESELA).toInt())
            buildList {
                for (y in yMinimo..yMaximo) {
                    for (x in xMinimo..xMaximo) add(Tesela(z, x, y))
                }
            }
        }

        // A snapshot map, so each tile that arrives triggers a redraw; it is never cleared, but
        // only tiles in the current list are drawn.
        val imagenes = remember { mutableStateMapOf<String, ImageBitmap>() }
        val fallidas = remember { mutableIntStateOf(0) }
        // Restarts when the tile list changes, cancelling the previous downloads; coroutineScope
        // waits for every launched tile before the effect ends.
        LaunchedEffect(teselas) {
            fallidas.intValue = 0
            coroutineScope {
                teselas.filter { it.clave !in imagenes }.forEach { t ->
                    launch {
                        // A decoded tile is stored; null counts as a failure.
                        cargarTesela(t)?.let { imagenes[t.clave] = it } ?: fallidas.intValue++
                    }
                }
            }
        }

        // pointerInput is not keyed on alTocar, so this keeps the running gesture calling the
        // latest callback.
        val tocar by rememberUpdatedState(alTocar)
        val gestoToque = Modifier
            .fillMaxSize()
            .pointerInput(z, centroMundoX, centroMundoY, escala, anchoPx, altoPx) {
                detectTapGestures { off ->
                    val mundoXToque = centroMundoX + (off.x - anchoPx / 2f) / escala
                    val mundoYToque = centroMundoY + (off.y - altoPx / 2f) / escala
                    tocar?.invoke(latDe(mundoYToque, z), lngDe(mundoXToque, z))
                }
            }
        Canvas(modifier = gestoToque) {
            // One extra pixel covers gaps left by truncating tile positions with toInt.
            val lado = (TESELA * escala).toInt() + 1
            teselas.forEach { t ->
                val bmp = imagenes[t.clave] ?: return@forEach
                // World to screen: (tile origin - centre) × density + half the box.
                val xPx = (t.x * TESELA - centroMundoX) * escala + anchoPx / 2f
                val yPx = (t.y * TESELA - centroMundoY) * escala + altoPx / 2f
                drawImage(
                    image = bmp,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(bmp.width, bmp.height),
                    dstOffset = IntOffset(xPx.toInt(), yPx.toInt()),
                    dstSize = IntSize(lado, lado)
                )
            }
            // Geocerca y punto centrados.
            val centro = Offset(anchoPx / 2f, altoPx / 2f)
            // Density divided by metres per world unit gives pixels per metre.
            val pxPorMetro = (escala / metrosPorPixel(lat, z)).toFloat()
            val radioPx = radioM * pxPorMetro
            drawCircle(primario.copy(alpha = 0.18f), radioPx, centro)
            drawCircle(primario, radioPx, centro, style = Stroke(width = 4f))
            // Círculo punteado con el margen de error de la ubicación, si se
            // conoce y es positivo.
            precisionM?.takeIf { it > 0 }?.let { precision ->
                val radioPrecisionPx = (precision * pxPorMetro).toFloat()
                drawCircle(
                    color = primario.copy(alpha = 0.8f),
                    radius = radioPrecisionPx,
                    center = centro,
                    style = Stroke(
                        width = 3f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f))
                    )
                )
            }
            // A white circle of 14 under a primary one of 10 leaves a 4 px white ring around the
            // dot.
            drawCircle(Color.White, radius = 14f, center = centro)
            drawCircle(primario, radius = 10f, center = centro)
        }

        // Shown only when nothing loaded and at least one tile failed; a partly loaded map shows
        // no message.
        if (imagenes.isEmpty() && fallidas.intValue > 0) {
            Text(
                text = "No se pudo cargar el mapa. Revisa tu conexión.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.TopCenter).padding(8.dp)
            )
        }
        // Crédito de la fuente de las teselas.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .background(Color.White.copy(alpha = 0.8f))
                .padding(horizontal = 6.dp, vertical = 2.dp)
        ) {
            // Attribution for the tile source, kept in the bottom-end corner over a translucent
            // white backing.
            Text(
                text = "© OpenStreetMap",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF334155)
            )
        }
    }
}
