/*
 * Builds pieces of a list screen: each LazyListScope extension adds exactly one item, so the
 * caller's call order sets the on-screen order. Two notices send the user to planning, and a
 * header and actions row read a State<EstadoMiSemana>. The file also holds a subtitle marked as a
 * heading and a colored status chip. Callbacks are wrapped in remember keyed on their inputs, so
 * recompositions reuse the same lambda while those inputs stay equal.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.SemanaYo
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.modelos.semana.EstadoMiSemana
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloMiSemana

private fun LazyListScope.avisoInfo(
    mensaje: String,
    semana: ModeloMiSemana,
) {
    item {
        Aviso(
            texto = mensaje,
            tipo = TipoAviso.INFO,
            iconoDescorativo = true,
            accion = {
                val alAcion = remember(semana) { semana::abrirPlaneacion }
                TextButton(onClick = alAcion) { Text("Ir a mi planeación") }
            },
        )
    }
}

/**
 * Matches avisoInfo except for the ADVERTENCIA type and not passing iconoDescorativo.
 */
private fun LazyListScope.avisoAdvertencia(
    mensaje: String,
    semana: ModeloMiSemana,
) {
    item {
        Aviso(
            texto = mensaje,
            tipo = TipoAviso.ADVERTENCIA,
            accion = {
                val alAccion = remember(semana) { semana::abrirPlaneacion }
                TextButton(onClick = alAccion) { Text("Ir a mi planeación") }
            },
        )
    }
}

private fun LazyListScope.encabezadoItem(
    yo: SemanaYo,
    zona: TimeZone,
    sinContenido: Boolean,
    modelo: State<EstadoMiSemana>,
) {
    item {
        // Reading modelo.value inside the item lambda means a state change recomposes this item
        // rather than the code that built the list.
        Encabezado(yo, modelo.value, zona, sinContenido)
    }
}

private fun LazyListScope.accionesItem(
    yo: SemanaYo,
    seleccionar: (LocalDate) -> Unit,
    semana: ModeloMiSemana,
    modelo: State<EstadoMiSemana>,
) {
    item {
        Acciones(
            yo,
            modelo.value,
            remember(seleccionar, yo) {
                { seleccionar(yo.semanaInicio) }
            },
            remember(semana) { semana::entregar },
        )
    }
}

@Composable
private fun Subtitulo(texto: String) {
    Text(
        text = texto,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics {
            // heading() lets screen readers jump between sections by these titles.
            heading()
        },
    )
}

/**
 * Etiqueta de estado (chip) con los colores de fondo y de frente que recibe.
 */
@Composable
internal fun EtiquetaEstado(
    texto: String,
    fondo: Color,
    frente: Color,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = fondo,
        contentColor = frente,
    ) {
        // Padding sits inside the Surface, so the chip's background extends 10dp sideways and 4dp
        // vertically around the text.
        Text(
            text = texto,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}
