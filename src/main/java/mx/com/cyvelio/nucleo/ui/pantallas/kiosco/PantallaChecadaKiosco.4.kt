/*
 * Composes the kiosk step that follows a face match, either as a full-screen notice explaining why
 * the check-in is refused or as a confirmation prompt with a countdown. The notice is built from
 * the mismatch reason and closed with modelo::terminar. The prompt places the captured and
 * registered photos beside the text and sends the worker's choice back to ModeloChecadaKiosco
 * through confirmar, noSoyYo or cancelar.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.kiosco.Desajuste
import mx.com.cyvelio.nucleo.kiosco.DesajusteTipo
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloChecadaKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.PasoKiosco
import mx.com.cyvelio.nucleo.ui.textos.TextosKiosco

// Kiosk screen that asks a worker to confirm a recognized identity, or shows
// why the check-in cannot be made.
@Composable
private fun Reconocido(
    reconocido: PasoKiosco.Reconocido,
    foto: ByteArray,
    registrada: ByteArray,
    modelo: ModeloChecadaKiosco,
    zona: TimeZone,
    formato24h: Boolean,
) {
    // A non-null mismatch takes precedence: the worker is told why, and nothing is offered to
    // confirm.
    reconocido.desajuste?.let { desajuste ->
        val turnoCerrado = desajuste.motivo == Desajuste.TURNO_CERRADO
        PantallaColor(
            color = if (turnoCerrado) ROJO_FALLO else NARANJA_REVISAR,
            titulo = when (desajuste.motivo) {
                // Because this `when` is an argument value it must cover every motivo, so any new
                // Desajuste reason needs its own title here.
                Desajuste.ACABA_DE_CHECAR -> "Acabas de checar"
                Desajuste.YA_ENTRO,
                Desajuste.YA_SALIO_A_COMER,
                Desajuste.YA_REGRESO,
                Desajuste.EN_COMIDA -> "Ya habías checado"
                Desajuste.TURNO_CERRADO -> "Tu turno ya terminó"
                // These two reasons name the refused action, so the title reads "No se puede
                // registrar «…»" with the button label for reconocido.tipo inside.
                Desajuste.NO_SALIO_A_COMER,
                Desajuste.SIN_ENTRADA -> "No se puede registrar «${TextosKiosco.boton(reconocido.tipo)}»"
            },
            nombre = reconocido.empleado.nombreCorto,
            fotoReconocido = foto,
            null,
            mensaje = TextosKiosco.desajuste(desajuste, zona, formato24h),
            textoBoton = "Entendido",
            alTocarBoton = modelo::terminar,
            contador = true,
            fotoRegistrada = registrada,
        )
        // Without this early return the confirmation prompt below would also be composed under the
        // notice.
        return
    }
    // BoxWithConstraints exposes maxWidth and maxHeight, so the photo size and the one- or
    // two-column layout both follow the available screen.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val ladoFoto = ladoFotoReconocido(maxWidth, maxHeight)
        ConFotos(
            dosColumnas = enDosColumnas(maxWidth, maxHeight),
            foto = { FotosPersona(foto, registrada, ladoFoto, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onSurfaceVariant) },
            espacio = 20.dp,
            {},
        ) {
            // Marking the question as a heading and a polite live region lets accessibility
            // services announce the recognized name when this step appears.
            Text(
                "¿Eres ${reconocido.empleado.nombreCorto}?",
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics {
                    heading()
                    liveRegion = LiveRegionMode.Polite
                },
            )
            Text(
                TextosKiosco.boton(reconocido.tipo),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Column(
                Modifier.widthIn(max = 640.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // While revisando is true the countdown gives way to a wait message, and the
                // polite live region announces each change without interrupting speech.
                Text(
                    if (reconocido.revisando) "Un momento…"
                    else "Se registrará en ${reconocido.segundos} s.",
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
                // Confirmation is disabled during revisando so a second confirm cannot be sent
                // mid-check, while the other two choices stay available.
                BotonGrande("Sí, soy yo", { modelo.confirmar() }, habilitado = !reconocido.revisando)
                BotonSecundario("No soy yo", modelo::noSoyYo)
                // This overrides the column's Start alignment so only the cancel link is centered.
                BotonTexto("Cancelar", modelo::cancelar, Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }
}

/**
 * Used for mismatches that can be reviewed, with red kept for the closed-shift failure.
 */
private val NARANJA_REVISAR = Color(0xFFC2410C)
private val ROJO_FALLO = Color(0xFFB91C1C)
