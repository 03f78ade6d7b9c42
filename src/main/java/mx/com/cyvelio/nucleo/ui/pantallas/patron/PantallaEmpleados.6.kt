/*
 * Renders one employee as a clickable list item. A weighted left column holds the name, a joined
 * detail line and an optional photo badge, and a right-hand status area is chosen from the
 * employee's active and kiosk flags plus the nullable phone state passed in by the caller. Nothing
 * is stored: each recomposition reads the status colors from the composition local and rebuilds
 * the row from the Empleado.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.ui.tema.ColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

// This part draws the row of one employee: name, contact line, status and kiosk details.
@Composable
private fun FilaEmpleado(
    empleado: Empleado,
    telefonoActivo: Boolean?,
    onClick: () -> Unit,
) {
    // estado supplies the warning color used for the photo badge, the missing-consent note, the
    // active phone on kiosk staff and "Sin activar".
    val estado: ColoresEstado = LocalColoresEstado.current
    val cargo = empleado.cargo
    // Empty content padding is passed here, so the 16dp inset comes from the inner Row.
    ItemLista(onClick = onClick, contentPadding = PaddingValues(), verticalAlignment = Alignment.Top) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) gives the text column all the width left after the capped status area.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(empleado.nombre, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // listOfNotNull drops missing parts. For example, a null cargo, telefono "555" and
                // fechaBaja X give "555 · Baja: X". If all three are null the list is empty and
                // the line is skipped.
                val linea = listOfNotNull(
                    cargo,
                    empleado.telefono,
                    empleado.fechaBaja?.let { "Baja: $it" },
                )
                if (linea.isNotEmpty()) {
                    Text(
                        linea.joinToString(" · "),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The badge appears only when insigniaFoto returns a non-null text.
                TextosPatron.insigniaFoto(empleado)?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = estado.aviso,
                    )
                }
            }
            // Status column is capped so long labels wrap instead of squeezing the name.
            val ancho = Modifier.widthIn(max = 112.dp)
            // The first matching branch wins. Inactive employees show no status. Kiosk-only ones
            // show the kiosk block whatever telefonoActivo is. Otherwise true or false picks a
            // label, and null shows nothing.
            when {
                !empleado.activo -> Unit
                empleado.soloKiosco -> {
                    Column(horizontalAlignment = Alignment.End, modifier = ancho) {
                        Text(
                            "Checa en el kiosco",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary,
                            textAlign = TextAlign.End,
                        )
                        // Comparing with false means a null consent shows no warning. Only an
                        // explicit false does.
                        if (empleado.consentimientoBiometrico == false) {
                            Text(
                                "Falta su consentimiento",
                                style = MaterialTheme.typography.labelMedium,
                                color = estado.aviso,
                                textAlign = TextAlign.End,
                            )
                        }
                        // For kiosk-only staff an active phone is shown in the warning color,
                        // unlike the primary-colored label in the non-kiosk branch.
                        if (telefonoActivo == true) {
                            Text(
                                "Con teléfono activo",
                                style = MaterialTheme.typography.labelMedium,
                                color = estado.aviso,
                                textAlign = TextAlign.End,
                            )
                        }
                    }
                }
                telefonoActivo == true -> Text(
                    "Teléfono activo",
                    modifier = ancho,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.End,
                )
                // False and null differ here: false shows "Sin activar", while null matches no
                // branch and leaves the status area empty.
                telefonoActivo == false -> Text(
                    "Sin activar",
                    modifier = ancho,
                    style = MaterialTheme.typography.labelLarge,
                    color = estado.aviso,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}
