/*
 * Renders two read-only Compose screens: an organization chart and a weekly calendar of who on the
 * team is absent. Each screen collects its model's `estado` flow and builds one LazyColumn with a
 * header, controls, an optional error notice, a summary and keyed rows. User actions such as
 * reload, collapse, week navigation and chip toggles go only to model methods, and the screen
 * redraws from the next state the model emits. The row composables draw rows the model has already
 * prepared, and `descripcion` builds each absence line on a person's card.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlinx.datetime.LocalDate

import mx.com.cyvelio.nucleo.api.Ausencia
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.componentes.EtiquetaAusencia
import mx.com.cyvelio.nucleo.ui.modelos.patron.DiaEquipo
import mx.com.cyvelio.nucleo.ui.modelos.patron.FilaOrganigrama
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloCalendarioEquipo
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloOrganigrama
import mx.com.cyvelio.nucleo.ui.modelos.patron.PersonaAusente
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/** Tope de niveles de sangría en el organigrama. */
private const val MAX_SANGRIA = 6

// --- Organigrama ------------------------------------------------------------

/**
 * Organigrama de la organización: quién reporta a quién.
 *
 * - Solo lectura: jefes, áreas y puestos se gestionan en el panel web.
 * - El dueño puede además incluir a las personas dadas de baja.
 */
