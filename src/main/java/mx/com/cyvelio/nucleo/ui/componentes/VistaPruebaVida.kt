/*
 * Draws the liveness-check screen around a camera preview supplied by `PlataformaUi`, in either a
 * card layout or a full-screen layout chosen at the top of `VistaPruebaVida`. Both layouts collect
 * `procesador.estado` and pass each state through `textosVida` to get a title and an optional
 * subtitle. During `EnReto` they show a draining bar, and on `Fallida` they replace the camera
 * with the reason and a retry button. The same processor instance goes to the camera, the progress
 * bar and the retry action, so retrying restarts the flow in place. `GuiaRostro` draws the framing
 * oval over the camera in both layouts.
 */
package mx.com.cyvelio.nucleo.ui.componentes

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.vida.EstadoVida
import mx.com.cyvelio.nucleo.ui.vida.ProcesadorPruebaVida

/**
 * Vista de la prueba de vida.
 *
 * Compone lo común (instrucción de estado, óvalo guía, barra del reto)
 * alrededor de la cámara, que es la única parte específica de plataforma:
 * se incrusta vía [PlataformaUi.CamaraPruebaVida].
 *
 * Superpone sobre la cámara un óvalo que sólo indica dónde colocar la cara
 * dentro del recuadro; esta vista no detecta el rostro.
 *
 * **Modo [pantallaCompleta].** Con `true`, la cámara llena la pantalla y la
 * instrucción se superpone arriba en una franja semitransparente; con `false`,
 * la cámara va en un recuadro redondeado con proporción retrato.
 *
 * La barra del reto está llena al iniciar y se **vacía** hasta el final del
 * tiempo. Al fallar, se muestra el motivo y un botón para reintentar sin salir
 * de la pantalla (se reutiliza el mismo procesador).
 */
