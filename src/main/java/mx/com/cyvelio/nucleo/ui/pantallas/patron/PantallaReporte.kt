/*
 * Draws the weekly report from the state flow of ModeloReporte (week navigation, totals and one
 * row per employee that opens that employee's attendance) and the attendance of one employee for
 * one week from ModeloAsistencia (one card per day). Both only read state and call the models'
 * navigation and reload methods.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.patron.DiaAsistencia
import mx.com.cyvelio.nucleo.patron.SemanaEmpleado
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.Cifra
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoNegocio
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloAsistencia
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloReporte
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * Reporte semanal: totales del negocio y un renglón por empleado; tocar un renglón entrega
 * esa semana del empleado a [alElegir].
 */
@Composable
fun PantallaReporte(
    modelo: ModeloReporte,
    alElegir: (SemanaEmpleado) -> Unit,
) {
    val e by modelo.estado.collectAsState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            Modifier.anchoLegible().fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TituloPantalla("Reporte", Modifier.weight(1f))
                    IconButton(onClick = modelo::recargar, content = reporteActualizar)
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = modelo::anterior, content = reporteSemanaAnterior)
                    Text(
                        Formatos.rangoSemana(e.semana),
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f),
                    )
                    // No week after the current one.
                    IconButton(onClick = modelo::siguiente, enabled = !e.esActual, content = reporteSemanaSiguiente)
                }
            }
            if (e.cargando) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            e.error?.let { msg ->
                item {
                    Aviso(msg, TipoAviso.ADVERTENCIA, anunciar = true) {
                        TextButton(onClick = modelo::recargar) { Text("Reintentar") }
                    }
                }
            }
            val empleados = e.datos?.empleados
            if (empleados != null) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Cifra(TextosPatron.duracion(e.minutosTrabajados), "Trabajadas", Modifier.weight(1f))
                            Cifra(TextosPatron.duracion(e.minutosExtra), "Extra", Modifier.weight(1f))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Cifra(e.retardos.toString(), "Retardos", Modifier.weight(1f))
                            Cifra(e.faltas.toString(), "Faltas", Modifier.weight(1f))
                            Cifra(e.sinSalidas.toString(), "Sin salida", Modifier.weight(1f))
                        }
                    }
                }
                if (empleados.isEmpty()) item(content = reporteSinEmpleados)
                items(empleados, key = { it.empleado.id }) { s -> FilaReporte(s) { alElegir(s) } }
                item(content = reporteNota)
            }
        }
    }
}

/** Renglón de un empleado en el reporte. */
@Composable
private fun FilaReporte(s: SemanaEmpleado, alPulsar: () -> Unit) {
    Card(
        onClick = alPulsar,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(s.empleado.nombre, style = MaterialTheme.typography.titleMedium)
            Text(
                "${TextosPatron.duracion(s.minutosTrabajados)} trabajadas · " +
                    "${TextosPatron.duracion(s.minutosExtra)} extra",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "Retardos ${s.retardos} · Faltas ${s.faltas} · Sin salida ${s.sinSalidas}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Asistencia de [nombre] en la semana del modelo: un renglón por día con lo programado, la
 * entrada, la salida y lo trabajado.
 */
@Composable
fun PantallaAsistencia(
    modelo: ModeloAsistencia,
    nombre: String,
    negocio: EstadoNegocio,
    formato24h: Boolean,
) {
    val e by modelo.estado.collectAsState()
    val zona = negocio.zonaEmpresa ?: TimeZone.currentSystemDefault()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            Modifier.anchoLegible().fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TituloPantalla(nombre, Modifier.weight(1f))
                    IconButton(onClick = modelo::recargar, content = reporteActualizar)
                }
            }
            if (e.cargando) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            e.error?.let { msg ->
                item {
                    Aviso(msg, TipoAviso.ADVERTENCIA, anunciar = true) {
                        TextButton(onClick = modelo::recargar) { Text("Reintentar") }
                    }
                }
            }
            val dias = e.datos?.dias
            if (dias != null) {
                // A week without a single entry or absence says so instead of seven empty days.
                if (dias.none { it.primeraEntrada != null || it.falta }) item(content = reporteSinChecadas)
                items(dias, key = { it.fecha }) { d -> FilaAsistencia(d, zona, formato24h) }
            }
        }
    }
}

/** Un día de asistencia. */
@Composable
private fun FilaAsistencia(d: DiaAsistencia, zona: TimeZone, formato24h: Boolean) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                TextosAusencias.fecha(d.fecha)?.let { Formatos.fechaLarga(it).replaceFirstChar { c -> c.uppercase() } }
                    ?: d.fecha,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                if (d.programado) {
                    "Programado: ${TextosPatron.hora(d.inicioProgramado, zona, formato24h)} a " +
                        TextosPatron.hora(d.finProgramado, zona, formato24h)
                } else {
                    "Descanso"
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            when {
                d.falta -> Text("Falta", style = MaterialTheme.typography.bodyLarge)
                d.primeraEntrada != null -> {
                    Text(
                        "Entrada ${TextosPatron.hora(d.primeraEntrada, zona, formato24h)} · " +
                            "Salida ${if (d.sinSalida) "sin salida" else TextosPatron.hora(d.ultimaSalida, zona, formato24h)}" +
                            if (d.jornadaAbierta) " (en jornada)" else "",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        "Trabajó ${TextosPatron.duracion(d.minutosTrabajados)}" +
                            (if (d.minutosComida > 0) " · comida ${TextosPatron.duracion(d.minutosComida)}" else "") +
                            (if (d.minutosRetardo > 0) " · retardo ${TextosPatron.duracion(d.minutosRetardo)}" else "") +
                            (if (d.minutosExtra > 0) " · extra ${TextosPatron.duracion(d.minutosExtra)}" else ""),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            d.banderas.forEach { b ->
                Text("• " + TextosPatron.bandera(b), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
