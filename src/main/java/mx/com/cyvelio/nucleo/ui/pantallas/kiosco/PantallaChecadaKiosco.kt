/*
 * Draws the kiosk check-in flow by watching the model's current step and its two photo flows, and
 * showing one full screen for each step. The composable holds no state of its own. It only reads
 * `paso`, `fotoVista` and `fotoRegistrada`, and it sends button presses back to `modelo.terminar`
 * or `modelo.reintentar`, so every change of screen comes from the model. During the liveness
 * step, instructions sit over the live camera view. The identifying and sending steps show a
 * spinner. Every failure ends on a red screen with a single Terminar button.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.VistaPruebaVida
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloChecadaKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.PasoKiosco
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.TextosKiosco
import mx.com.cyvelio.nucleo.ui.textos.TextosRostro

@Composable
fun PantallaChecadaKiosco(
    modelo: ModeloChecadaKiosco,
    plataforma: PlataformaUi,
    zona: TimeZone,
) {
    // Each `collectAsState` subscribes to a model flow, so any new value recomposes this function
    // and can pick a different branch or refresh the photos shown.
    val paso by modelo.paso.collectAsState()
    val vista by modelo.fotoVista.collectAsState()
    val registrada by modelo.fotoRegistrada.collectAsState()
    // The 24-hour preference is read from the platform on each composition and handed only to the
    // screens that print a check-in time.
    val formato24h = plataforma.formato24h()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Binding the step to `p` lets the branches for data-carrying steps read their fields,
        // such as `p.intento` or `p.mensaje`, without casting.
        when (val p = paso) {
            PasoKiosco.PruebaVida -> {
                // Cámara frontal viva debajo; encima, una banda inferior con la instrucción
                // sobre fondo semitransparente.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The camera view is declared first, so it is drawn underneath, and the column
                    // declared after it is painted on top.
                    VistaPruebaVida(
                        procesador = modelo.procesadorVida,
                        ui = plataforma,
                        robustoMovimiento = true,
                    )
                    // Aligning the column to `BottomCenter` inside the `TopStart` box keeps the
                    // instruction band at the bottom edge, whatever the camera view's size.
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.55f))
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The title comes from `modelo.tipo` through `TextosKiosco.boton`, so it
                        // changes with the kind of check-in. The heading semantics let screen
                        // readers announce it first.
                        Text(
                            TextosKiosco.boton(modelo.tipo),
                            modifier = Modifier.semantics { heading() },
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = Color.White,
                        )
                        // El trabajador puede cancelar mientras se intenta la prueba de vida.
                        BotonBlanco(
                            "Cancelar",
                            modelo::terminar,
                            Color.Black,
                        )
                    }
                }
            }
            // When no camera is available, the flow goes to a separate screen that also receives
            // the platform object.
            PasoKiosco.SinCamara -> SinCamara(modelo, plataforma)

            PasoKiosco.Identificando ->
                Cargando(texto = "Buscando quién eres…")

            is PasoKiosco.Reconocido ->
                Reconocido(p, vista, registrada, modelo, zona, formato24h)

            is PasoKiosco.NoReconocido -> Contenido {
                // Si la captura fue inválida, el texto habla de la calidad de la imagen y no de
                // la identidad.
                Encabezado(
                    Icons.Filled.Warning, LocalColoresEstado.current.aviso,
                    if (p.negado) "Intentemos de nuevo" else "No te reconocí",
                )
                // The order of these cases matters. `negado` is tested first, so a denied attempt
                // keeps the denial wording even if `capturaInvalida` is also true. The
                // image-quality text appears only when `negado` is false.
                Aviso(
                    when {
                        p.negado -> "Perdón por la confusión. Mira a la cámara otra vez, de frente y con buena luz."
                        p.capturaInvalida -> "No pudimos ver bien tu cara. Intenta de nuevo con buena luz, de frente y sin nadie más en la imagen."
                        else -> "No te reconocí. Intenta de nuevo con buena luz, de frente y sin nadie más en la imagen."
                    },
                    TipoAviso.ADVERTENCIA,
                    destacado = true,
                )
                // This shows the current attempt against `p.maximo`, so the worker can see how
                // many retries remain before the step changes.
                Text(
                    TextosRostro.intentos(p.intento, p.maximo),
                    style = MaterialTheme.typography.bodyLarge,
                )
                BotonGrande(texto = "Intentar de nuevo", onClick = modelo::reintentar)
                BotonTexto(texto = "Cancelar", onClick = modelo::terminar)
            }

            // Once attempts run out, no retry is offered. The three nulls leave the optional
            // subtitle and photo slots empty, and Terminar is the only exit.
            PasoKiosco.Agotado ->
                PantallaColor(
                    ROJO_FALLO,
                    "No te reconocí",
                    null,
                    null,
                    null,
                    "No te reconocí. Pide a tu patrón que revise tu foto de referencia o que registre tu checada.",
                    "Terminar",
                    modelo::terminar,
                )

            is PasoKiosco.SinReconocer -> {
                // `sinReconocer` turns the step's `motivo` into a title and body pair,
                // destructured here, so each reason gets its own wording on the same red screen.
                val (titulo, cuerpo) = sinReconocer(p.motivo)
                PantallaColor(
                    ROJO_FALLO,
                    titulo,
                    null,
                    null,
                    null,
                    cuerpo,
                    "Terminar",
                    modelo::terminar,
                )
            }

            PasoKiosco.Enviando ->
                Cargando(texto = "Registrando tu checada…")

            is PasoKiosco.Terminada ->
                Confirmacion(
                    p.empleado, p.resultado, vista, registrada, zona, formato24h, modelo::terminar,
                )

            is PasoKiosco.Error ->
                PantallaColor(
                    ROJO_FALLO,
                    "No se pudo checar",
                    null,
                    vista,
                    null,
                    p.mensaje,
                    "Terminar",
                    modelo::terminar,
                    enCola = true,
                    fotoRegistradaBytes = registrada,
                )
        }
    }
}

/**
 * Unlike the other values below, this constant is public, so code outside this file can use the
 * same 0.4 proportion.
 */
const val PROPORCION_CAPTURA = 0.4f

/**
 * The status colors are fully opaque ARGB values. The alpha byte `FF` comes first and is followed
 * by the RGB bytes, so each one paints solidly behind white text.
 */
private val VERDE_EXITO = Color(0xFF15803D)
private val NARANJA_REVISAR = Color(0xFFC2410C)
private val ROJO_FALLO = Color(0xFFB91C1C)
private val AZUL_GUARDADA = Color(0xFF1D4ED8)
/**
 * Spacing and height values in dp, kept private so the layout measures stay consistent within this
 * file.
 */
private val ESPACIO_FOTOS = 24.dp
private val ALTO_ETIQUETA_FOTO = 40.dp
private val MARGEN_CHECADA = 32.dp
private val ESPACIO_COLUMNAS = 48.dp
