/*
 * Builds the owner's daily dashboard from the state that `ModeloHoy` publishes. `PantallaHoy`
 * collects that state and runs the model's refresh cycle only while the screen is resumed. It then
 * fills one lazy list with a header, notices, a branch selector, any error, the summary grid, an
 * alerts notice and one card per employee. `FilaHoy` turns each employee's status string into a
 * label, a colour and a detail line. It uses the board's `ahoraMs` to tell a pending start from a
 * late one. `Resumen` lays the summary figures out two per row.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import mx.com.cyvelio.nucleo.patron.EmpleadoTablero
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.Cifra
import mx.com.cyvelio.nucleo.ui.componentes.Iconos
import mx.com.cyvelio.nucleo.ui.componentes.Selector
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.patron.CifraHoy
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoNegocio
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloHoy
import mx.com.cyvelio.nucleo.ui.modelos.patron.TonoCifra
import mx.com.cyvelio.nucleo.ui.modelos.patron.cifrasHoy
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/**
 * La pantalla del dueño: el tablero del día en un solo lugar.
 *
 * Arriba las cifras del resumen y las alertas abiertas, y abajo la fila de cada empleado
 * con su estado y el detalle de su jornada.
 */
@Composable
fun PantallaHoy(
    modelo: ModeloHoy,
    negocio: EstadoNegocio,
    formato24h: Boolean,
    alVerAlertas: () -> Unit,
    alConfigurar: (() -> Unit)?,
) {
    // Each emission from the model's state flow recomposes the screen, and every section below
    // reads from this one snapshot.
    val estado by modelo.estado.collectAsState()
    val scope = rememberCoroutineScope()

    // Se refresca solo mientras la pantalla esté a la vista. Al salir, el ciclo se apaga.
    LifecycleResumeEffect(Unit) {
        // The job is launched in the composition's scope and cancelled on pause, so the cycle runs
        // only while the screen is visible. Each new resume starts a fresh job.
        val ciclo = scope.launch { cicloHoy(modelo) }
        onPauseOrDispose { ciclo.cancel() }
    }

    // The board is null until data arrives. Until then only the header, notices, selector and
    // error are shown; the summary, alerts and employee rows wait for it.
    val tablero = estado.tablero

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.anchoLegible().fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // Encabezado: título, fecha del tablero y empresa, y la acción de actualizar.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        TituloPantalla("Hoy")
                        // A missing or unparsable board date becomes null instead of throwing, and
                        // `listOfNotNull` drops it. The line then shows only the company name, or
                        // nothing if that is also null.
                        val fecha = tablero?.fecha
                            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                            ?.let { Formatos.fechaLarga(it) }
                            ?.replaceFirstChar { it.uppercase() }
                        Text(
                            listOfNotNull(fecha, negocio.empresa?.nombre).joinToString(" · "),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // A manual refresh goes straight to the model and does not depend on the
                    // periodic cycle.
                    IconButton(onClick = modelo::actualizar) {
                        Icon(Iconos.actualizar, contentDescription = "Actualizar")
                    }
                }
                // The progress bar sits inside the header item, below the title row, for as long
                // as `cargando` is true.
                if (estado.cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            // Si falta configurar el negocio, se le dice qué falta.
            if (alConfigurar != null) {
                // The callback's nullability is the flag: the notice appears only when the caller
                // passes an action for its button.
                item {
                    Aviso(
                        "Termina de configurar tu negocio: falta registrar tu sucursal y tu horario.",
                        tipo = TipoAviso.ADVERTENCIA,
                        acciones = { TextButton(alConfigurar) { Text("Configurar") } },
                    )
                }
            }

            if (negocio.soloLectura) {
                item {
                    Aviso(
                        "Este mes ya no se puede modificar. Lo que ves es la consulta del histórico.",
                        tipo = TipoAviso.INFO,
                    )
                }
            }

            // Con varias sucursales, el tablero se puede filtrar por una de ellas.
            val sucursales = negocio.sucursales.orEmpty()
            // The selector appears only with two or more branches. Its first option has a null id,
            // which stands for all branches. The current choice comes from `estado.sucursalId`,
            // and changes go back through `seleccionarSucursal`.
            if (sucursales.size > 1) {
                item {
                    val sucursalId = estado.sucursalId
                    Selector(
                        etiqueta = "Sucursal",
                        opciones = listOf<Pair<String?, String>>(null to "Todas las sucursales") +
                            sucursales.map { it.id to it.nombre },
                        elegido = sucursalId,
                        alElegir = modelo::elegirSucursal,
                    )
                }
            }

            // Without a board the error is shown alone. With one, the text adds that the rows
            // below are the last data received.
            estado.error?.let { error ->
                item {
                    Aviso(
                        if (tablero == null) error else "$error Se muestran los últimos datos.",
                        tipo = TipoAviso.ADVERTENCIA,
                        anunciar = true,
                    )
                }
            }

            if (tablero != null) {
                // Dos cifras por renglón.
                item { Resumen(cifrasHoy(tablero.resumen)) }

                // Las alertas abiertas, con acceso directo para revisarlas.
                item {
                    // With zero alerts the notice is informational and has no button. With three,
                    // for example, it reads the count from `TextosSemana.cantidad` followed by
                    // "para revisar." and offers a Revisar button that calls `alVerAlertas`.
                    val alertas = tablero.resumen.alertasAbiertas
                    Aviso(
                        if (alertas == 0) "Sin alertas abiertas hoy."
                        else "${TextosSemana.cantidad(alertas, "alerta abierta", "alertas abiertas")} para revisar.",
                        tipo = if (alertas == 0) TipoAviso.INFO else TipoAviso.ADVERTENCIA,
                        acciones = {
                            if (alertas > 0) TextButton(alVerAlertas) { Text("Revisar") }
                        },
                    )
                }

                // An empty employee list shows this hint, and the `items` call below then adds no
                // rows.
                if (estado.empleados.isEmpty()) {
                    item {
                        Text(
                            "No hay nadie para este día. Revisa la sucursal elegida o registra a tu equipo.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                // Rows are keyed by employee id, so each row keeps its identity when a refresh
                // reorders the list. LazyColumn requires these keys to be unique.
                items(estado.empleados, key = { it.empleado.id }) { empleado ->
                    FilaHoy(empleado, negocio, IsoUtc.parsear(tablero.generadoEn) ?: 0L, formato24h)
                }
            }
        }
    }
}

@Composable
internal fun FilaHoy(
    tablero: EmpleadoTablero,
    negocio: EstadoNegocio,
    ahoraMs: Long,
    formato24h: Boolean,
) {
    val tono = LocalColoresEstado.current
    // All times in this row are formatted in the time zone of the employee's branch.
    val zona = tablero.empleado.sucursalId?.let(negocio::zonaDe) ?: negocio.zonaEmpresa
    // Branch order matters: the first case must catch a future start before the plain "sin_llegar"
    // case can. A missing or unparsable scheduled start counts as 0, so it always falls through to
    // "Sin llegar". For example, with a start of 1000 ms, `ahoraMs` 500 gives "Por entrar" and
    // 1500 gives "Sin llegar".
    val (etiqueta, color) = when {
        // Todavía no llega su hora de entrada: se muestra en tono neutro.
        tablero.estado == "sin_llegar" &&
            (IsoUtc.parsear(tablero.inicioProgramado.orEmpty()) ?: 0L) > ahoraMs ->
            "Por entrar" to MaterialTheme.colorScheme.onSurfaceVariant
        tablero.estado == "falta" -> "Falta" to tono.peligro
        tablero.estado == "sin_llegar" -> "Sin llegar" to tono.aviso
        tablero.estado == "en_jornada" || tablero.estado == "en_comida" ->
            TextosPatron.estadoTablero(tablero.estado) to MaterialTheme.colorScheme.primary
        else -> TextosPatron.estadoTablero(tablero.estado) to MaterialTheme.colorScheme.onSurfaceVariant
    }

    // Detail parts are joined with " · ". "en_jornada" uses `enJornadaDesde` and falls back to the
    // first entry. "en_comida" uses the last punch and falls back to the first entry. "sin_llegar"
    // adds text only when a scheduled start exists. Other states add nothing here.
    val detalle = buildList {
        when (tablero.estado) {
            "en_jornada" -> add(
                "Desde las ${TextosPatron.hora(tablero.enJornadaDesde ?: tablero.primeraEntrada, zona, formato24h)}",
            )
            "en_comida" -> add(
                tablero.ultimaChecada?.let { "Desde las ${TextosPatron.hora(it.ocurridoEn, zona, formato24h)}" }
                    ?: ("Entró a las ${TextosPatron.hora(tablero.primeraEntrada, zona, formato24h)}"),
            )
            "salio" -> add(
                "Salió a las ${TextosPatron.hora(tablero.ultimaSalida, zona, formato24h)} · ${TextosPatron.duracion(tablero.minutosTrabajados)}",
            )
            "sin_llegar" -> tablero.inicioProgramado
                ?.let { add("Entra a las ${TextosPatron.hora(it, zona, formato24h)}") }
        }
        // Lateness and a missing exit are appended whatever the state. So a worker who left can
        // read "Salió a las …" followed by a lateness part.
        if (tablero.minutosRetardo > 0) add("Retardo de ${TextosPatron.duracion(tablero.minutosRetardo)}")
        if (tablero.sinSalida) add("Sin salida")
    }

    // Merging descendants lets a screen reader announce the name, detail and status of a card as
    // one element.
    Card(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    tablero.empleado.nombre,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // With no detail parts, the second line is left out entirely rather than drawn
                // empty.
                if (detalle.isNotEmpty()) {
                    Text(
                        detalle.joinToString(" · "),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // El estado nunca va solo con el color: siempre acompaña la palabra.
            Text(
                etiqueta,
                style = MaterialTheme.typography.titleSmall,
                color = color,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Rejilla de cifras de dos columnas — ver [cifrasHoy] para cuáles. */
@Composable
private fun Resumen(cifras: List<CifraHoy>) {
    val tono = LocalColoresEstado.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Figures are grouped in pairs: five figures become rows of 2, 2 and 1. Each row's minimum
        // intrinsic height, together with `fillMaxHeight` on each figure, makes both cards in a
        // pair as tall as the taller one.
        cifras.chunked(2).forEach { pareja ->
            Row(
                Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                pareja.forEach { cifra ->
                    Cifra(
                        cifra.valor,
                        cifra.etiqueta,
                        Modifier.weight(1f).fillMaxHeight(),
                        color = when (cifra.tono) {
                            TonoCifra.PELIGRO -> tono.peligro
                            TonoCifra.AVISO -> tono.aviso
                            // `Color.Unspecified` leaves `Cifra` to use its own default colour for
                            // normal figures.
                            TonoCifra.NORMAL -> Color.Unspecified
                        },
                    )
                }
                // Un renglón con una sola cifra no se estira a todo el ancho.
                if (pareja.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}
