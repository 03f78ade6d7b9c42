/*
 * Draws the weekly screen from the model's state: it reads the data and zone through
 * estadoMiSemana and passes them to contenidoMiSemana, which fills a scrolling list pinned to the
 * top center. When the state's clarification is open, a dialog appears.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloMiSemana

@Composable
fun PantallaMiSemana(
    modelo: ModeloMiSemana,
    formato24h: Boolean,
    alFirmar: (String) -> Unit,
    alVerAjustes: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes this function on every emission of modelo.estado, so each
    // estadoMiSemana(state) read below sees the latest value.
    val state = modelo.estado.collectAsState()
    val datos = estadoMiSemana(state).datos
    val zona = estadoMiSemana(state).zona
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.anchoLegible().fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { contenidoMiSemana(datos, modelo, state, zona, formato24h, alVerAjustes, alFirmar, this) }
    }

    // The clarification dialog is drawn outside the list container.
    if (estadoMiSemana(state).aclaracion.abierta) {
        // The dialog's edits, send and close go back to the model through method references.
        DialogoAclaracion(estadoMiSemana(state).aclaracion, modelo::cambiarAclaracion, modelo::enviarAclaracion, modelo::cerrarAclaracion)
    }
}
