/*
 * Provides fixed Compose content as lambdas built once at top level: a refresh icon, week
 * navigation arrows, two empty-state messages and a note. The icon values take no receiver, so
 * they fit plain slots. The list values use LazyItemScope, so callers can pass them straight in as
 * lazy list items.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same icon and label as hoyActualizar, kept as a separate value.
 */
internal val reporteActualizar: @Composable() () -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = "Actualizar")
    }

/**
 * The AutoMirrored icon flips in right-to-left layouts, so the arrow keeps pointing toward the
 * earlier week.
 */
internal val reporteSemanaAnterior: @Composable() () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = "Semana anterior",
        )
    }

/**
 * Also auto-mirrored, so it points away from reporteSemanaAnterior in either layout direction.
 */
internal val reporteSemanaSiguiente: @Composable() () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "Semana siguiente",
        )
    }

/**
 * Covers a week with no employees, unlike reporteSinChecadas, which covers a week with no check
 * records or absences.
 */
internal val reporteSinEmpleados: @Composable() (LazyItemScope.() -> Unit) = {
                Text(
                    text = "Sin empleados en esta semana.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

/**
 * Uses bodySmall and onSurfaceVariant, so it reads as secondary text. The string is joined with +
 * and keeps its spaces at the end of each piece.
 */
internal val reporteNota: @Composable() (LazyItemScope.() -> Unit) = {
                Text(
                    text = "Calculado con la jornada máxima semanal de ley. Los topes " +
                        "y la clasificación de horas extra dobles y triples están por " +
                        "confirmar. Los reportes completos y la exportación a nómina " +
                        "están en el panel web.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

/**
 * Uses the same bodyLarge style as reporteSinEmpleados.
 */
internal val reporteSinChecadas: @Composable() (LazyItemScope.() -> Unit) = {
                Text(
                    text = "Sin checadas ni faltas en esta semana.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
