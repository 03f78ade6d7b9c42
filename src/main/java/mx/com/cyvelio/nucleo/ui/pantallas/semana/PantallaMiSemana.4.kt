/*
 * Two private composables with no state of their own: one picks the week's actions from permission
 * flags, the other shows a clarification and its replies in a bordered card. Whether a button
 * appears depends only on the SemanaYo flags. The text explaining why the week can't be signed
 * comes from EstadoMiSemana, so it appears only when that flag and the message are both set. Both
 * timestamps go through Formatos using the caller's time zone and 24-hour preference. Taps are
 * passed back through the callbacks the caller supplies.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.ItemAclaracion
import mx.com.cyvelio.nucleo.api.SemanaYo
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.modelos.semana.EstadoMiSemana
import mx.com.cyvelio.nucleo.ui.textos.Formatos

// The week's action buttons (sign the week, or show why it cannot be signed,
// and ask for a clarification) and the card that shows a clarification with its replies.

@Composable
private fun Acciones(
    yo: SemanaYo,
    semana: EstadoMiSemana,
    alFirmar: () -> Unit,
    alAclarar: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // When signing is allowed, the reason text is never shown, even if motivoNoFirmar is set.
        // When signing is not allowed and motivoNoFirmar is null, nothing takes the button's
        // place.
        if (yo.puedeConfirmar) {
            BotonGrande(texto = "Firmar mi semana", onClick = alFirmar, icono = Icons.Filled.Create)
        } else {
            semana.motivoNoFirmar?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // This check does not depend on the signing branch, so the sign button and the
        // clarification button can appear together, or neither can.
        if (yo.puedeAclarar) {
            BotonSecundario(texto = "Pedir una aclaración", onClick = alAclarar)
        }
    }
}

@Composable
private fun Aclaracion(aclaracion: ItemAclaracion, zone: TimeZone, formato24h: Boolean) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Tu aclaración · ${Formatos.fechaYHoraIso(aclaracion.creadaEn, zone, formato24h)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(text = aclaracion.texto, style = MaterialTheme.typography.bodyLarge)
            // The waiting note appears only when there are no replies. Otherwise the loop below
            // lists every reply in list order.
            if (aclaracion.respuestas.isEmpty()) {
                Text(
                    text = "Esperando respuesta de tu empleador.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            for (respuesta in aclaracion.respuestas) {
                // Every reply, including the first, starts with a divider, which separates it from
                // the clarification text above.
                HorizontalDivider()
                // Both parts of the header are optional. A named responder adds " de <nombre>",
                // and a reply time adds " · <fecha>". With both null the header is just
                // "Respuesta".
                val quien = respuesta.respondidaPor?.nombre?.let { " de $it" } ?: ""
                val cuando = respuesta.respondidaEn
                    ?.let { " · ${Formatos.fechaYHoraIso(it, zone, formato24h)}" }
                    .orEmpty()
                Text(
                    text = "Respuesta$quien$cuando",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                respuesta.comentario?.let {
                    Text(text = it, style = MaterialTheme.typography.bodyLarge)
                }
                // Only whether an adjustment id is present matters here. The id itself is never
                // shown, and the text sends the user to the Ajustes screen.
                if (respuesta.ajusteId != null) {
                    Text(
                        text = "Te propuso un ajuste: revísalo en Ajustes.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
