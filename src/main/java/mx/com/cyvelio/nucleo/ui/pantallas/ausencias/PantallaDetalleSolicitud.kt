/*
 * Draws one of the employee's absence requests from the state flow of ModeloDetalleSolicitud: its
 * data, its approval progress level by level and, while it is pending, the cancel action with its
 * confirmation dialog. Every action goes to the model.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.ui.componentes.AvanceNiveles
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.DatosDeSolicitud
import mx.com.cyvelio.nucleo.ui.componentes.EtiquetaAusencia
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.ausencias.CancelacionEnCurso
import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloDetalleSolicitud
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias

/** Detalle de una solicitud propia: datos, avance por niveles y, si sigue pendiente, cancelarla. */
@Composable
fun PantallaDetalleSolicitud(
    modelo: ModeloDetalleSolicitud,
    zona: TimeZone,
    formato24h: Boolean,
) {
    val e by modelo.estado.collectAsState()
    val recargar = PantallaDetalleRecargar(modelo)
    val reintentar = PantallaDetalleRecargarBoton(modelo)
    val cerrarAviso = PantallaDetalleCerrarAviso(modelo)
    val s = e.solicitud
    // Until the request arrives there is only the load or its error.
    if (s == null) {
        e.error?.let { msg ->
            Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.TopCenter) {
                Aviso(msg, TipoAviso.ADVERTENCIA, Modifier.anchoLegible()) {
                    TextButton(onClick = reintentar) { Text("Reintentar") }
                }
            }
        } ?: Cargando("Cargando la solicitud…")
        return
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.anchoLegible().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TituloPantalla(TextosAusencias.clase(s.tipo), Modifier.weight(1f))
                EtiquetaAusencia(e.estado ?: s.estado)
                IconButton(onClick = recargar) { Icon(Icons.Filled.Refresh, "Actualizar") }
            }
            if (e.cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
            e.aviso?.let { msg ->
                Aviso(msg, TipoAviso.INFO, anunciar = true) {
                    TextButton(onClick = cerrarAviso) { Text("Entendido") }
                }
            }
            e.error?.let { msg ->
                Aviso(msg, TipoAviso.ADVERTENCIA) {
                    TextButton(onClick = reintentar) { Text("Reintentar") }
                }
            }
            DatosDeSolicitud(s, e.ausencia, zona, formato24h)
            AvanceNiveles(e.pasos, zona, formato24h)
            if (e.puedeCancelar) {
                BotonSecundario("Cancelar solicitud", modelo::abrirCancelacion)
            }
        }
    }
    e.cancelacion?.let { DialogoCancelar(it, modelo) }
}

/** Confirmación de la cancelación con un motivo opcional. */
@Composable
private fun DialogoCancelar(c: CancelacionEnCurso, modelo: ModeloDetalleSolicitud) {
    AlertDialog(
        onDismissRequest = modelo::cerrarCancelacion,
        title = { Text("¿Cancelar tu solicitud?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = c.motivo,
                    onValueChange = modelo::cambiarMotivo,
                    label = { Text("Motivo (opcional)") },
                    enabled = !c.enviando,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (c.enviando) LinearProgressIndicator(Modifier.fillMaxWidth())
                c.error?.let { Aviso(it, TipoAviso.ERROR, anunciar = true) }
            }
        },
        confirmButton = {
            TextButton(onClick = modelo::cancelar, enabled = !c.enviando) { Text("Sí, cancelar") }
        },
        dismissButton = {
            TextButton(onClick = modelo::cerrarCancelacion, enabled = !c.enviando) { Text("No") }
        },
    )
}
