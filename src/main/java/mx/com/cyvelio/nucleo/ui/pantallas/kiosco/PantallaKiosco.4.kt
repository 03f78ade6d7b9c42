/*
 * Renders the administrator dialog of a kiosk tablet from an EstadoPantallaKiosco snapshot and
 * passes every action on to ModeloKiosco. The dialog only reads state: sending pending punches,
 * retrying, discarding and checking with the server are all calls on the model. Their effects show
 * up when a new kiosco value arrives on recomposition. A locally remembered item drives a second
 * confirmation dialog, so a discard reaches the model only after an explicit confirm. Rejected
 * entries are listed with their formatted device time and error text, and permiteReintentar
 * decides which of them offer a retry.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.cola.ErrorCola
import mx.com.cyvelio.nucleo.kiosco.ElementoColaKiosco
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.EstadoPantallaKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloKiosco
import mx.com.cyvelio.nucleo.ui.plataforma.FijacionKiosco
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosKiosco
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/**
 * Stays open until alCerrar runs, either from the Cerrar button or a dismiss request; formato24h
 * and kiosco.zona only affect how rejected punch times are printed.
 */
@Composable
private fun DialogoAdmin(
    kiosco: EstadoPantallaKiosco,
    modelo: ModeloKiosco,
    formato24h: Boolean,
    alCerrar: () -> Unit,
) {
    // Holds the rejected item awaiting discard confirmation and survives recompositions caused by
    // new kiosco values; null means no confirmation is shown.
    var seleccionado by remember { mutableStateOf<ElementoColaKiosco?>(null) }

    AlertDialog(
        onDismissRequest = alCerrar,
        title = { Text("Esta tablet es el kiosco") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Any fijacion value other than the two named modes falls through to the unpinned
                // message.
                val estadoFijacion = when (kiosco.fijacion) {
                    FijacionKiosco.DISPOSITIVO_DUENO ->
                        "Pantalla fija: la app administra esta tablet (solo se sale con «Salir del modo kiosco» y la cuenta del dueño o de un supervisor)."
                    FijacionKiosco.FIJACION_PANTALLA ->
                        "Pantalla fijada con la función del sistema. Para que nadie pueda salir, haz que la app administre la tablet (ver el manual)."
                    else ->
                        "La pantalla no está fijada: activa «Fijar pantalla» en los ajustes de seguridad de la tablet."
                }
                Text(estadoFijacion, style = MaterialTheme.typography.bodyMedium)

                // With porEnviar 1 the verb is singular ("enviará") and with 3 it is plural
                // ("enviarán"); the noun phrase comes from TextosSemana.cantidad, which is given
                // both forms, and zero replaces the whole sentence.
                Text(
                    if (kiosco.porEnviar == 0) "Todo está enviado."
                    else "${TextosSemana.cantidad(kiosco.porEnviar, "checada sigue", "checadas siguen")} en la " +
                        "tablet y se ${if (kiosco.porEnviar == 1) "enviará" else "enviarán"} al haber internet.",
                    style = MaterialTheme.typography.bodyLarge,
                )

                if (kiosco.porEnviar > 0) {
                    // Enabled only while online and not already syncing, so repeated taps cannot
                    // start a second send; the label reads "Enviando…" for the duration.
                    BotonSecundario(
                        texto = if (kiosco.sincronizando) "Enviando…" else "Enviar ahora",
                        alPulsar = modelo::enviarPendientes,
                        enabled = kiosco.enLinea && !kiosco.sincronizando,
                    )
                }

                if (kiosco.rechazadas.isNotEmpty()) {
                    HorizontalDivider()
                    Text("No aceptadas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    kiosco.rechazadas.forEach { item ->
                        Column {
                            Text(
                                "${item.nombreCorto} · ${item.tipo.texto} · " +
                                    Formatos.fechaYHoraIso(item.horaDispositivo, kiosco.zona, formato24h),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // Both arguments are null when the item carries no error, and
                            // TextosKiosco.rechazo receives them as they are.
                            Text(
                                TextosKiosco.rechazo(item.error?.codigo, item.error?.detalle),
                                style = MaterialTheme.typography.bodyMedium,
                                color = LocalColoresEstado.current.peligro,
                            )
                            Row {
                                // Solo se ofrece reintentar lo rechazado con estado 402;
                                // los demás rechazos se pueden descartar.
                                if (permiteReintentar(item.error)) {
                                    // The retry is keyed by idCliente rather than by position in
                                    // the list, so it targets the same item even if rechazadas
                                    // changes between compositions.
                                    TextButton(onClick = { modelo.reintentar(item.idCliente) }) {
                                        Text("Reintentar")
                                    }
                                }
                                // Only records the item; the actual modelo.descartar call happens
                                // in the confirmation dialog below.
                                TextButton(onClick = { seleccionado = item }) { Text("Descartar") }
                            }
                        }
                    }
                }

                HorizontalDivider()
                Text(
                    "Para dejar de usar esta tablet como kiosco, toca «Salir del modo kiosco» " +
                        "(arriba a la derecha) y entra con la cuenta del dueño o de un supervisor de esta sucursal. " +
                        "El dueño también la puede desactivar desde el panel web (Sucursales, Kioscos).",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Disabled while comprobando is true, so checks cannot overlap; the optional
                // mensaje below is printed only when it is non-null.
                BotonSecundario(
                    texto = if (kiosco.comprobando) "Comprobando…" else "Comprobar con el servidor",
                    alPulsar = modelo::comprobarConServidor,
                    enabled = !kiosco.comprobando,
                )
                kiosco.mensaje?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        },
        confirmButton = { TextButton(onClick = alCerrar) { Text("Cerrar") } },
    )

    // Composed after the main dialog so it appears over it. Confirming discards by idCliente and
    // clears the selection, while cancel or dismiss only clears it and leaves the item in
    // rechazadas.
    seleccionado?.let { item ->
        AlertDialog(
            onDismissRequest = { seleccionado = null },
            title = { Text("Eliminar del kiosco") },
            text = {
                Text(
                    "Se eliminará esta checada. Úsalo solo si ya está " +
                        "registrada en otro lado.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { modelo.descartar(item.idCliente); seleccionado = null },
                ) { Text("Eliminar", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { seleccionado = null }) { Text("Cancelar") } },
        )
    }
}

/**
 * A null error has no status, so the safe call yields null and the comparison is false; only a
 * status of exactly 402 allows a retry.
 */
private fun permiteReintentar(error: ErrorCola?): Boolean = error?.status == 402
