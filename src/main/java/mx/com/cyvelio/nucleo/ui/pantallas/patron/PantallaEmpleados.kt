/*
 * Small private composables that supply the fixed Spanish labels, refresh icon, info notices and
 * confirmation texts for the employees screen. Each one is stateless and only emits a Text, Icon
 * or Aviso. Receiver scopes limit where a piece can be called: RowScope pieces only inside a row
 * scope, and LazyItemScope pieces only inside a lazy list item.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.patron.Invitacion
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.CampoTexto
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.CodigoQr
import mx.com.cyvelio.nucleo.ui.componentes.Selector
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoAltaEmpleado
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoEmpleados
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoInvitacion
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoNegocio
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloAltaEmpleado
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloEmpleados
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloInvitacion
import mx.com.cyvelio.nucleo.ui.qr.MatrizQr
import mx.com.cyvelio.nucleo.ui.tema.ColoresEstado
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/** Ícono de actualizar lista. */
@Composable
private fun IconoActualizar() {
    // contentDescription gives accessibility services a spoken label, since the icon shows no text
    // of its own.
    Icon(Icons.Filled.Refresh, contentDescription = "Actualizar")
}

@Composable
private fun TextoActivos() {
    Text("Activos")
}

@Composable
private fun TextoDadosDeBaja() {
    Text("Dados de baja")
}

/** Aviso para registrar primero la sucursal donde checarán los empleados. */
@Composable
private fun LazyItemScope.AvisoSinSucursal() {
    // TipoAviso.INFO marks this as an informational notice rather than a warning.
    Aviso(
        "Primero registra tu sucursal: tus empleados checarán en ella.",
        TipoAviso.INFO,
    )
}

@Composable
private fun LazyItemScope.AvisoSupervisor() {
    Aviso(
        "Como supervisor puedes ver a los empleados de tus sucursales; el dueño los da de alta.",
        TipoAviso.INFO,
    )
}

/**
 * The RowScope receiver makes this callable only from content that runs inside a RowScope.
 */
@Composable
private fun RowScope.TextoEntendido() {
    Text("Entendido")
}

/** Contenido vacío. */
@Composable
private fun Vacio() {
}

@Composable
private fun RowScope.TextoCerrar() {
    Text("Cerrar")
}

@Composable
private fun RowScope.TextoGenerar() {
    Text("Generar")
}

@Composable
private fun RowScope.TextoCancelar() {
    Text("Cancelar")
}

@Composable
private fun TextoConfirmarInvitacion() {
    Text("¿Generar una nueva invitación?")
}

@Composable
private fun RowScope.TextoDarDeBaja() {
    Text("Dar de baja")
}

@Composable
private fun TextoBajaAdvertencia() {
    // The three sentences are concatenated into one string, and each ends with a space so the
    // words stay separated.
    Text(
        "Su teléfono dejará de checar y su invitación dejará de servir. " +
                "Sus registros no se borran: se conservan para reportes e inspecciones. " +
                "La baja no se puede deshacer desde la app.",
    )
}

@Composable
private fun RowScope.TextoReintentar() {
    Text("Reintentar")
}

/** Advertencia de que el código y el enlace anteriores dejarán de servir. */
@Composable
private fun TextoCodigoInvalido() {
    // Shown with the new-invitation prompt, because generating a new code invalidates the previous
    // one.
    Text("Este código y el enlace que hayas mandado dejarán de servir.")
}

/*
 * Shows a business's employee list with at most one dialog over it, chosen by the local `accion`
 * state. The list body comes from listaEmpleados inside a LazyColumn, which gets the state that
 * holds `accion`. The `when` block below maps that value to an AlertDialog. The options dialog
 * reads pending and invitation status from the model's state. The invitation and removal
 * confirmations hand their work to cerrarYNuevaInvitacion and cerrarYDarDeBaja, which get that
 * state so they can clear `accion`.
 */
/**
 * `alMostrarQr` is used only from the dialogs. The nullable callbacks are passed on unchanged:
 * `alVerOrganigrama` to the list content and `alFotoReferencia` to the options dialog.
 */
