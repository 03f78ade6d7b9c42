/*
 * Fills a lazy list with the "Mi semana" screen, top to bottom: a title with a back button, week
 * navigation with a loading bar, an optional employer notice, an optional error, and then the
 * worker's week data when present. Every part reads `state.value` when it composes, so a new
 * `EstadoMiSemana` updates them all together. Buttons call methods on `ModeloMiSemana` or the two
 * callbacks passed in.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.ItemAclaracion
import mx.com.cyvelio.nucleo.api.SemanaYo
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloMiSemana
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

// Contenido de la lista de la pantalla "Mi semana".
private fun LazyListScope.contenidoLista(
    state: State<EstadoMiSemana>,
    semana: ModeloMiSemana,
    yo: SemanaYo?,
    zona: TimeZone,
    esPTU: Boolean,
    onMiNomina: () -> Unit,
    onAclarar: (ItemAclaracion) -> Unit,
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TituloPantalla("Mi semana", Modifier.weight(1f))
            // Going back goes through the model instead of a callback from the caller.
            IconButton(onClick = semana::volverAtras) { Icono(Iconos.De.Nucleo("arrow_back")) }
        }
    }

    // Navegación entre semanas.
    item {
	Row(
	    modifier = Modifier.fillMaxWidth(),
	    verticalAlignment = Alignment.CenterVertically,
	) {
	    IconButton(onClick = semana::mostrarAnterior) {
		Icono(Iconos.De.Nucleo("chevron_left"))
	    }
	    // The prefix is added only when `esActual` is true, so other weeks show only the formatted
	    // range.
	    Text(
		text = (if (state.value.esActual) "Esta semana: " else "") +
		    Formatos.rangoSemana(state.value.semana),
		modifier = Modifier.weight(1f),
		textAlign = TextAlign.Center,
		style = MaterialTheme.typography.titleMedium,
	    )
	    
	    // La semana actual es el techo: no hay nada que mostrar después.
	    IconButton(
		onClick = semana::mostrarSiguiente,
		enabled = !state.value.esActual,
	    ) {
		Icono(Iconos.De.Nucleo("chevron_right"))
	    }
	}
	
	// Sits in the same item as the navigation row, so the bar appears below the arrows while
	// `cargando` is true and never becomes a separate list entry.
	if (state.value.cargando) {
	    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
	}
    }

    // Avisos y errores, uno por item.
    state.value.aviso?.let { aviso ->
	item {
	    // Composed only when `aviso` is non-null; "Entendido" calls `descartarAviso`, and the card
	    // goes away once the model clears `aviso`.
	    Card(
		colors = CardDefaults.cardColors(
		    containerColor = MaterialTheme.colorScheme.primaryContainer,
		    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
		),
	    ) {
		Column(
		    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
		    Text(
			text = "Tu empleador dice:",
			style = MaterialTheme.typography.labelMedium,
		    )
		    // Lets the user select and copy the employer's message.
		    SelectionContainer {
			Text(aviso, style = MaterialTheme.typography.bodyMedium)
		    }
		    TextButton(
			onClick = { semana.descartarAviso() },
		    ) {
			Text("Entendido")
		    }
		}
	    }
	}
    }
    // Errors get their own item, and "Reintentar" asks the model to `refrescar`.
    state.value.error?.let { error ->
	item {
	    Aviso(
		text = error,
		tipo = TipoAviso.ERROR,
		titulo = "No se pudo actualizar",
	    ) {
		TextButton(onClick = { semana.refrescar() }) { Text("Reintentar") }
	    }
	}
    }
    
    // With no `yo`, the list stops after the navigation, notice and error items.
    if (yo != null) {
	item { YoHeader(yo, zona, esPTU, state.value) }
	item { Totales(yo) }
	// Shown only for a positive count; with 1 the text reads "Acéptalo o recházalo", and with 3 it
	// reads "Acéptalos o recházalos".
	if (yo.ajustesPendientes > 0) item {
	    Aviso(
		text = "Tu empleador propuso ${TextosSemana.cantidad(yo.ajustesPendientes, "ajuste", "ajustes")} " +
		    "en esta semana. " + (if (yo.ajustesPendientes == 1) "Acéptalo o recházalo" else "Acéptalos o recházalos") + " " +
		    "antes de firmar.",
		tipo = TipoAviso.ADVERTENCIA,
		titulo = "Ajustes por responder",
	    ) {
		TextButton(onClick = onMiNomina) { Text("Ver") }
	    }
	}
	item { AccionesSemana(yo, onAclarar, semana, state.value) }
	if (yo.aclaraciones.isNotEmpty()) {
	    item { Text("Aclaraciones", style = MaterialTheme.typography.titleSmall) }
	    // The "a-" prefix keeps these keys distinct from the day keys below, since keys must be
	    // unique across the whole lazy list.
	    items(yo.aclaraciones, key = { "a-" + it.id }) { aclaracion ->
		FilaAclaracion(aclaracion, zona, esPTU)
	    }
	}
	item { Text("Días", style = MaterialTheme.typography.titleSmall) }
	// Keyed by `fecha`, so each date may appear only once in `dias`, because Compose rejects
	// duplicate keys.
	items(yo.dias, key = { it.fecha }) { dia ->
	    FilaDia(dia, zona, esPTU)
	}
	// Adds space after the last day.
	item { Spacer(Modifier.height(16.dp)) }
    }
}
