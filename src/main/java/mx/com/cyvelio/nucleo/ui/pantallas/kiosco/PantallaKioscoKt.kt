/*
 * Lays out the kiosk screen for an active kiosk, choosing sizes from the space its
 * BoxWithConstraints parent allows. The time and date are recomputed from the caller's `ahora`
 * value in the time zone of the current screen state on every recomposition. Button presses are
 * only forwarded through `onChecar`, `onContinuar` and `onSalir`. A long press on the header only
 * sets the shared `mostrarOpciones` flag, which the caller owns and reacts to.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.fechaLocal

/**
 * Contenido del kiosco dentro de las restricciones de tamaño: encabezado con empresa y
 * sucursal, reloj y fecha, estado del envío, botones para checar y aviso sobre la foto.
 */
@Composable
private fun BoxWithConstraintsScope.ContenidoKiosco(
    kiosco: EstadoKiosco.Activo,
    estado: State<EstadoPantallaKiosco>,
    ahora: MutableLongState,
    formato24h: Boolean,
    onChecar: (TipoChecada) -> Unit,
    onContinuar: () -> Unit,
    onSalir: () -> Unit,
    mostrarOpciones: MutableState<Boolean>,
) {
    // Landscape only when width strictly exceeds height, so a square area is treated as portrait;
    // `BotonesChecar` uses this to arrange its buttons.
    val apaisado = maxWidth > maxHeight
    // Judged by the shorter side, so rotation does not change it: 800×1280 dp gives 800 ≥ 600
    // (tablet), while 360×640 dp gives 360 (not tablet).
    val esTableta = minOf(maxWidth, maxHeight) >= 600.dp
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 24.dp, top = 4.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Aligned to the end of the full-width header column, so it sits in the top corner
            // apart from the centered titles.
            BotonSalirDiscreto(onSalir, Modifier.align(Alignment.End))
            // Gesto sobre el encabezado.
            Column(
                modifier = Modifier.pointerInput(Unit) {
                    // The Unit key keeps the gesture detector running across recompositions; only
                    // a long press acts, and it only raises the flag.
                    detectTapGestures(onLongPress = { mostrarOpciones.value = true })
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(kiosco.empresa.nombre, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                // The kiosk name is appended after a middle dot only when present: "Centro" plus
                // "Entrada" shows "Centro · Entrada", and a null name shows just "Centro".
                Text(
                    kiosco.sucursal.nombre + (kiosco.nombre?.let { " · $it" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium,
                )
            }
        }

        // Reading `ahora.longValue` here makes this content recompose whenever the caller updates
        // the clock.
        val horaKiosco = Formatos.hora(ahora.longValue, estado.value.zona, formato24h)
        Text(
            horaKiosco,
            style = MaterialTheme.typography.displayLarge.let {
                // On tablets the display style is enlarged to 96 sp, keeping the rest of its
                // typography.
                if (esTableta) it.copy(fontSize = 96.sp, lineHeight = 104.sp) else it
            },
            fontWeight = FontWeight.SemiBold,
        )
        // Only the first character is uppercased; the rest of the formatted date is left as it is.
        Text(
            Formatos.fechaLarga(fechaLocal(ahora.longValue, estado.value.zona))
                .replaceFirstChar { it.uppercase() },
            style = if (esTableta) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium,
        )

        EstadoEnvio(estado.value)

        // A weight of 1 lets the buttons take whatever height remains after the other children and
        // the 16 dp gaps.
        BotonesChecar(apaisado, esTableta, onChecar, Modifier.weight(1f).fillMaxWidth())

        // The width is capped at 640 dp so the notice does not spread into very long lines on wide
        // screens.
        Text(
            "Al checar, la tableta toma una foto y compara tu cara con las fotos de referencia " +
                    "del personal de esta sucursal para saber quién eres. La comparación se hace aquí " +
                    "mismo y la foto no se guarda.",
            modifier = Modifier.widthIn(max = 640.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Leaves the kiosk through the caller's `onContinuar`.
        TextButton(onClick = onContinuar) { Text("Ir a inicio") }
    }
}