@Composable
fun PantallaEmpleados(
    modelo: ModeloEmpleados,
    negocio: EstadoNegocio,
    /** Si el usuario actual es dueño del negocio. */
    esDueno: Boolean,
    alAgregar: () -> Unit,
    alMostrarQr: (Empleado, Boolean) -> Unit,
    /** Abre la pantalla del organigrama. */
    alVerOrganigrama: (() -> Unit)? = null,
    alFotoReferencia: ((Empleado) -> Unit)? = null,
) {
    // Any new value from `modelo.estado` recomposes both the list and any open options dialog.
    val state = modelo.estado.collectAsState()
    val estado by state
    // Diálogo abierto sobre un empleado; null si no hay ninguno.
    val seleccion = remember { mutableStateOf<Accion?>(null) }
    var accion by seleccion

    // The Box fills the screen and places its child at top center, so a column narrower than the
    // screen stays horizontally centered.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            Modifier.anchoLegible().fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // `seleccion` is how a list item opens a dialog.
            listaEmpleados(esDueno, negocio, modelo, alVerOrganigrama, state, alAgregar, seleccion)
        }
    }

    // Binding to `a` gives a stable smart-cast; because `accion` holds a single value, opening one
    // dialog replaces any other.
    when (val a = accion) {
        is Accion.Opciones -> {
            // These two values are recomputed on every recomposition from the latest state, so the
            // dialog follows model changes while open.
            val pendiente = estado.pendiente(a.empleado.id)
            val conInvitacion = a.empleado.id in estado.conInvitacion
            // There is no confirm button, only "Cerrar". AccionesEmpleado gets the same state,
            // so choosing an option can swap this dialog for another Accion.
            AlertDialog(
                onDismissRequest = { accion = null },
                confirmButton = {},
                dismissButton = { TextButton(onClick = { accion = null }) { Text("Cerrar") } },
                title = { Text(a.empleado.nombre) },
                text = {
                    AccionesEmpleado(a, alFotoReferencia, seleccion, state, pendiente, conInvitacion, alMostrarQr)
                },
            )
        }
        is Accion.NuevaInvitacion -> AlertDialog(
            onDismissRequest = { accion = null },
            title = { Text("¿Invitar a usarlo?") },
            text = { Text("La invitación anterior deja de servir. Cuando ${a.empleado.nombre} active la app con la nueva, su teléfono actual dejará de checar.") },
            confirmButton = { TextButton(onClick = { cerrarYNuevaInvitacion(alMostrarQr, a, seleccion) }) { Text("Sí, invitar") } },
            dismissButton = { TextButton(onClick = { accion = null }) { Text("Cancelar") } },
        )
        is Accion.Baja -> AlertDialog(
            onDismissRequest = { accion = null },
            confirmButton = {
                TextButton(
                    onClick = { cerrarYDarDeBaja(modelo, a, seleccion) },
                    colors = ButtonDefaults.textButtonColors(contentColor = LocalColoresEstado.current.peligro),
                ) { Text("Dar de baja") }
            },
            dismissButton = { TextButton(onClick = { accion = null }) { Text("Cancelar") } },
            title = { Text("¿Dar de baja a ${a.empleado.nombre}?") },
            text = { Text("Se conservan sus registros y sus horas, pero deja de estar activo.") },
        )
        // No dialog is shown while `accion` is null.
        null -> Unit
    }
}

