/*
 * Compose pieces for absence requests: a colored status badge, a labeled value row, the request's
 * detail section and a card showing approval progress level by level. DatosDeSolicitud stacks
 * FilaDato rows. Most rows appear only when their source value is present and not blank, but
 * Periodo and Pedida always show. AvanceNiveles turns each PasoAvance into a numbered circle
 * colored by its EstadoPaso, next to text built from that step's decision. Colors come from
 * MaterialTheme and the LocalColoresEstado composition local. Dates use the caller's time zone and
 * 12/24-hour choice.
 */
package mx.com.cyvelio.nucleo.ui.componentes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.datetime.TimeZone

import mx.com.cyvelio.nucleo.api.Ausencia
import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.ausencias.EstadoPaso
import mx.com.cyvelio.nucleo.ausencias.PasoAvance
import mx.com.cyvelio.nucleo.ui.pantallas.semana.EtiquetaEstado
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias

/**
 * La ausencia en su estado, con su color.
 */
@Composable
fun EtiquetaAusencia(estado: String, modifier: Modifier = Modifier) {
    val colors = LocalColoresEstado.current
    // Maps the raw state string to a background/text color pair. Any value other than the three
    // known strings, including one with different letter case, falls back to the neutral
    // surfaceVariant pair. TextosAusencias.estado receives the same raw string for the label.
    val (fondo, texto) = when (estado) {
        "aprobada" -> MaterialTheme.colorScheme.primaryContainer to
            MaterialTheme.colorScheme.onPrimaryContainer

        "pendiente" -> colors.avisoFondo to colors.aviso
        "rechazada" -> colors.peligroFondo to colors.peligro
        else -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    EtiquetaEstado(TextosAusencias.estado(estado), fondo, texto, modifier)
}

/**
 * Un dato de la solicitud: etiqueta con su valor debajo.
 */
@Composable
fun FilaDato(etiqueta: String, valor: String, modifier: Modifier = Modifier) {
    // mergeDescendants makes accessibility services read the label and its value as a single item
    // instead of two separate texts.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
    ) {
        Text(
            etiqueta,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(valor, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Los datos de la solicitud (periodo, detalle, motivo, foto, anulación) y la marca de
 * cuándo se pidió.
 */
@Composable
fun DatosDeSolicitud(
    solicitud: Solicitud,
    ausencia: Ausencia?,
    zona: TimeZone,
    formato24h: Boolean,
) {
    val datos = solicitud.datos
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Uses the Ausencia's period when one is given and otherwise the period in the request
        // data, so this row is always present.
        FilaDato(
            etiqueta = "Periodo",
            valor = ausencia?.let(TextosAusencias::periodo)
                ?: TextosAusencias.periodo(datos),
        )
        val detalle = TextosAusencias.detalle(datos)
        // The row is skipped when detalle returns no entries. Otherwise the entries are joined on
        // one line with " · ".
        if (detalle.isNotEmpty()) {
            FilaDato(etiqueta = "Detalle", valor = detalle.joinToString(" · "))
        }
        // A blank motivo is treated like null, so no empty row appears. The label is "Motivo" only
        // when tipo is "permiso"; every other type shows "Comentario".
        val motivo = datos.motivo?.takeIf { it.isNotBlank() }
        if (motivo != null) {
            FilaDato(
                etiqueta = if (solicitud.tipo == "permiso") "Motivo" else "Comentario",
                valor = motivo,
            )
        }
        // Appears only when the ausencia has a documento. Any estado other than "verificado" or
        // "invalido", including an unknown one, reads as still pending upload.
        ausencia?.documento?.let { documento ->
            val estadoFoto = when (documento.estado) {
                "verificado" -> "Recibida y verificada"
                "invalido" -> "No se pudo verificar; hay que tomarla otra vez"
                else -> "Pendiente de subir"
            }
            FilaDato(etiqueta = "Foto del documento", valor = estadoFoto)
        }
        ausencia?.anulacion?.let { anulacion ->
            val fechaDeRegreso = TextosAusencias.fecha(anulacion.desde)
                ?.let(Formatos::fechaLarga) ?: anulacion.desde
            // quienDio and elMotivo become empty strings when missing or blank. The value then
            // shortens to "Desde el <fecha>" without a dangling " por " or ": ".
            val quienDio = anulacion.usuario?.nombre?.takeIf { it.isNotBlank() }
                ?.let { " por $it" }.orEmpty()
            val elMotivo = anulacion.motivo.takeIf { it.isNotBlank() }
                ?.let { ": $it" }.orEmpty()
            FilaDato(
                etiqueta = "Anulación",
                valor = "Desde el $fechaDeRegreso$quienDio$elMotivo",
            )
        }
        // Cuándo se pidió y, si hay evento, su folio.
        val pedida = Formatos.fechaYHoraIso(solicitud.creadoEn, zona, formato24h) +
            (solicitud.evento?.let { " · folio ${it.seq}" } ?: "")
        FilaDato(etiqueta = "Pedida", valor = pedida)
    }
}

/**
 * Los niveles de autorización de la solicitud: el estado de cada uno, quién decidió,
 * cuándo y, en el nivel en curso, a quién le toca.
 */
@Composable
fun AvanceNiveles(
    pasos: List<PasoAvance>,
    zona: TimeZone,
    formato24h: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalColoresEstado.current
    Card(
        border = CardDefaults.outlinedCardBorder(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        modifier = modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Autorización",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.semantics { heading() },
            )
            // An empty list shows only this placeholder, and the forEach below draws nothing.
            if (pasos.isEmpty()) {
                Text(
                    text = "Sin niveles de autorización.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            pasos.forEach { avance ->
                val neutro = MaterialTheme.colorScheme.surfaceVariant to
                    MaterialTheme.colorScheme.onSurfaceVariant
                // Both this when and the verbo when are expressions with no else branch. A new
                // EstadoPaso value will therefore not compile until each handles it. Only
                // approved, rejected and in-progress steps get their own colors; all the others
                // share the neutral pair.
                val (fondo, texto) = when (avance.estado) {
                    EstadoPaso.APROBADO -> MaterialTheme.colorScheme.primary to
                        MaterialTheme.colorScheme.onPrimary

                    EstadoPaso.RECHAZADO -> colors.peligroFondo to colors.peligro
                    EstadoPaso.CANCELADO -> neutro
                    EstadoPaso.EN_CURSO -> colors.avisoFondo to colors.aviso
                    EstadoPaso.POR_VENIR -> neutro
                    EstadoPaso.OMITIDO -> neutro
                    EstadoPaso.NO_NECESARIO -> neutro
                }
                val decision = avance.decision
                val verbo = when (avance.estado) {
                    // A null decision, or one whose automatica is false or null, gives "Aprobó".
                    EstadoPaso.APROBADO -> if (decision?.automatica == true) {
                        "Aprobada automáticamente"
                    } else {
                        "Aprobó"
                    }

                    EstadoPaso.RECHAZADO -> "Rechazó"
                    EstadoPaso.CANCELADO -> "Se canceló"
                    EstadoPaso.EN_CURSO -> "Esperando su decisión"
                    EstadoPaso.POR_VENIR -> "Después"
                    EstadoPaso.OMITIDO -> "Se omitió (no hay quién autorice en este nivel)"
                    EstadoPaso.NO_NECESARIO -> "No fue necesario"
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.semantics(mergeDescendants = true) {},
                ) {
                    // A fixed 28dp circle holding the level number, painted with the pair chosen
                    // above so the state is visible at a glance.
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .size(28.dp)
                            .background(fondo, CircleShape),
                    ) {
                        Text(
                            text = avance.nivel.toString(),
                            color = texto,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // weight(1f) gives this column all the row width left after the circle and the
                    // 12dp gap, so long texts wrap instead of pushing past the edge.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // For example, level 2 marked as respaldo reads "Nivel 2: <level type
                        // text> (respaldo)".
                        Text(
                            text = "Nivel ${avance.nivel}: " +
                                TextosAusencias.nivel(avance.nivelTipo) +
                                if (avance.respaldo) " (respaldo)" else "",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Each piece becomes empty when its data is missing. A step with no
                        // decision shows just the verb, such as "Después". A full one reads like
                        // "Rechazó · <nombre> (como dueño) · <fecha y hora>".
                        val quien = decision?.usuario?.nombre?.takeIf { it.isNotBlank() }
                            ?.let { " · $it" }.orEmpty()
                        val comoDueno =
                            if (decision?.comoDueno == true) " (como dueño)" else ""
                        val cuando = decision?.creadoEn?.let {
                            " · " + Formatos.fechaYHoraIso(it, zona, formato24h)
                        }.orEmpty()
                        // Only a rejected step switches this line to the danger color; every other
                        // state uses onSurface.
                        Text(
                            text = verbo + quien + comoDueno + cuando,
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (avance.estado == EstadoPaso.RECHAZADO) {
                                colors.peligro
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                        )
                        // The decision comment is shown inside guillemets only when it is not
                        // blank.
                        decision?.comentario?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                text = "«$it»",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        if (avance.estado == EstadoPaso.EN_CURSO) {
                            // Lists the approvers marked as asignado. If none are marked, it falls
                            // back to every approver of the level, and with no approvers at all
                            // the "Le toca a" line is left out.
                            val quienesPodrian = avance.aprobadores
                                .filter { it.asignado }
                                .ifEmpty { avance.aprobadores }
                            if (quienesPodrian.isNotEmpty()) {
                                Text(
                                    text = "Le toca a: " +
                                        quienesPodrian.joinToString(", ") { it.nombre },
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
