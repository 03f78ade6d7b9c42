/*
 * Builds the employee screen as items of a lazy list: a header with title, search button,
 * active/dismissed filter chips, an optional organigram button and a loading bar, then add
 * controls and notices, an empty-state text and one row per employee. Every screen value is read
 * through estadoPantalla(estado), so the chips, notices and rows all follow the same state. The
 * chips only call empleados.verBajas, and the list changes once the verBajas flag read here
 * changes.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoNegocio
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloEmpleados

/** Acción pendiente sobre un empleado, guardada en el estado de la pantalla. */
private fun accionPantalla(state: MutableState<Accion?>) = state.value

// Contenido de la lista: cabecera con filtros, alta, avisos, estado vacío y filas de empleados.
private fun LazyListScope.listaEmpleados(
    puedeEditar: Boolean,
    negocio: EstadoNegocio,
    empleados: ModeloEmpleados,
    alOrganigrama: (() -> Unit)?,
    estado: State<EstadoEmpleados>,
    alAgregar: () -> Unit,
    seleccion: MutableState<Accion?>,
) {
    // The whole header is one item, so title, chips and progress bar scroll together.
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TituloPantalla("Empleados", modifier = Modifier.weight(1f))
            // remember keyed on empleados keeps the same click reference across recompositions
            // until a different model instance arrives.
            IconButton(onClick = remember(empleados) { empleados::buscar }) {
                Icon(
                    Icons.Filled.Search,
                    contentDescription = "",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Both chips read the same verBajas flag, so exactly one is selected: "Activos" passes
            // false and "Bajas" passes true.
            FilterChip(
                selected = !estadoPantalla(estado).verBajas,
                onClick = remember(empleados) { { empleados.verBajas(false) } },
                label = { Text("Activos") },
                modifier = Modifier.heightIn(min = 48.dp),
            )
            FilterChip(
                selected = estadoPantalla(estado).verBajas,
                onClick = remember(empleados) { { empleados.verBajas(true) } },
                label = { Text("Bajas") },
                modifier = Modifier.heightIn(min = 48.dp),
            )
            // A null callback hides the organigram button entirely.
            alOrganigrama?.let {
                BotonTexto("Organigrama", it)
            }
        }
        if (estadoPantalla(estado).cargando) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
    // The add controls appear only with edit permission in the active view: with puedeEditar true
    // and verBajas true, neither the button nor the branch warning is shown.
    if (puedeEditar && !estadoPantalla(estado).verBajas) {
        item {
            // El alta exige al menos una sucursal: sin ella el botón se
            // deshabilita y se muestra un aviso aparte.
            BotonGrande(
                texto = "Agregar empleado",
                alHacerClick = alAgregar,
                icono = Icons.Filled.Add,
                habilitado = !negocio.sinSucursales,
            )
        }
        if (negocio.sinSucursales) {
            item { Aviso("Registra una sucursal para poder agregar empleados.", TipoAviso.ADVERTENCIA) }
        }
    }
    // The read-only notice does not depend on the filter, so it shows in both views.
    if (!puedeEditar) {
        item { Aviso("Solo puedes consultar a los empleados.", TipoAviso.INFO) }
    }
    // The notice and the error each add an item only when their message is non-null, and the error
    // is shown as retryable.
    estadoPantalla(estado).aviso?.let { mensaje ->
        item { avisoEmpleados(mensaje, empleados) }
    }
    estadoPantalla(estado).error?.let { mensaje ->
        item { Aviso(mensaje, TipoAviso.ADVERTENCIA, reintentable = true) }
    }
    // The empty text needs all three conditions, so a failed load shows only the error and a
    // running load shows only the progress bar.
    if (
        !estadoPantalla(estado).cargando && estadoPantalla(estado).empleados.isEmpty() &&
        estadoPantalla(estado).error == null
    ) {
        item {
            Text(
                if (estadoPantalla(estado).verBajas) {
                    "No hay empleados dados de baja."
                } else {
                    "Aún no tienes empleados."
                },
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
    // Keying rows by id keeps each row's identity when the list changes, so ids must be unique
    // within the list, since lazy list keys may not repeat.
    items(
        estadoPantalla(estado).empleados,
        key = { empleado -> empleado.id },
    ) { empleado ->
        filaEmpleado(empleado, negocio, puedeEditar, estado, seleccion)
    }
}