/*
 * Builds the employee screen as items of a lazy list: a header with title, search button and field,
 * active/dismissed filter chips, an optional organigram button and a loading bar, then add
 * controls and notices, an empty-state text and one row per employee. Every screen value is read
 * through leerEstadoEmpleados(estado), so the chips, notices and rows all follow the same state. The
 * chips only call empleados.verBajas, and the list changes once the verBajas flag read here
 * changes.
 */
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
                    contentDescription = "Buscar",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The search field shows while busqueda is not null; what is typed filters the rows below.
        leerEstadoEmpleados(estado).busqueda?.let { texto ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                CampoTexto(texto, empleados::filtrar, "Buscar por nombre", Modifier.weight(1f))
                IconButton(onClick = { empleados.filtrar(null) }) {
                    Icon(Icons.Filled.Close, contentDescription = "Cerrar búsqueda")
                }
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Both chips read the same verBajas flag, so exactly one is selected: "Activos" passes
            // false and "Bajas" passes true.
            FilterChip(
                selected = !leerEstadoEmpleados(estado).verBajas,
                onClick = remember(empleados) { { empleados.verBajas(false) } },
                label = { Text("Activos") },
                modifier = Modifier.heightIn(min = 48.dp),
            )
            FilterChip(
                selected = leerEstadoEmpleados(estado).verBajas,
                onClick = remember(empleados) { { empleados.verBajas(true) } },
                label = { Text("Bajas") },
                modifier = Modifier.heightIn(min = 48.dp),
            )
            // A null callback hides the organigram button entirely.
            alOrganigrama?.let {
                BotonTexto("Organigrama", it)
            }
        }
        if (leerEstadoEmpleados(estado).cargando) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
    // The add controls appear only with edit permission in the active view: with puedeEditar true
    // and verBajas true, neither the button nor the branch warning is shown.
    if (puedeEditar && !leerEstadoEmpleados(estado).verBajas) {
        item {
            // El alta exige al menos una sucursal: sin ella el botón se
            // deshabilita y se muestra un aviso aparte.
            BotonGrande(
                texto = "Agregar empleado",
                alPulsar = alAgregar,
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
    leerEstadoEmpleados(estado).aviso?.let { mensaje ->
        item { AvisoConBoton(mensaje, empleados) }
    }
    leerEstadoEmpleados(estado).error?.let { mensaje ->
        item { Aviso(mensaje, TipoAviso.ADVERTENCIA) { TextButton(onClick = empleados::recargar) { TextoReintentar() } } }
    }
    // The empty text needs all three conditions, so a failed load shows only the error and a
    // running load shows only the progress bar.
    if (
        !leerEstadoEmpleados(estado).cargando && leerEstadoEmpleados(estado).empleados.isEmpty() &&
        leerEstadoEmpleados(estado).error == null
    ) {
        item {
            Text(
                if (leerEstadoEmpleados(estado).verBajas) {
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
        leerEstadoEmpleados(estado).visibles,
        key = { empleado -> empleado.id },
    ) { empleado ->
        val sucursal = empleado.sucursalId?.let(negocio::nombreSucursal)
        // Null when conTelefono is null; otherwise whether the id is in the set.
        val telOk = leerEstadoEmpleados(estado).conTelefono?.contains(empleado.id)
        // Only the owner can open options, and only for active employees.
        FilaEmpleado(
            empleado,
            sucursal,
            telOk,
            if (puedeEditar && empleado.activo) {
                remember(empleado) { { seleccion.value = Accion.Opciones(empleado) } }
            } else {
                null
            },
        )
    }
}

/*
 * Renders the option panel for one employee, plus an info notice with a resend button.
 * AccionesEmpleado needs an Accion that is Accion.Opciones and picks a kiosk-only layout or a
 * phone-based layout from the employee's soloKiosco flag. Every button reports the choice by
 * writing a new Accion into the shared seleccion state rather than acting directly. Click
 * lambdas are wrapped in remember, keyed on the action and callbacks, so the same lambda is reused
 * until those inputs change.
 */
@Composable
private fun LazyItemScope.AvisoConBoton(mensaje: String, empleados: ModeloEmpleados) {
    Aviso(
        texto = mensaje,
        tipo = TipoAviso.INFO,
    ) {
        // Keying on empleados rebuilds the bound reference only when a different model instance
        // arrives, so TextButton gets the same lambda when recomposition brings no change.
        val cerrar = remember(empleados) { empleados::cerrarAviso }
        TextButton(onClick = cerrar, content = { TextoEntendido() })
    }
}

/**
 * Opciones de un empleado, distintas según si solo checa en el kiosco:
 *
 * - **Normal**: foto de referencia, generar o mostrar su QR (o nueva invitación), dar de baja.
 * - **Solo kiosco**: foto de referencia, opciones de kiosco, dar de baja.
 */
@Composable
private fun AccionesEmpleado(
    accion: Accion,
    onFotoReferencia: ((Empleado) -> Unit)?,
    seleccion: MutableState<Accion?>,
    estadoEmpleados: State<EstadoEmpleados>,
    sinActivar: Boolean,
    mostrarQr: Boolean,
    onGenerarQr: (Empleado, Boolean) -> Unit,
) {
    // This cast is unchecked: any other Accion subtype throws ClassCastException, so callers must
    // show this panel only for Opciones. After the cast, accion is smart-cast, which is why
    // accion.empleado compiles below.
    val opciones = accion as Accion.Opciones
    if (opciones.empleado.soloKiosco) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The reference-photo option appears only when the caller supplies a handler; passing
            // null hides it in both layouts.
            if (onFotoReferencia != null) {
                val empleadoFoto = accion.empleado
                val fotoReferencia =
                    remember(onFotoReferencia, accion) { { cerrarYElegir(onFotoReferencia, accion, seleccion) } }
                OpcionFotoReferencia(empleadoFoto, fotoReferencia)
            }
            val empleado = opciones.empleado
            // This is null when the state's conTelefono set is null, and true or false otherwise;
            // the nullable value goes straight to OpcionesSoloKiosco.
            val conTelefono = estadoEmpleados.value.conTelefono?.contains(opciones.empleado.id)
            // Dar de baja removes nothing here; it only switches the shared state to Accion.Baja
            // for the same employee.
            val darDeBaja = remember(accion) {
                { seleccion.value = Accion.Baja(accion.empleado) }
            }
            OpcionesSoloKiosco(empleado, conTelefono, darDeBaja)
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (onFotoReferencia != null) {
                val empleadoFoto = accion.empleado
                val fotoReferencia =
                    remember(onFotoReferencia, accion) { { cerrarYElegir(onFotoReferencia, accion, seleccion) } }
                OpcionFotoReferencia(empleadoFoto, fotoReferencia)
            }
            Text(
                text = when {
                    sinActivar -> "Aún no activa la app. Muéstrale su código QR para que lo escanee con su teléfono."
                    mostrarQr -> "Checa con su teléfono actual y tiene una invitación nueva sin usar para su otro teléfono."
                    else -> "Ya checa con su teléfono. Si cambió de teléfono, genera una nueva invitación."
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            // There are three cases: with neither flag set, a new-invitation button appears; with
            // mostrarQr set, the button reads "Mostrar su QR"; with only sinActivar set, it reads
            // "Generar su QR". For example, sinActivar=true and mostrarQr=true gives the
            // activation text with a "Mostrar su QR" button.
            if (!sinActivar && !mostrarQr) {
                val cambioTelefono = remember(accion) {
                    { seleccion.value = Accion.NuevaInvitacion(accion.empleado) }
                }
                BotonSecundario(texto = "Nueva invitación (cambió de teléfono)", alPulsar = cambioTelefono)
            } else {
                val texto = if (mostrarQr) "Mostrar su QR" else "Generar su QR"
                val generarQr = remember(onGenerarQr, accion) {
                    { cerrarYElegirSinInvitar(onGenerarQr, accion, seleccion) }
                }
                BotonGrande(texto = texto, alPulsar = generarQr)
            }
            // This note appears only in the "Generar su QR" case, where a new code is created
            // rather than an existing one shown.
            if (sinActivar && !mostrarQr) {
                Text(
                    text = "Si le mandaste otra invitación antes (por ejemplo, desde la web), esa dejará de funcionar.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            val darDeBaja = remember(accion) {
                { seleccion.value = Accion.Baja(accion.empleado) }
            }
            // The destructive flag applies only to the phone layout's button; the kiosk layout
            // passes darDeBaja to OpcionesSoloKiosco instead.
            BotonTexto(texto = "Dar de baja", alPulsar = darDeBaja, peligro = true)
        }
    }
}

/*
 * Dismisses an open employee action and forwards the employee held in that action to a callback or
 * to the employees model. It also draws one employee row as a full-width outlined card. Every
 * helper clears the action state before it acts, and each one requires the action to be a specific
 * Accion subtype.
 */
// Each helper closes the open action and then runs the chosen one.
private fun cerrarYElegir(
        alFotoReferencia: (Empleado) -> Unit,
        accion: Accion,
        state: MutableState<Accion?>,
    ) {
        // The state is cleared before the callback runs. The cast throws ClassCastException unless
        // the action is Accion.Opciones.
        fijarAccion(state, null)
        alFotoReferencia((accion as Accion.Opciones).empleado)
    }

private fun cerrarYElegirSinInvitar(
        alReinvitar: (Empleado, Boolean) -> Unit,
        accion: Accion,
        state: MutableState<Accion?>,
    ) {
        fijarAccion(state, null)
        // Passes false as the flag, so this path differs from cerrarYNuevaInvitacion, which passes
        // true.
        alReinvitar((accion as Accion.Opciones).empleado, false)
    }

    private fun cerrarYNuevaInvitacion(
        alNuevaInvitacion: (Empleado, Boolean) -> Unit,
        accion: Accion,
        state: MutableState<Accion?>,
    ) {
        fijarAccion(state, null)
        // The action must be Accion.NuevaInvitacion, and the flag passed is true.
        alNuevaInvitacion((accion as Accion.NuevaInvitacion).empleado, true)
    }

    private fun cerrarYDarDeBaja(
        modelo: ModeloEmpleados,
        accion: Accion,
        state: MutableState<Accion?>,
    ) {
        fijarAccion(state, null)
        // The action must be Accion.Baja. Its employee goes to the model's darDeBaja.
        modelo.darDeBaja((accion as Accion.Baja).empleado)
    }

@Composable
internal fun FilaEmpleado(
    e: Empleado,
    sucursal: String?,
    telefonoActivo: Boolean?,
    alPulsar: (() -> Unit)?,
) {
    // The status colours are read once from the composition local and then handed to the row
    // content.
    val c = LocalColoresEstado.current
    val cardColors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        )
    val cardBorder = CardDefaults.outlinedCardBorder()
    // The card is only clickable when a click handler is given.
    if (alPulsar != null) Card(alPulsar, Modifier.fillMaxWidth(), colors = cardColors, border = cardBorder) { FilaEmpleadoContenido(e, telefonoActivo, c, sucursal) }
    else Card(Modifier.fillMaxWidth(), colors = cardColors, border = cardBorder) { FilaEmpleadoContenido(e, telefonoActivo, c, sucursal) }
}

/*
 * Renders the content of one employee row. A weighted left column holds the name, a joined
 * detail line and an optional photo badge, and a right-hand status area is chosen from the
 * employee's active and kiosk flags plus the nullable phone state passed in by the caller. Nothing
 * is stored: each recomposition takes the status colors from the caller and rebuilds the row from
 * the Empleado.
 */
// This part draws the row of one employee: name, contact line, status and kiosk details.
@Composable
private fun FilaEmpleadoContenido(
    empleado: Empleado,
    telefonoActivo: Boolean?,
    // estado supplies the warning color used for the photo badge, the missing-consent note, the
    // active phone on kiosk staff and "Sin activar".
    estado: ColoresEstado,
    sucursal: String?,
) {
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
            // listOfNotNull drops missing parts. For example, a null sucursal, telefono "555" and
            // fechaBaja X give "555 · Baja: X". If all three are null the list is empty and
            // the line is skipped.
            val linea = listOfNotNull(
                sucursal,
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

/*
 * Shows the add-employee form, driven by the state flow of ModeloAltaEmpleado: each field and the
 * save button call the model's methods, and the screen redraws from the state they produce. Branch
 * and schedule choices come from EstadoNegocio. Once the state holds a created employee, a
 * kiosk-only one replaces the form with a confirmation that ends through alListo, and any other
 * one is passed once to alCreado.
 */
@Composable
fun PantallaAltaEmpleado(
    modelo: ModeloAltaEmpleado,
    negocio: EstadoNegocio,
    alListo: () -> Unit,
    alCreado: (Empleado) -> Unit,
) {
    // Each new state emitted by the model recomposes the screen, so every field, error and label
    // below follows the model and never a local copy.
    val estado by modelo.estado.collectAsState()
    val creado = estado.creado

    // Employees with a phone go on to the QR screen; kiosk-only ones stay here.
    LaunchedEffect(creado) { estado.creado?.takeIf { !it.soloKiosco }?.let(alCreado) }
    // This is non-null only for a kiosk-only employee, so a created employee who isn't kiosk-only
    // keeps the form on screen while the effect above calls alCreado.
    val recienCreado = creado?.takeIf { it.soloKiosco }
    if (recienCreado != null) {
        AltaSoloKiosco(recienCreado, alListo)
        // Returning early keeps the form from being drawn next to the kiosk-only confirmation.
        return
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.anchoLegible().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TituloPantalla("Agregar empleado")
            Text(
                "Al guardar verás un código QR. Tu empleado lo escanea con la app para activar su teléfono.",
                style = MaterialTheme.typography.bodyLarge,
            )
            // Errors are looked up in the map by the keys "nombre" and "telefono", and a missing
            // key shows the field with no error.
            CampoTexto(
                estado.nombre, modelo::cambiarNombre, "Nombre completo",
                error = estado.errores["nombre"], mayusculas = KeyboardCapitalization.Words,
            )
            CampoTexto(
                estado.telefono, modelo::cambiarTelefono, "Celular (opcional)",
                error = estado.errores["telefono"],
                ayuda = "Para mandarle la invitación por WhatsApp",
                teclado = KeyboardType.Phone, placeholder = "55 1234 5678",
            )
            CamposAsignacion(
                negocio = negocio,
                sucursalId = estado.sucursalId,
                horarioId = estado.horarioId,
                alSucursal = modelo::elegirSucursal,
                alHorario = modelo::elegirHorario,
            )
            // The box is locked while saving, so the choice can't change during a save.
            CasillaSoloKiosco(
                marcada = estado.soloKiosco,
                alCambiar = modelo::cambiarSoloKiosco,
                habilitada = !estado.guardando,
            )
            estado.error?.let { Aviso(it, TipoAviso.ERROR) }
            // Saving takes priority for the label: guardando=true shows "Guardando…" whatever
            // soloKiosco is, and the button is disabled so guardar can't run twice.
            BotonGrande(
                if (estado.guardando) "Guardando…"
                else if (estado.soloKiosco) "Agregar empleado"
                else "Agregar y mostrar su QR",
                modelo::guardar,
                habilitado = !estado.guardando,
            )
        }
    }
}

/*
 * Draws the branch and schedule pickers for an employee; the caller keeps the selected ids and
 * receives each new choice through the matching callback.
 */
// Selectors for branch and schedule; the branch selector only shows when there is more than one branch.
@Composable
fun CamposAsignacion(
    negocio: EstadoNegocio,
    sucursalId: String?,
    horarioId: String?,
    alSucursal: (String?) -> Unit,
    alHorario: (String?) -> Unit
) {
    // A null branch list counts as empty, so no branch selector appears.
    val sucursales = negocio.sucursales ?: emptyList()
    if (sucursales.size > 1) {
        val opciones = sucursales.map { it.id to it.nombre }
        Selector("Sucursal", opciones, sucursalId, alSucursal)
    }
    val horarios = negocio.horarios ?: emptyList()
    // The appended null entry lets the user clear the schedule, sending null to alHorario.
    val opcionesHorario = horarios.map { it.id to it.nombre } +
        (null to "Sin horario (no se calculan retardos ni faltas)")
    Selector("Horario", opcionesHorario, horarioId, alHorario)
}

/*
 * Renders a person's invitation screen from the state that ModeloInvitacion publishes. While that
 * state is loading it shows only a loading placeholder. Otherwise it shows either the QR card,
 * with its expiry and share and copy actions, or an error notice with a retry action. The share,
 * copy and new-invitation actions report back through the mensaje state (mensajeCopia), which the
 * screen then shows as a highlighted info notice. Generating a new invitation first goes through a
 * confirmation dialog drawn over the content, and alListo leaves the screen from either branch.
 */
// Invitation screen: shows a loading state, the generated QR invitation with its share and copy
// actions, or an error with a retry action, plus a dialog that confirms generating a new invitation.
@Composable
fun PantallaInvitacion(
    modelo: ModeloInvitacion,
    nombre: String,
    negocio: EstadoNegocio,
    formato24h: Boolean,
    alListo: () -> Unit,
    alFotoReferencia: (() -> Unit)? = null,
) {
    // collectAsState recomposes this screen every time modelo.estado emits, so each branch below
    // always reflects the latest state.
    val estado by modelo.estado.collectAsState()
    // This flag controls the new-invitation confirmation dialog at the end. It is remembered so
    // that it survives recompositions.
    val dialogoInvitacion = remember { mutableStateOf(false) }
    var dialogoInvitacionVisible by dialogoInvitacion
    // While this is null, no feedback notice is shown. The share, copy and new-invitation
    // callbacks fill it with their result message.
    val mensaje = remember { mutableStateOf<String?>(null) }
    val mensajeCopia by mensaje
    val portapapeles = LocalClipboardManager.current
    val enlaces = LocalUriHandler.current

    // The early return also skips the dialog block at the end, so no dialog is drawn while
    // loading, even if the flag is set.
    if (estado.cargando) {
        Cargando("Generando la invitación…")
        return
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier.anchoLegible().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TituloPantalla("Invitación de $nombre")
            val generada = estado.invitacion
            val qr = estado.qr
            // The QR is shown only when both the invitation and its QR are present. If either is
            // null, the error branch runs, even when estado.error is also null.
            if (generada != null && qr != null) {
                val texto = TextosPatron.instruccionesQr(nombre)
                Text(
                    text = texto,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    QrInvitacion(qr, nombre)
                }
                // The expiry is formatted in the business's time zone, in 24-hour time only when
                // formato24h is true.
                val vence = Formatos.fechaYHoraIso(generada.expiraEn, negocio.zonaEmpresa, formato24h)
                // A period is added only if the formatted date does not already end in one. For
                // example, a time ending in "p.m." gets nothing extra, which avoids a doubled
                // period.
                Text(
                    text = "Es de un solo uso y vence el $vence${if (vence.endsWith('.')) "" else "."}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                mensajeCopia?.let { Aviso(it, TipoAviso.INFO, anunciar = true) }

                // The click lambda is remembered and keyed on enlaces and generada, so it is
                // rebuilt only when the URI handler or the invitation changes.
                BotonGrande(
                    "Compartir por WhatsApp",
                    alPulsar = remember(enlaces, generada) {
                        { abrirWhatsapp(enlaces, generada, mensaje) }
                    },
                    icono = Icons.Filled.Share,
                )
                BotonSecundario(
                    "Copiar enlace",
                    alPulsar = remember(portapapeles, generada) {
                        { copiarEnlace(portapapeles, generada, mensaje) }
                    },
                )

                // The reference-photo warning and its button appear only when the caller passes
                // alFotoReferencia.
                if (alFotoReferencia != null) {
                    Aviso(
                        "Sin su foto de referencia no podrá checar con su teléfono ni en el kiosco: la app compara su cara con esa foto.",
                        TipoAviso.INFO,
                    )
                    BotonSecundario("Tomar su foto de referencia", alFotoReferencia)
                }

                // This button only opens the confirmation dialog. The new invitation is requested
                // from the dialog's confirm button.
                BotonTexto(
                    "Generar una nueva invitación",
                    alPulsar = remember { { dialogoInvitacionVisible = true } },
                )
                BotonTexto("Listo", alPulsar = alListo)
            } else {
                // The fallback text covers a failed state that has no message of its own. The
                // retry action calls the model's reintentar.
                Aviso(
                    texto = estado.error ?: "No se pudo generar la invitación.",
                    tipo = TipoAviso.ERROR,
                    anunciar = true,
                    acciones = {
                        TextButton(onClick = { modelo.reintentar() }) { TextoReintentar() }
                    },
                )
                BotonTexto("Volver", alPulsar = alListo)
            }
        }
    }

    if (dialogoInvitacionVisible) {
        // Dismissing the dialog, with back or a tap outside, only hides it. The confirm button
        // gives generarNuevaInvitacion this dialog's visibility and the feedback message, so that
        // call closes the dialog and clears the notice.
        AlertDialog(
            onDismissRequest = remember { { dialogoInvitacionVisible = false } },
            title = { TextoConfirmarInvitacion() },
            text = { TextoCodigoInvalido() },
            confirmButton = {
                TextButton(onClick = { generarNuevaInvitacion(modelo, dialogoInvitacion, mensaje) }) {
                    TextoGenerar()
                }
            },
            dismissButton = {
                TextButton(onClick = { dialogoInvitacionVisible = false }) { TextoCancelar() }
            },
        )
    }
}

/*
 * Builds pieces of the employer's employee screen: actions for an invitation (open it in WhatsApp,
 * copy its link, generate a new one), a QR view of the invitation, and option blocks for the
 * reference photo and for kiosk-only employees. The actions share one nullable message state,
 * where null hides the feedback and a string shows it to the user. Each composable block only
 * renders. Any change it triggers is handed back through the lambdas it receives.
 */
// --- Acciones de la invitación: enviar, copiar, nueva -------------------

private fun abrirWhatsapp(
    handler: UriHandler,
    invitacion: Invitacion,
    mensaje: MutableState<String?>
) {
    // openUri can throw when the device cannot handle the link. The catch turns that into a
    // message instead of a crash, and a success clears any earlier message.
    try {
        handler.openUri(invitacion.urlWhatsapp)
        mensaje.value = null
    } catch (e: Exception) {
        // El celular no pudo abrir WhatsApp: toca mandarla por otro medio.
        mensaje.value = "No se pudo abrir WhatsApp. Copia el enlace y mándalo por otro medio."
    }
}

/**
 * Copies the link as plain text and always sets the confirmation, since this path has no failure
 * branch.
 */
private fun copiarEnlace(
    clipboard: ClipboardManager,
    invitacion: Invitacion,
    mensaje: MutableState<String?>
) {
    clipboard.setText(AnnotatedString(invitacion.enlace))
    mensaje.value = "Enlace copiado."
}

/**
 * Resets the showing flag and the feedback before asking the model for a new invitation, so
 * neither is left over from the previous one.
 */
private fun generarNuevaInvitacion(
    modelo: ModeloInvitacion,
    mostrando: MutableState<Boolean>,
    mensaje: MutableState<String?>
) {
    mostrando.value = false
    mensaje.value = null
    modelo.generarNueva()
}

/**
 * Thin accessors over the states. Reading .value inside composition makes the caller recompose
 * when the value changes.
 */
private fun getMensajeInvitacion(state: MutableState<String?>): String? = state.value
private fun getFlagInvitacion(state: MutableState<Boolean>): Boolean = state.value
private fun setFlagInvitacion(state: MutableState<Boolean>, value: Boolean) { state.value = value }
@Composable
private fun ColumnScope.QrInvitacion(
    qr: MatrizQr,
    nombre: String
) {
    // Capped at 320 dp but filling narrower widths, plus 8 dp of padding. The description names
    // the employee for screen readers.
    CodigoQr(
        matriz = qr,
        descripcion = "Código QR de la invitación de $nombre",
        modifier = Modifier
            .widthIn(max = 320.dp)
            .fillMaxWidth()
            .padding(8.dp)
    )
}

/**
 * Opción "foto de referencia": tomarla si falta, repetirla si la app no pudo
 * usar la anterior, cambiarla si ya quedó.
 */
@Composable
private fun OpcionFotoReferencia(
    empleado: Empleado,
    alAbrir: () -> Unit
) {
    // Three cases, all calling alAbrir. With no photo, a warning and a primary button are shown. A
    // photo with problema set also gets a warning and a primary button. A usable photo only gets a
    // secondary button.
    when (val foto = empleado.fotoReferencia) {
        null -> {
            Aviso(
                texto = "Sin su foto de referencia no podrá checar con su teléfono ni en el kiosco: " +
                    "la app compara su cara con esa foto.",
                tipo = TipoAviso.ADVERTENCIA
            )
            BotonGrande("Tomar su foto de referencia", alPulsar = alAbrir)
        }
        else -> {
            if (foto.problema) {
                Aviso(
                    texto = "La app no pudo usar su foto de referencia. Toma otra: solo su cara, " +
                        "de frente y con buena luz.",
                    tipo = TipoAviso.ADVERTENCIA
                )
                BotonGrande("Tomar otra foto de referencia", alPulsar = alAbrir)
            } else {
                BotonSecundario("Cambiar su foto de referencia", alPulsar = alAbrir)
            }
        }
    }
}

/**
 * Opciones para quien checa solo en el kiosco. Esa opción solo se quita desde
 * el panel web.
 */
@Composable
private fun OpcionesSoloKiosco(
    empleado: Empleado,
    telefonoActivo: Boolean?,
    alDarDeBaja: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Checa solo en el kiosco de su sucursal: la tableta reconoce su cara, " +
                "así que no necesita la app.",
            style = MaterialTheme.typography.bodyLarge
        )
        // One warning per string returned. An empty list shows none, and telefonoActivo is passed
        // through even when null.
        for (aviso in TextosPatron.avisosSoloKiosco(empleado, telefonoActivo)) {
            Aviso(texto = aviso, tipo = TipoAviso.ADVERTENCIA)
        }
        Text(
            "Para invitarlo a la app, quita la opción «Checa solo en el kiosco» " +
                "en el panel web.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Marked destructive, and the removal itself is left to alDarDeBaja.
        BotonTexto(
            texto = "Dar de baja",
            alPulsar = alDarDeBaja,
            peligro = true
        )
    }
}

/*
 * Draws one full-width row with a checkbox, a bold title and a longer description, used to mark
 * that an employee checks in only at the kiosk. The caller owns the checked state. The row reports
 * taps through alCambiar, and habilitada switches off the row and the box together.
 */
/**
 * The row only redraws as checked when the caller passes a new marcada from alCambiar, so a caller
 * that ignores the callback leaves the box stuck.
 */
@Composable
private fun CasillaSoloKiosco(
    marcada: Boolean,
    alCambiar: (Boolean) -> Unit,
    habilitada: Boolean,
) {
    // La fila entera es el control: toda ella responde al toque y
    // lee como una sola opción al modo lector de pantalla.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = marcada,
                role = Role.Checkbox,
                enabled = habilitada,
                onValueChange = alCambiar,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Enabled mirrors the row so the box greys out exactly when taps stop working.
        Checkbox(
            checked = marcada,
            onCheckedChange = null,   // el gesto lo captura la fila, no la caja
            enabled = habilitada,
        )
        // Weight 1f gives the text whatever width remains after the box and 8dp gap, so long
        // descriptions wrap.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Checa solo en el kiosco",
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // The muted onSurfaceVariant colour keeps this explanation visually secondary to the
            // title.
            Text(
                text = "No tiene celular: checa en la tablet de su sucursal, " +
                    "que reconoce su cara. No recibe invitación a la app.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/*
 * Shows the confirmation after registering an employee who clocks in only at a branch kiosk, plus
 * small helpers that read or overwrite Compose state holders. The screen places a title, an
 * explanation, any warnings and a large "Listo" button in one scrollable column, and hands control
 * back to the caller through onListo. The helpers only get or set `value`, so callers read and
 * write each screen state the same way.
 */
/**
 * Confirma el alta de un empleado que solo checa en el kiosco de su sucursal (reconocimiento
 * facial), por lo que no necesita la app ni una invitación.
 *
 * @param onListo Se invoca al pulsar «Listo».
 */
@Composable
private fun AltaSoloKiosco(empleado: Empleado, onListo: () -> Unit) {
    // The full-size box pins the width-limited column to the top center, so on wide screens the
    // content stays centered instead of stretching.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Modifier order matters: the width limit applies first, and the padding comes after
        // verticalScroll, so it sits inside the scrolled content and scrolls with it.
        Column(
            modifier = Modifier
                .anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TituloPantalla("${empleado.nombre} quedó registrado")
            Text(
                text = "Checa solo en el kiosco de su sucursal: la tableta reconoce su cara, así que no necesita la app ni una invitación.",
                style = MaterialTheme.typography.bodyLarge,
            )
            // The second argument is always null here; each returned string becomes one compact
            // warning, and an empty list shows none.
            for (aviso in TextosPatron.avisosSoloKiosco(empleado, null)) {
                Aviso(texto = aviso, tipo = TipoAviso.ADVERTENCIA)
            }
            BotonGrande(
                texto = "Listo",
                alPulsar = onListo,
            )
        }
    }
}

/**
 * Lectores y escritores de los estados que usan las pantallas de empleados.
 */
private fun leerEstadoEmpleados(state: State<EstadoEmpleados>): EstadoEmpleados = state.value

/**
 * Assigning `value` replaces the previous action outright; Compose then recomposes whatever reads
 * this state.
 */
private fun fijarAccion(state: MutableState<Accion?>, accion: Accion?) { state.value = accion }

private fun leerEstadoAltaEmpleado(state: State<EstadoAltaEmpleado>): EstadoAltaEmpleado = state.value

private fun leerEstadoInvitacion(state: State<EstadoInvitacion>): EstadoInvitacion = state.value

/**
 * Stores the text exactly as given, with no trimming or validation.
 */
private fun fijarTexto(state: MutableState<String>, texto: String) { state.value = texto }
