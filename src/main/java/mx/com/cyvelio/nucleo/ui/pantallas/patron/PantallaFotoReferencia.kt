/*
 * Draws the reference-photo screen for one worker as a scrolling column whose content is chosen by
 * the current step read from the model. The model owns every step change: the platform picker
 * reports a chosen photo or a camera error straight to the model, and this screen only recomposes
 * when paso emits a new value. Whether alOmitir is given decides both the secondary action while
 * choosing and the label of the final button.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloFotoReferencia
import mx.com.cyvelio.nucleo.ui.modelos.patron.PasoFotoReferencia
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi

/**
 * Sube o reemplaza la foto de referencia de un trabajador, elegida de la galería o de los
 * archivos del dispositivo.
 *
 * El estado vive en [ModeloFotoReferencia], no en esta función: el selector entrega la foto a
 * [ModeloFotoReferencia.capturada] y la pantalla solo muestra el paso actual. Con [alOmitir] se
 * ofrece saltar este paso; sin él, se ofrece cancelar con [alListo].
 */
@Composable
fun PantallaFotoReferencia(
    modelo: ModeloFotoReferencia,
    plataforma: PlataformaUi,
    nombre: String,
    alListo: () -> Unit,
    alOmitir: (() -> Unit)? = null,
) {
    // collectAsState subscribes to the model's step stream, so each new step triggers
    // recomposition and the when below is evaluated again.
    val paso = modelo.paso.collectAsState().value

    // Both handlers are remembered per modelo, so the picker receives the same function references
    // across recompositions; only a different model instance produces new ones.
    val elegirFoto = plataforma.recordarSelectorFoto(
        alElegir = remember(modelo) { modelo::capturada },
        alFallar = remember(modelo) { modelo::errorDeCamara },
    )

    // TopCenter keeps the column centred horizontally whenever it ends up narrower than the Box.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Padding is applied after verticalScroll, so it lies inside the scrolled content and
        // moves with it instead of staying fixed around the viewport.
        Column(
            Modifier
                .anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TituloPantalla("Foto de referencia de $nombre")

            // Tomando and Lista are matched with is so they are smart-cast and their aviso and
            // referencia can be read; Subiendo is compared by equality.
            when (paso) {
                is PasoFotoReferencia.Tomando -> {
                    Text(
                        "La app compara su cara con esta foto cada vez que checa. Sin ella no puede " +
                            "checar con su celular ni en el kiosco.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        "Elige una foto de la galería o de tus archivos: solo su cara, de frente, " +
                            "con buena luz y sin lentes oscuros ni gorra.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The warning is emitted only when the current Tomando step carries a non-null
                    // aviso; otherwise nothing takes its place.
                    paso.aviso?.let { Aviso(texto = it, tipo = TipoAviso.ADVERTENCIA) }
                    // elegirFoto is whatever recordarSelectorFoto returned; tapping runs it, and
                    // any result comes back through capturada or errorDeCamara, not through this
                    // button.
                    BotonGrande("Elegir foto", alPulsar = elegirFoto, icono = Icons.Filled.AccountBox)
                    // With alOmitir set, the secondary action skips the step; with it null, it
                    // cancels through alListo, so alListo serves as both cancel here and finish in
                    // Lista.
                    if (alOmitir != null) {
                        BotonTexto(
                            "Omitir por ahora",
                            alPulsar = alOmitir,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                        Text(
                            "Puedes subirla después desde Empleados.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                    } else {
                        BotonTexto(
                            "Cancelar",
                            alPulsar = alListo,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                    }
                }

                // No buttons are offered while uploading, so another photo cannot be chosen from
                // this screen until the model moves to a different step.
                PasoFotoReferencia.Subiendo -> {
                    Cargando("Revisando y subiendo la foto…")
                }

                is PasoFotoReferencia.Lista -> {
                    // The version is read from the referencia carried by Lista; a referencia with
                    // version 3, for example, shows as (versión 3).
                    Aviso(
                        texto = "Listo: quedó registrada como su foto de referencia (versión " +
                            "${paso.referencia.version}). Su teléfono y el kiosco la usarán la " +
                            "próxima vez que se conecten.",
                        tipo = TipoAviso.EXITO,
                    )
                    // The callback is alListo either way; only the label changes, reading
                    // Continuar when skipping was offered and Listo otherwise.
                    BotonGrande(if (alOmitir != null) "Continuar" else "Listo", alPulsar = alListo)
                }
            }
        }
    }
}