@Composable
fun PantallaOrganigrama(modelo: ModeloOrganigrama, esDueno: Boolean) {
    // `collectAsState` recomposes on every new `estado` emission, so all reads below see one
    // consistent snapshot for that composition.
    val estado by modelo.estado.collectAsState()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Header, controls, notices and rows share one LazyColumn so they scroll together; only
        // the node rows at the end carry keys.
        LazyColumn(
            Modifier.anchoLegible().fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TituloPantalla("Organigrama", modifier = Modifier.weight(1f))
                    // The same `recargar` action backs the retry button on the error notice.
                    IconButton(onClick = modelo::recargar) {
                        Icon(Icons.Filled.Refresh, "Actualizar el organigrama")
                    }
                }
                Text(
                    "Quién reporta a quién. Las solicitudes se autorizan por esta cadena. Para " +
                        "cambiar jefes, áreas o puestos, usa el panel web.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            item {
                // Controles compactos: chip de bajas (solo dueño) y, si hay colapsados,
                // "mostrar todo".
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chip is shown only to the owner. It reflects `estado.incluirBajas` and
                    // asks `verBajas` for the opposite value, so the chip changes only after the
                    // model emits the new state.
                    if (esDueno) {
                        FilterChip(
                            selected = estado.incluirBajas,
                            onClick = { modelo.verBajas(!estado.incluirBajas) },
                            label = { Text("Incluir bajas") },
                            modifier = Modifier.heightIn(min = 48.dp),
                        )
                    }
                    if (estado.colapsados.isNotEmpty()) {
                        BotonTexto("Mostrar todo", modelo::expandirTodo)
                    }
                }
                // The bar shows below the controls while `cargando` is true, and any data already
                // in `estado` keeps rendering under it.
                if (estado.cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            // The error notice comes before the data block, so it sits above any chart that is
            // still present; `anunciar = true` is passed so the notice is announced as it appears.
            estado.error?.let { error ->
                item {
                    Aviso(
                        error,
                        tipo = TipoAviso.ADVERTENCIA,
                        anunciar = true,
                        acciones = { TextButton(onClick = modelo::recargar) { Text("Reintentar") } },
                    )
                }
            }

            // The summary and empty-state messages need `datos`. The node rows further down come
            // from `estado.filas` and render whether or not `datos` is null.
            estado.datos?.let { datos ->
                item {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                            // Datos contiguos = una sola región para el lector de pantalla.
                            .semantics(mergeDescendants = true) {},
                    ) {
                        Text(
                            datos.raiz.empresa.nombre,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Blank owner names are dropped before counting, so with two owners where
                        // one is blank the label is the singular "Dueño: ". With no usable name
                        // the line is left out.
                        val duenos = datos.raiz.duenos.map { it.nombre }.filter { it.isNotBlank() }
                        if (duenos.isNotEmpty()) {
                            Text(
                                (if (duenos.size == 1) "Dueño: " else "Dueños: ") + duenos.joinToString(", "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // In branch mode the count is prefixed with "Tu equipo:". Both forms take
                        // singular or plural wording from `TextosSemana.cantidad` and
                        // `datos.total`.
                        val texto =
                            if (estado.esRama) "Tu equipo: ${TextosSemana.cantidad(datos.total, "persona", "personas")}"
                            else TextosSemana.cantidad(datos.total, "persona", "personas")
                        Text(
                            texto,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    HorizontalDivider()
                }

                // Rama vacía: todavía nadie le reporta.
                if (estado.esRama && datos.nodos.isEmpty()) {
                    // For an empty branch this message shows even during loading. The general
                    // empty message below waits for `cargando` to be false, so it does not appear
                    // before the first load finishes.
                    item {
                        Aviso(
                            "Todavía no tienes personas a tu cargo. Cuando te asignen a quién " +
                                "reportar, aparecerán aquí y podrás aprobar su tiempo libre.",
                            TipoAviso.INFO,
                        )
                    }
                } else if (datos.nodos.isEmpty() && !estado.cargando) {
                    item { Aviso("Aún no hay personas en el organigrama.", TipoAviso.INFO) }
                }
            }

            // Rows come from the model's flattened `filas`, not `datos.nodos`, so collapsed
            // branches are already left out. Keys are node ids, which must be unique across
            // `filas` because LazyColumn rejects duplicate keys.
            items(estado.filas, key = { it.nodo.id }) { fila ->
                FilaNodo(fila = fila, alAlternar = { modelo.alternar(fila.nodo.id) })
            }
        }
    }
}

/** Una fila del organigrama: sangría por profundidad, flecha de colapsar, datos y leyendas. */
@Composable
internal fun FilaNodo(fila: FilaOrganigrama, alAlternar: () -> Unit) {
    val nodo = fila.nodo
    val colores = MaterialTheme.colorScheme
    // Indent is the depth capped at MAX_SANGRIA, times 20 dp. Depth 3 gives 60 dp, and depth 9 is
    // capped at 6 and gives 120 dp, so every level past six lines up at the same indent.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = (fila.profundidad.coerceAtMost(MAX_SANGRIA) * 20).dp)
            .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Con equipo a cargo: flecha para mostrar u ocultar a sus personas.
        if (nodo.hijos.isNotEmpty()) {
            // A right arrow means collapsed and a down arrow means expanded. The content
            // description names the action a tap will perform, together with the person's name.
            val icono =
                if (fila.colapsado) Icons.AutoMirrored.Filled.KeyboardArrowRight
                else Icons.Filled.KeyboardArrowDown
            val accion =
                if (fila.colapsado) "Mostrar el equipo de ${nodo.nombre}"
                else "Ocultar el equipo de ${nodo.nombre}"
            // `alAlternar` is bound by the screen to `modelo.alternar` with this node's id, so the
            // collapse state lives in the model and not in the row.
            IconButton(onClick = alAlternar) {
                Icon(icono, accion)
            }
        } else {
            // Sin equipo: mismo ancho que la flecha para mantener alineado el texto.
            Spacer(Modifier.size(48.dp))
        }

        // `weight(1f)` gives the text all width left after the 48 dp arrow or spacer, so names and
        // details wrap inside the row.
        Column(
            Modifier
                .weight(1f)
                .padding(vertical = 6.dp)
                // Nombre y sus datos se leen como un solo anuncio.
                .semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Nombre + número de empleado, si lo tiene.
            val renglón =
                nodo.nombre + (nodo.numero?.let { " · núm. $it" } ?: "")
            // The line is the name plus " · núm. N" when `numero` is present; when it is null only
            // the name shows. Inactive people are drawn in the muted `onSurfaceVariant` color.
            Text(
                renglón,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                color = if (nodo.activo) colores.onSurface else colores.onSurfaceVariant,
            )

            // `detalles` gathers secondary facts in a fixed order: position, area, team size, and
            // then the boss at depth 0. They are joined with " · ", and the line is skipped when
            // nothing was added.
            val detalles = mutableListOf<String>()
            nodo.puestoVisible?.let { detalles.add(it) }
            // Blank area names are skipped, while `puestoVisible` is added whenever it is
            // non-null.
            nodo.area?.nombre?.takeIf { it.isNotBlank() }?.let { detalles.add(it) }
            // The team size comes from the prepared row (`fila.equipo`), and a size of zero adds
            // nothing.
            if (fila.equipo > 0) detalles.add(TextosSemana.cantidad(fila.equipo, "persona a su cargo", "personas a su cargo"))
            // El jefe directo solo se muestra en la raíz visible: en el resto de filas ya lo enseña el árbol.
            if (fila.profundidad == 0) nodo.jefe?.let { detalles.add("reporta a ${it.nombre}") }
            if (detalles.isNotEmpty()) {
                Text(
                    detalles.joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colores.onSurfaceVariant,
                )
            }

            if (nodo.aprueba) {
                // A role of "dueno" gives " (dueño)" and any other non-null role gives "
                // (supervisor)". A null `usuario` or `rol` gives no suffix, leaving just "Autoriza
                // solicitudes".
                val rol = nodo.usuario?.rol?.let { if (it == "dueno") " (dueño)" else " (supervisor)" }.orEmpty()
                Text(
                    "Autoriza solicitudes$rol",
                    style = MaterialTheme.typography.bodySmall,
                    color = colores.primary,
                )
            }
            // The "Dado de baja" label joins the muted name color, so inactive people can be told
            // apart in text as well as by color.
            if (!nodo.activo) {
                Text(
                    "Dado de baja",
                    style = MaterialTheme.typography.bodySmall,
                    color = colores.onSurfaceVariant,
                )
            }
            // The warning shows on any row whose boss has `estado` "baja", at any depth. This
            // differs from the "reporta a" note, which shows only at depth 0.
            nodo.jefe?.takeIf { it.estado == "baja" }?.let { jefe ->
                Text(
                    "Su jefe registrado (${jefe.nombre}) está dado de baja: sus solicitudes pasan " +
                        "al siguiente nivel.",
                    style = MaterialTheme.typography.bodySmall,
                    color = colores.error,
                )
            }
        }
    }
}

// --- Calendario del equipo --------------------------------------------------

/**
 * Quién del equipo falta cada día de la semana, por persona y por día. Se puede navegar entre
 * semanas e incluir las solicitudes pendientes de autorizar.
 */
@Composable
fun PantallaCalendarioEquipo(modelo: ModeloCalendarioEquipo) {
    // Same collection pattern as the chart screen; all week navigation state is read from this
    // snapshot.
    val estado by modelo.estado.collectAsState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            Modifier.anchoLegible().fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TituloPantalla("Calendario del equipo", modifier = Modifier.weight(1f))
                    IconButton(onClick = modelo::recargar) {
                        Icon(Icons.Filled.Refresh, "Actualizar el calendario")
                    }
                }
            }

            item {
                // Navegación por semanas: ‹ rango ›. El rango es encabezado para que el lector
                // de pantalla pueda saltar a él.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The previous and next buttons only call the model. The shown range changes
                    // when the model emits a new `semana`.
                    IconButton(onClick = modelo::anterior) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Semana anterior")
                    }
                    // The range text comes from `Formatos.rangoSemana(estado.semana)`, with "
                    // (esta semana)" appended when `esActual` is true. The `heading()` semantics
                    // let screen readers jump to it.
                    Text(
                        Formatos.rangoSemana(estado.semana) + if (estado.esActual) " (esta semana)" else "",
                        modifier = Modifier.weight(1f).semantics { heading() },
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                    IconButton(onClick = modelo::siguiente) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Semana siguiente")
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Like the owner's chip, this asks `verPendientes` for the opposite of the
                    // current `incluirPendientes` and waits for the model to reflect it.
                    FilterChip(
                        selected = estado.incluirPendientes,
                        onClick = { modelo.verPendientes(!estado.incluirPendientes) },
                        label = { Text("Incluir pendientes") },
                        modifier = Modifier.heightIn(min = 48.dp),
                    )
                    // The shortcut back to the current week is offered only while another week is
                    // shown.
                    if (!estado.esActual) {
                        BotonTexto("Ir a esta semana", modelo::estaSemana)
                    }
                }
                // The progress bar does not hide the content below; that depends only on `datos`.
                if (estado.cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            estado.error?.let { error ->
                item {
                    Aviso(
                        error,
                        tipo = TipoAviso.ADVERTENCIA,
                        anunciar = true,
                        acciones = { TextButton(onClick = modelo::recargar) { Text("Reintentar") } },
                    )
                }
            }

            // Sin datos todavía (primera carga): no se muestra el contenido.
            if (estado.datos != null) {
                // `datos` is only checked for presence here. The intro text, person cards and day
                // rows are all built from `estado.personas`, `estado.dias` and `estado.semana`.
                val personas = estado.personas
                item {
                    Text(
                        "Quién del equipo tiene ausencia cada día de la semana.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The empty message still comes before the "Por día" section, which keeps
                // rendering its rows with "Nadie falta.".
                if (personas.isEmpty()) {
                    item { Aviso("Nadie de tu equipo tiene ausencias en este rango.", TipoAviso.INFO) }
                }

                // Keys are employee ids, so each employee may appear only once in `personas`. The
                // card gets the week's dates to name the days that person is absent.
                items(personas, key = { it.empleado.id }) { ausenteFila ->
                    TarjetaPersona(ausenteFila = ausenteFila, dias = estado.semana.dias)
                }

                item {
                    Text(
                        "Por día",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // There is one row per date, keyed by its text form. Only the date equal to
                // `estado.hoy` gets the "hoy" mark.
                items(estado.dias, key = { it.fecha.toString() }) { dia ->
                    FilaDia(dia = dia, hoy = dia.fecha == estado.hoy)
                }
            }
        }
    }
}

/** Una persona del equipo con al menos una ausencia en la semana. */
@Composable
private fun TarjetaPersona(ausenteFila: PersonaAusente, dias: List<LocalDate>) {
    // The outlined border on a surface-colored container sets each person apart from the plain day
    // rows below.
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                ausenteFila.empleado.nombre,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Cada ausencia en su propio renglón.
            ausenteFila.ausencias.forEach { ausencia ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The description takes the remaining width, so a pending label stays at the
                    // row's trailing edge.
                    Text(
                        descripcion(ausencia),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Solo las pendientes llevan etiqueta.
                    if (ausencia.estado == "pendiente") EtiquetaAusencia(ausencia.estado)
                }
            }
            // Días de la semana en que falta, nombrados.
            val punteados = dias.filter { it in ausenteFila.dias }
            // Filtering `dias` keeps the week's own order and drops dates not in the person's
            // absence set. Exactly 7 matches gives "toda la semana"; for example a Monday and a
            // Wednesday give two day names joined by ", ". With no match the text is left empty
            // after the colon.
            val marca =
                if (punteados.size == 7) "toda la semana"
                else punteados.joinToString(", ") { Formatos.diaSemana(it) }
            Text(
                "Esta semana: $marca",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Un día de la semana: festivos y "Nadie falta" o las ausencias del equipo, todo en texto. */
@Composable
private fun FilaDia(dia: DiaEquipo, hoy: Boolean) {
    // The whole column is merged for accessibility, so date, holidays and absentees are announced
    // as one unit per day.
    val colores = MaterialTheme.colorScheme
    Column(
        Modifier
            .fillMaxWidth()
            // Fecha, festivos y ausentes se leen como un solo anuncio por día.
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The long date gets its first character uppercased, and " · hoy" is appended only for
        // today's row.
        val encabezado = Formatos.fechaLarga(dia.fecha).replaceFirstChar { it.uppercase() } + if (hoy) " · hoy" else ""
        Text(encabezado, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)

        // Each holiday gets its own line. A holiday does not replace "Nadie falta.", so both can
        // appear on the same day.
        dia.festivos.forEach { festivo ->
            Text(
                "Festivo: ${festivo.nombre}",
                color = colores.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        if (dia.ausentes.isEmpty()) {
            Text("Nadie falta.", color = colores.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        } else {
            dia.ausentes.forEach { ausente ->
                // Las ausencias por horas incluyen el horario.
                val partes = buildList {
                    add(TextosAusencias.claseEnFrase(ausente.clase))
                    if (ausente.porHoras) add("de ${ausente.horaDesde ?: "—"} a ${ausente.horaHasta ?: "—"}")
                    if (ausente.estado == "pendiente") add("por autorizar")
                }
                Text(
                    "${ausente.empleado.nombre}: ${partes.joinToString(", ")}",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        HorizontalDivider(Modifier.padding(top = 6.dp))
    }
}

/** Descripción corta de una ausencia para la tarjeta por persona. */
private fun descripcion(a: Ausencia): String {
    // Las aprobadas terminan en vigenteHasta cuando lo traen.
    val hastaReal = if (a.estado == "aprobada") a.vigenteHasta ?: a.hasta else a.hasta
    // Hour-based absences format the whole `Ausencia` through `TextosAusencias.periodo`, so
    // `hastaReal` only affects day ranges.
    val periodo =
        if (a.porHoras) TextosAusencias.periodo(a)
        else TextosAusencias.rango(a.desde, hastaReal)
    // The permission type name is used when non-blank; otherwise it falls back to the incapacity
    // type name, which is not checked for blank.
    val tipo = a.tipoPermiso?.nombre?.takeIf { it.isNotBlank() } ?: a.tipoIncapacidad?.nombre
    val que = TextosAusencias.clase(a.clase) + (tipo?.let { " ($it)" } ?: "")
    // The result looks like "class (type) · period". The parentheses are left out when `tipo` is
    // null.
    return "$que · $periodo"
}