@Composable
fun VistaPruebaVida(
    procesador: ProcesadorPruebaVida,
    plataforma: PlataformaUi,
    modifier: Modifier = Modifier,
    pantallaCompleta: Boolean = false,
) {
    // Pantalla completa: la cámara llena el alto y la información se superpone
    // encima. Si no, se mantiene el layout de tarjeta.
    if (pantallaCompleta) {
        // The early return hands the whole screen to the full-screen variant, which collects state
        // on its own, so nothing below runs in that mode.
        PruebaVidaPantallaCompleta(procesador, plataforma, modifier)
        return
    }
    // The `by` delegate reads the flow's current value on each recomposition, and every new state
    // recomposes this function.
    val estado by procesador.estado.collectAsState()
    // Both layouts share this mapping, so a given state always shows the same wording in card and
    // full-screen mode.
    val (titulo, subtitulo) = textosVida(estado, procesador)

    Column(
        modifier =
            modifier
                .anchoLegible()
                .fillMaxSize()
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = titulo,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .semantics {
                        // Marking the title as a heading lets screen-reader users jump straight to
                        // the current instruction.
                        heading()
                        // Se anuncia cada cambio de instrucción.
                        liveRegion = LiveRegionMode.Assertive
                    },
        )
        // The subtitle is null for `Iniciando` and `Fallida`, so only the title shows in those
        // states.
        if (subtitulo != null) {
            Text(
                text = subtitulo,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        }
        // The state is copied into a local val because Kotlin cannot smart-cast a delegated
        // property, and the `is` checks below need the cast to reach `actual.motivo` and pass
        // `actual` to `fraccionReto`.
        val actual = estado
        if (actual is EstadoVida.EnReto) {
            // Lleno al iniciar el reto y se vacía al cumplirse el tiempo.
            LinearProgressIndicator(
                progress = { 1f - procesador.fraccionReto(actual) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // A failure takes the else branch away, so the camera and oval leave composition until a
        // retry moves the state off `Fallida`.
        if (actual is EstadoVida.Fallida) {
            // Se muestra el motivo y un botón para reintentar sin salir.
            Aviso(
                texto = actual.motivo.mensaje,
                tipo = TipoAviso.ADVERTENCIA,
                anunciar = true,
            )
            // The button calls `reintentar` on the same processor, so the user stays on this
            // screen.
            BotonGrande(
                texto = "Intentar de nuevo",
                alPulsar = procesador::reintentar,
            )
        } else {
            // El recuadro de cámara toma el espacio que sobra, con proporción
            // retrato (3:4).
            Box(
                modifier =
                    Modifier
                        .weight(1f, fill = false)
                        .aspectRatio(3f / 4f)
                        .clip(RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The camera is composed first and the oval second, so the oval draws on top. Both
                // fill the 3:4 box and are clipped to its rounded corners. With `weight(1f, fill =
                // false)` the box can use the leftover height but may be smaller.
                plataforma.CamaraPruebaVida(procesador, Modifier.fillMaxSize())
                // The oval turns to the success colour only for `EsperandoFoto` and
                // `GuardandoFoto`. In `Lista` it stays white even though the text already says
                // "¡Bien!".
                GuiaRostro(listo = actual is EstadoVida.EsperandoFoto || actual is EstadoVida.GuardandoFoto)
            }
            // This note sits under the camera in the card layout only. The full-screen layout does
            // not show it.
            Text(
                text = "Tu cara se compara aquí mismo con tu foto de referencia. La foto de la checada queda como evidencia.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Textos del estado de la prueba de vida (título y subtítulo), para la vista
 * de tarjeta y la de pantalla completa. */
private fun textosVida(v: EstadoVida, procesador: ProcesadorPruebaVida): Pair<String, String?> =
    when (v) {
        // The `when` has no else branch, so it must cover every state, and a new `EstadoVida` case
        // needs its own branch here. The `EnReto` subtitle divides `maxRetoMs` by 1000 to state
        // the time limit in seconds.
        EstadoVida.Iniciando -> "Abriendo la cámara…" to null
        is EstadoVida.Buscando -> "Pon tu cara dentro del óvalo" to "Mira de frente a la cámara, con buena luz."
        is EstadoVida.EnReto -> v.reto.instruccion to "Tienes ${procesador.maxRetoMs / 1000} segundos."
        is EstadoVida.EsperandoFoto, is EstadoVida.GuardandoFoto, is EstadoVida.Lista -> "¡Bien! Mira a la cámara" to "Tomando la foto…"
        is EstadoVida.Fallida -> "No se completó la prueba" to null
    }

/**
 * Prueba de vida a pantalla completa: la cámara de borde a borde, con la
 * instrucción superpuesta arriba y, al fallar, el motivo y el reintento centrados.
 */
@Composable
private fun PruebaVidaPantallaCompleta(
    procesador: ProcesadorPruebaVida,
    plataforma: PlataformaUi,
    modifier: Modifier,
) {
    // `.value` reads the collected state during composition, so each change of the flow recomposes
    // this layout just as the delegate does in the card layout.
    val estado = procesador.estado.collectAsState().value
    val (titulo, subtitulo) = textosVida(estado, procesador)

    // The black background fills any area the camera does not cover and sits behind the failure
    // message once the camera is removed.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // `terminal` removes both the camera and the oval on failure, leaving the failure column
        // centred on black.
        val terminal = estado is EstadoVida.Fallida
        // Cámara y contorno sólo mientras la prueba no ha fallado.
        if (!terminal) {
            // La cámara llena toda la pantalla.
            plataforma.CamaraPruebaVida(procesador, Modifier.fillMaxSize())
            // This uses the same readiness rule as the card layout, so the oval colour matches
            // between the two modes.
            GuiaRostro(listo = estado is EstadoVida.EsperandoFoto || estado is EstadoVida.GuardandoFoto)
        }

        // Instrucción y estado superpuestos ARRIBA, sobre una franja semitransparente
        // para legibilidad, dejando libre el centro.
        Column(
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The larger display style and white text are used because this title sits over the
            // live camera image, not over the theme surface.
            Text(
                text = titulo,
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .semantics {
                            heading()
                            // This is an assertive live region, so each state change is read aloud
                            // immediately, interrupting other speech.
                            liveRegion = LiveRegionMode.Assertive // anuncia cada cambio
                        },
            )
            if (subtitulo != null) {
                // The subtitle is white to contrast with the 55% black strip under it.
                Text(
                    text = subtitulo,
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
            }
            // La barra se vacía hasta el final del reto.
            if (estado is EstadoVida.EnReto) {
                // `estado` is a plain local val here, so the `is` check smart-casts it directly.
                // The bar fill is computed the same way as in the card layout.
                LinearProgressIndicator(
                    progress = { 1f - procesador.fraccionReto(estado) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // Al fallar, el motivo y el botón de reintento van centrados.
        if (estado is EstadoVida.Fallida) {
            // This column is only composed on failure. It is centred over the black background
            // while the top strip still shows "No se completó la prueba".
            Column(
                modifier =
                    Modifier
                        .align(Alignment.Center)
                        .anchoLegible()
                        .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Aviso(
                    texto = estado.motivo.mensaje,
                    tipo = TipoAviso.ADVERTENCIA,
                    anunciar = true,
                )
                // Retrying puts the camera back as soon as the processor leaves `Fallida`.
                BotonGrande(
                    texto = "Intentar de nuevo",
                    alPulsar = procesador::reintentar,
                )
            }
        }
    }
}

/**
 * Guía de encuadre: un óvalo que sugiere dónde colocar el rostro dentro del
 * recuadro. Sólo dibuja; no detecta ese rostro. Se tiñe con el color de
 * éxito cuando la prueba espera o guarda la foto.
 */
@Composable
private fun GuiaRostro(listo: Boolean) {
    // `LocalColoresEstado` supplies the themed success colour. Plain white is used otherwise, so
    // the outline shows over a dark camera image.
    val color = if (listo) LocalColoresEstado.current.exito else Color.White
    Canvas(modifier = Modifier.fillMaxSize()) {
        // The oval is sized from the canvas, which fills the camera area. In a 300×400 box it is
        // 198×248 px.
        val anchoOvalo = size.width * 0.66f
        val altoOvalo = size.height * 0.62f
        // The top-left offset centres the oval. For 300×400 it is ((300−198)/2, (400−248)/2) =
        // (51, 76). The 4 dp stroke is converted to pixels so its thickness follows screen
        // density.
        drawOval(
            color = color.copy(alpha = 0.95f),
            topLeft =
                Offset(
                    x = (size.width - anchoOvalo) / 2f,
                    y = (size.height - altoOvalo) / 2f,
                ),
            size = Size(anchoOvalo, altoOvalo),
            style = Stroke(width = 4.dp.toPx()),
        )
    }
}
