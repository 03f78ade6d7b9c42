/*
 * Renders the status label and header of the user's week view. EtiquetaSemana turns a raw status
 * string into a color pair and a text, then hands both to EtiquetaEstado. Encabezado stacks that
 * label with an in-progress note when the week is not finished. Below it comes at most one of
 * three lines: the confirmation with its folio, a notice that the confirmation lapsed, or the
 * signing deadline. A last note depends on the loaded week data rather than on SemanaYo.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.SemanaYo
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.modelos.semana.EstadoMiSemana
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/** Etiqueta con el estado de la semana; el color depende del estado. */
@Composable
fun EtiquetaSemana(estado: String) {
    val colores = LocalColoresEstado.current
    // Only "confirmada" uses the primary container colors. "en_aclaracion" and "sin_respuesta"
    // share the warning palette, and any other string, unknown or empty included, falls back to
    // surface variant.
    val (fondo, colorTexto) = when (estado) {
        "confirmada" ->
            MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
        "en_aclaracion", "sin_respuesta" ->
            colores.avisoFondo to colores.aviso
        else ->
            MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The same raw string picks both the colors and the displayed text.
    EtiquetaEstado(TextosSemana.estado(estado), fondo, colorTexto)
}

/** Encabezado: estado vigente de la SEMANA + folio + caducidad. */
@Composable
private fun Encabezado(
    yo: SemanaYo,
    semana: EstadoMiSemana,
    zone: TimeZone,
    formato24h: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label shows TextosSemana.estadoVisible(yo), not yo.estado directly, so its text can
        // differ from the status the branches below test.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Una semana EN CURSO todavía no se cierra: se le dice junto a la etiqueta.
            EtiquetaSemana(TextosSemana.estadoVisible(yo))
            if (!yo.terminada) {
                Text(
                    text = "En curso",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Confirmada y vigente: muéstrala, con su folio.
        val confirmacion = yo.confirmacion
        // An existing confirmation, current or not, always takes precedence over the deadline. The
        // deadline shows only when there is no confirmation and the week is pending, finished and
        // confirmable, with venceEn set. For example, terminada false hides the deadline even when
        // venceEn exists.
        if (confirmacion != null && confirmacion.vigente) {
            Text(
                text = buildString {
                    append("Confirmaste esta semana el ")
                    // The timestamp is rendered in the given zone, using 12- or 24-hour time
                    // according to formato24h.
                    append(Formatos.fechaYHoraIso(confirmacion.confirmadaEn, zone, formato24h))
                    append(" · folio ").append(confirmacion.seq).append('.')
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        } else if (confirmacion != null) {
            // La confirmación ya no está vigente: la semana cambió después.
            Aviso(
                "Tu semana cambió después de que la confirmaste (por ejemplo, por un ajuste). Revísala y vuelve a firmarla.",
                TipoAviso.INFO,
            )
        } else if (yo.estado == "pendiente" && yo.terminada && yo.puedeConfirmar && yo.venceEn != null) {
            // Caducidad visible.
            Text(
                text = "Tienes hasta el " +
                    "${Formatos.fechaYHoraIso(yo.venceEn, zone, formato24h)} para confirmarla.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Cerró pero sin respuesta: todavía se puede firmar o aclarar.
        val datos = semana.datos
        // This check reads semana.datos, so it can appear together with any branch above. When
        // datos is null, the safe call skips it.
        if (datos?.estado == "sin_respuesta" && yo.puedeConfirmar) {
            Text(
                text = "No la confirmaste a tiempo, pero todavía puedes firmarla o pedir una aclaración.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
