/*
 * Draws the employee's "Mis solicitudes" screen from the state flow of ModeloMisSolicitudes (the
 * absence summary, buttons to ask for each class of absence, the pending-only filter and the paged
 * list), plus the request card shared with the employer's inbox and the absences card of the home
 * screen. The list is built with the small PantallaMisSolicitudes* helpers beside this file.
 * This file is not named PantallaMisSolicitudes.kt: the object ComposableSingletons$PantallaMisSolicitudesKt
 * beside it already holds the JVM class name the Compose compiler would give such a file.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.ClasesAusencia
import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.EtiquetaAusencia
import mx.com.cyvelio.nucleo.ui.componentes.Subtitulo
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.ResumenAusencias
import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloMisSolicitudes
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/**
 * Las solicitudes de ausencia del empleado. [alCrear] recibe la clase a pedir y [alDetalle] el
 * id de la solicitud tocada.
 */
@Composable
fun PantallaMisSolicitudes(
    modelo: ModeloMisSolicitudes,
    zona: TimeZone,
    formato24h: Boolean,
    alCrear: (clase: String) -> Unit,
    alDetalle: (id: String) -> Unit,
) {
    val e by modelo.estado.collectAsState()
    // Each return to the screen reloads the list and the summary; the first one is the load of init.
    LifecycleResumeEffect(modelo) {
        modelo.alMostrar()
        PantallaMisSolicitudesPauseOrDispose()
    }
    val recargar = PantallaMisSolicitudesRecargar(modelo)
    // One read of the list: the lazy list's count, keys and items all come from it.
    val solicitudes = e.solicitudes
    val clave = PantallaMisSolicitudesClave(solicitudes) { it.id }
    val tipo = PantallaMisSolicitudesTipoContenido(solicitudes, null)
    val cargarMas = PantallaMisSolicitudesCargarMas(modelo)
    val cerrarAviso = PantallaMisSolicitudesCerrarAviso(modelo)
    val reintentar = PantallaMisSolicitudesRecargarVacio(modelo)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            Modifier.anchoLegible().fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TituloPantalla("Mis solicitudes", Modifier.weight(1f))
                    IconButton(onClick = recargar) { Icon(Icons.Filled.Refresh, "Actualizar") }
                }
            }
            e.resumen?.let { r -> item { Resumen(r) } }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    BotonGrande(TextosAusencias.tituloSolicitar(ClasesAusencia.VACACIONES),
                        { alCrear(ClasesAusencia.VACACIONES) })
                    BotonSecundario(TextosAusencias.tituloSolicitar(ClasesAusencia.PERMISO),
                        { alCrear(ClasesAusencia.PERMISO) })
                    BotonSecundario(TextosAusencias.tituloSolicitar(ClasesAusencia.INCAPACIDAD),
                        { alCrear(ClasesAusencia.INCAPACIDAD) })
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = !e.soloPendientes,
                        onClick = { modelo.verSoloPendientes(false) },
                        label = { Text("Todas") },
                        modifier = Modifier.heightIn(min = 48.dp),
                    )
                    FilterChip(
                        selected = e.soloPendientes,
                        onClick = { modelo.verSoloPendientes(true) },
                        label = { Text(TextosAusencias.estado("pendiente")) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    )
                }
            }
            if (e.cargando) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            e.aviso?.let { msg ->
                item {
                    Aviso(msg, TipoAviso.INFO, anunciar = true) {
                        TextButton(onClick = cerrarAviso) { Text("Entendido") }
                    }
                }
            }
            e.error?.let { msg ->
                item {
                    Aviso(msg, TipoAviso.ADVERTENCIA, anunciar = true) {
                        TextButton(onClick = reintentar) { Text("Reintentar") }
                    }
                }
            }
            if (!e.cargando && e.error == null && solicitudes.isEmpty()) {
                item {
                    Text(
                        if (e.soloPendientes) "No tienes solicitudes por autorizar."
                        else "Todavía no tienes solicitudes.",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            items(solicitudes.size, key = clave, contentType = tipo) { i ->
                PantallaMisSolicitudesElemento(i, solicitudes, alDetalle, zona, formato24h)
            }
            // A cursor means the server has another page.
            if (e.siguienteCursor != null) {
                item {
                    if (e.cargandoMas) LinearProgressIndicator(Modifier.fillMaxWidth())
                    else BotonSecundario("Ver más", cargarMas)
                }
            }
        }
    }
}

/** Saldo de vacaciones y solicitudes por autorizar. */
@Composable
private fun Resumen(r: ResumenAusencias) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        r.saldo?.let { s ->
            Text(
                "Vacaciones: " + TextosSemana.cantidad(s.totales.disponibles, "día disponible", "días disponibles"),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        r.porAutorizar?.takeIf { it > 0 }?.let { n ->
            Text(
                (if (r.masPorAutorizar) "Más de " else "") +
                    TextosSemana.cantidad(n, "solicitud por autorizar", "solicitudes por autorizar"),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Tarjeta de una solicitud: clase, periodo, estado y cuándo se pidió. Con [mostrarAutor] (la
 * bandeja del patrón) encabeza con el nombre de quien la pide.
 */
@Composable
fun TarjetaSolicitud(
    solicitud: Solicitud,
    zona: TimeZone,
    formato24h: Boolean,
    alAbrir: () -> Unit,
    mostrarAutor: Boolean = false,
) {
    Card(
        onClick = alAbrir,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (mostrarAutor) {
                Text(solicitud.empleado.nombre, style = MaterialTheme.typography.titleMedium)
            }
            Text(
                TextosAusencias.clase(solicitud.tipo),
                style = if (mostrarAutor) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.titleMedium,
            )
            Text(TextosAusencias.periodo(solicitud.datos), style = MaterialTheme.typography.bodyMedium)
            Text(
                "Pedida " + Formatos.fechaYHoraIso(solicitud.creadoEn, zona, formato24h),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            EtiquetaAusencia(solicitud.estado)
        }
    }
}

/**
 * Tarjeta de ausencias del inicio: saldo de vacaciones, lo que está por autorizar, la próxima
 * ausencia y el próximo festivo. Tocarla abre "Mis solicitudes".
 */
@Composable
fun TarjetaAusenciasInicio(resumen: ResumenAusencias?, alAbrir: () -> Unit) {
    Card(
        onClick = alAbrir,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Subtitulo("Vacaciones y permisos")
            if (resumen != null) {
                Resumen(resumen)
                resumen.proximas.firstOrNull()?.let { a ->
                    Text(
                        "Próxima: ${TextosAusencias.clase(a.clase)}, ${TextosAusencias.periodo(a)}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                resumen.proximosFestivos.firstOrNull()?.let { f ->
                    Text(
                        "Próximo festivo: ${TextosAusencias.festivo(f)}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Text(
                "Pide vacaciones o un permiso y revisa tus solicitudes.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
