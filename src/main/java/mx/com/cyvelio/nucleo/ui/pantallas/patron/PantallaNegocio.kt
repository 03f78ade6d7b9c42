/*
 * Runs a three-step setup of a business from the one state stream of ModeloNegocio: branch
 * location with geofence, work schedule, then a confirmation. PantallaNegocio collects the state
 * and picks the step from e.paso. Each step reads the same EstadoAltaNegocio snapshot and sends
 * every edit back through a model method, so the screen keeps no form data of its own. Moving
 * between steps is also left to the model through guardarSucursal, guardarHorario and volver.
 * Field errors arrive in e.errores keyed by field name, and a general error arrives in e.error.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import kotlin.math.roundToInt
import kotlin.math.roundToLong

import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.Subtitulo
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.componentes.CampoTexto
import mx.com.cyvelio.nucleo.ui.componentes.EsquemaGeocerca
import mx.com.cyvelio.nucleo.ui.componentes.Selector
import mx.com.cyvelio.nucleo.ui.componentes.MapaGeocerca
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoAltaNegocio
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloNegocio
import mx.com.cyvelio.nucleo.ui.modelos.patron.PasoNegocio
import mx.com.cyvelio.nucleo.ui.modelos.patron.PlantillaHorario
import mx.com.cyvelio.nucleo.ui.modelos.patron.Validacion
import mx.com.cyvelio.nucleo.ui.modelos.patron.ZonasMx
import mx.com.cyvelio.nucleo.ui.plataforma.Permiso
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi

/**
 * Days are numbered 1 to 7 starting on Monday. These numbers are what alternarDia receives and
 * what is checked against e.dias, and the list order is the order of the chips.
 */
private val DIAS = listOf(
    1 to "Lun", 2 to "Mar", 3 to "Mié", 4 to "Jue", 5 to "Vie", 6 to "Sáb", 7 to "Dom",
)

/**
 * Scales by a million, rounds to the nearest long and scales back, which keeps six decimals. For
 * example, 19.43260049 becomes 19432600.49, then 19432600, then 19.4326.
 */
private fun Double.redondear6() = (this * 1_000_000).roundToLong() / 1_000_000.0

/**
 * Alta del negocio: sucursal, horario y confirmación.
 */
@Composable
fun PantallaNegocio(
    modelo: ModeloNegocio,
    plataforma: PlataformaUi,
    alAgregarEmpleado: () -> Unit,
    alAgregarme: (() -> Unit)?,
    alTerminar: () -> Unit,
) {
    // Every new state the model emits recomposes the screen, and the steps below always receive
    // that latest snapshot.
    val e by modelo.estado.collectAsState()

    // The box places the scrolling column at the top centre of the available space.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The whole step scrolls as one column. Padding comes after verticalScroll, so the padding
        // scrolls with the content.
        Column(
            modifier = Modifier
                .anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The when is exhaustive over PasoNegocio, so a new step must be handled here and in
            // the step dispatch below.
            Text(
                text = when (e.paso) {
                    PasoNegocio.SUCURSAL -> "Paso 1 de 2"
                    PasoNegocio.HORARIO -> "Paso 2 de 2"
                    PasoNegocio.LISTO -> "Listo"
                },
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )

            when (e.paso) {
                // Only this step receives alTerminar, and it uses it as "finish later". The final
                // step receives all three callbacks.
                PasoNegocio.SUCURSAL -> PasoSucursal(e, modelo, plataforma, alTerminar)
                PasoNegocio.HORARIO -> PasoHorario(e, modelo)
                PasoNegocio.LISTO -> PasoListo(e, alAgregarEmpleado, alAgregarme, alTerminar)
            }
        }
    }
}

@Composable
private fun ColumnScope.PasoSucursal(
    e: EstadoAltaNegocio,
    modelo: ModeloNegocio,
    plataforma: PlataformaUi,
    alTerminarDespues: () -> Unit,
) {
    // Pide el permiso de ubicación y, al concederse, toma la ubicación.
    val tomarUbicacion = plataforma.permisos.recordarSolicitud {
        modelo.usarMiUbicacion()
    }

    // Al terminar de buscar la ubicación con un punto capturado, desplaza hasta
    // «Guardar y continuar». Solo ante el cambio de buscando a no buscando.
    val scroll = remember { BringIntoViewRequester() }
    // buscaba starts false, so the first run of the effect never scrolls. The effect reruns only
    // when buscandoUbicacion changes and then stores the new value. A change from true to false
    // with a point set scrolls to the save button.
    var buscaba by remember { mutableStateOf(false) }
    LaunchedEffect(e.buscandoUbicacion) {
        // bringIntoView suspends inside the effect's coroutine. Its target is the save button,
        // which carries this requester.
        if (buscaba && !e.buscandoUbicacion && e.punto != null) scroll.bringIntoView()
        buscaba = e.buscandoUbicacion
    }

    TituloPantalla("Tu sucursal")
    Text(
        text = "Párate en tu negocio y usa la ubicación de este teléfono. Tus empleados " +
            "checarán dentro del radio que elijas.",
        style = MaterialTheme.typography.bodyLarge,
    )

    // Each keystroke goes straight to the model, and the error shown is the one stored under the
    // key "nombre".
    CampoTexto(
        valor = e.nombreSucursal,
        alCambiar = modelo::cambiarNombre,
        etiqueta = "Nombre de la sucursal",
        error = e.errores["nombre"],
        mayusculas = KeyboardCapitalization.Sentences,
    )

    // If the permission is already granted, the button calls usarMiUbicacion directly. Otherwise
    // it launches the request, whose callback calls the same method. The button is disabled while
    // a search runs, so lookups don't overlap.
    BotonSecundario(
        texto = if (e.punto == null) "Usar mi ubicación actual" else "Volver a tomar mi ubicación",
        alPulsar = {
            if (plataforma.permisos.concedido(Permiso.UBICACION)) modelo.usarMiUbicacion()
            else tomarUbicacion(listOf(Permiso.UBICACION))
        },
        icono = Icons.Filled.LocationOn,
        habilitado = !e.buscandoUbicacion,
    )

    // The spinner appears only while the model reports a location search in progress.
    if (e.buscandoUbicacion) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 3.dp,
            )
            Text("Buscando tu ubicación…", style = MaterialTheme.typography.bodyLarge)
        }
    }

    // Aviso con motivo y, si falta el permiso, acceso a los ajustes.
    e.avisoUbicacion?.let { mensaje ->
        Aviso(mensaje, TipoAviso.ADVERTENCIA, anunciar = true) {
            // The settings shortcut appears only when the model flags the permission as missing.
            if (e.faltaPermiso) {
                TextButton(onClick = plataforma::abrirAjustesDeLaApp) { Text("Abrir ajustes") }
            }
        }
    }
    // Both warnings about the captured point are checked separately, so they can show at the same
    // time.
    e.punto?.let { punto ->
        if (punto.simulada) {
            Aviso(
                "El teléfono reporta una ubicación simulada. Desactiva cualquier app de " +
                    "ubicación falsa y vuelve a tomarla.",
                TipoAviso.ADVERTENCIA,
            )
        }
        // The check is delegated to ModeloNegocio.precisionInsuficiente with the current radius,
        // so moving the slider can make this warning appear or go away. The margin is shown
        // rounded to whole metres; for example, 152.6 becomes 153.
        if (ModeloNegocio.precisionInsuficiente(punto, e.radioM)) {
            val margen = punto.precisionM?.roundToInt()
            Aviso(
                "La ubicación tiene un margen de error de $margen m, mayor que el radio. " +
                    "Sal a un lugar abierto y vuelve a tomarla, o aumenta el radio.",
                TipoAviso.ADVERTENCIA,
            )
        }
    }

    // This one field shows the coordinate text the model holds, whether it was typed, read from
    // GPS or set by moving the point on the map. The help line shows the reading's margin when it
    // has one, and otherwise an example of the format.
    CampoTexto(
        valor = e.coordenadas,
        alCambiar = modelo::cambiarCoordenadas,
        etiqueta = "Coordenadas (latitud, longitud)",
        error = e.errores["ubicacion"],
        ayuda = e.punto?.precisionM?.let { "Margen de error de la lectura: ${it.roundToInt()} m" }
            ?: "Por ejemplo: 19.4326, -99.1332",
        teclado = KeyboardType.Text,
    )

    // Sin punto capturado se muestra un esquema del radio en lugar del mapa.
    Subtitulo("Radio de la geocerca: ${e.radioM} m")
    // The map needs a captured point. A move on the map is written back as text through
    // cambiarCoordenadas, so the model parses it the same way as typed coordinates.
    e.punto?.let { punto ->
        MapaGeocerca(
            lat = punto.lat,
            lng = punto.lng,
            radioM = e.radioM,
            precisionM = punto.precisionM,
            alTocar = { lat, lng ->
                // El punto movido en el mapa se escribe en el campo de coordenadas.
                modelo.cambiarCoordenadas("${lat.redondear6()}, ${lng.redondear6()}")
            },
        )
        Text("Toca el mapa para mover el punto si no quedó exacto.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    } ?: EsquemaGeocerca(e.radioM, null)
    // The slider snaps to 10 m steps: 347.4 becomes 34.74, then 35, then 350. Both ends of the
    // range are multiples of 10, so snapped values stay inside it. The thumb follows e.radioM, so
    // it shows the snapped value once the model updates.
    Slider(
        value = e.radioM.toFloat(),
        onValueChange = { modelo.cambiarRadio(((it / 10).roundToInt() * 10)) },
        valueRange = Validacion.RADIO_MINIMO.toFloat()..Validacion.RADIO_MAXIMO.toFloat(),
        modifier = Modifier
            .fillMaxWidth()
            // El lector de pantalla anuncia qué se ajusta y su valor.
            .semantics {
                contentDescription = "Radio de la geocerca"
                // The spoken value comes from e.radioM, so it is the snapped radius and not the
                // raw position of the thumb.
                stateDescription = "${e.radioM} metros"
            },
    )
    Text(
        "Entre 30 y 1000 m. Con 100 m basta en la mayoría de los locales; súbelo si la " +
            "señal es mala.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The error stored under the key "radio" is shown as plain text below the help line.
    e.errores["radio"]?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
    }

    // The choices come from ZonasMx.TODAS, and the option shown as chosen is the model's current
    // e.zona.
    Selector(
        etiqueta = "Zona horaria",
        opciones = ZonasMx.TODAS,
        elegido = e.zona,
        alElegir = modelo::cambiarZona,
    )

    // This is the general error from the model, shown apart from the field errors.
    e.error?.let { Aviso(it, TipoAviso.ERROR, anunciar = true) }

    // Saving is possible only once a point exists and no save is running. The scroll requester is
    // attached here, which makes this button the scroll target after a search.
    BotonGrande(
        texto = if (e.guardando) "Guardando…" else "Guardar y continuar",
        alPulsar = modelo::guardarSucursal,
        modifier = Modifier.bringIntoViewRequester(scroll),
        habilitado = e.punto != null && !e.guardando,
    )

    // Explica por qué el botón de guardar está desactivado.
    if (e.punto == null) {
        Text(
            "Toma la ubicación o escribe las coordenadas para poder guardar.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Text(
        "La red Wi-Fi y el QR del kiosco para checar se configuran después en el panel web.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    // align comes from ColumnScope and centres the button. It calls the parent's finish callback,
    // without saving.
    BotonTexto("Terminar después", alTerminarDespues, modifier = Modifier.align(Alignment.CenterHorizontally))
}

@Composable
private fun ColumnScope.PasoHorario(
    e: EstadoAltaNegocio,
    modelo: ModeloNegocio,
) {
    TituloPantalla("Horario de trabajo")
    Text(
        "Elige una plantilla. Podrás cambiar cualquier día después en el panel web.",
        style = MaterialTheme.typography.bodyLarge,
    )

    // selectableGroup, together with selectable rows given Role.RadioButton, makes each whole row
    // the touch target and exposes the list as one radio group.
    Column(
        modifier = Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // There is one row per PlantillaHorario entry, in declaration order. The row is selected
        // when it equals e.plantilla.
        PlantillaHorario.entries.forEach { plantilla ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .selectable(
                        selected = e.plantilla == plantilla,
                        onClick = { modelo.elegirPlantilla(plantilla) },
                        role = Role.RadioButton,
                    ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null, so clicks are handled only by the row's selectable modifier.
                RadioButton(selected = e.plantilla == plantilla, onClick = null)
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        plantilla.titulo,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        plantilla.descripcion,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }

    // Only the custom template shows editable days and times. The other templates show at most one
    // field error, in the else branch.
    if (e.plantilla == PlantillaHorario.PERSONALIZADO) {
        Subtitulo("Días laborables")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is selected when its day number is in e.dias, and pressing it asks the model
            // to toggle that day.
            DIAS.forEach { (dia, nombre) ->
                FilterChip(
                    selected = dia in e.dias,
                    onClick = { modelo.alternarDia(dia) },
                    label = { Text(nombre) },
                    modifier = Modifier.heightIn(min = 48.dp),
                )
            }
        }
        e.errores["dias"]?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Entry and exit take a numeric keyboard and show a suggested time as a hint. Their
            // errors use the keys "inicio" and "fin".
            CampoTexto(
                valor = e.inicio, alCambiar = modelo::cambiarInicio,
                etiqueta = "Entrada", modifier = Modifier.weight(1f),
                error = e.errores["inicio"], teclado = KeyboardType.Number, placeholder = "09:00",
            )
            CampoTexto(
                valor = e.fin, alCambiar = modelo::cambiarFin,
                etiqueta = "Salida", modifier = Modifier.weight(1f),
                error = e.errores["fin"], teclado = KeyboardType.Number, placeholder = "18:00",
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Lunch and tolerance are entered in minutes, with errors under "comida" and
            // "tolerancia".
            CampoTexto(
                valor = e.comida, alCambiar = modelo::cambiarComida,
                etiqueta = "Comida (min)", modifier = Modifier.weight(1f),
                error = e.errores["comida"], teclado = KeyboardType.Number,
            )
            CampoTexto(
                valor = e.tolerancia, alCambiar = modelo::cambiarTolerancia,
                etiqueta = "Tolerancia (min)", modifier = Modifier.weight(1f),
                error = e.errores["tolerancia"], teclado = KeyboardType.Number,
            )
        }
        // The note explains how the entered times are read. This screen does no time check of its
        // own.
        Text(
            "Si la salida es más temprano que la entrada, el turno termina al día siguiente. " +
                "La comida se descuenta de la jornada.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        // For fixed templates there are no fields to attach errors to, so only the first value in
        // the error map is shown, as a single notice.
        e.errores.values.firstOrNull()?.let { Aviso(it, TipoAviso.ERROR) }
    }

    e.error?.let { Aviso(it, TipoAviso.ERROR, anunciar = true) }

    // Saving the schedule and going back are both disabled while a save runs, so neither can
    // interrupt the other.
    BotonGrande(
        texto = if (e.guardando) "Guardando…" else "Guardar horario",
        alPulsar = modelo::guardarHorario,
        habilitado = !e.guardando,
    )
    BotonSecundario("Atrás", modelo::volver, habilitado = !e.guardando)
}

@Composable
private fun ColumnScope.PasoListo(
    e: EstadoAltaNegocio,
    alAgregarEmpleado: () -> Unit,
    alAgregarme: (() -> Unit)?,
    alTerminar: () -> Unit,
) {
    TituloPantalla("Tu negocio está listo")
    // The summary prefers the saved branch and schedule. The names fall back to an empty string,
    // and the radius falls back to the current e.radioM.
    Aviso(
        "Sucursal «${e.sucursal?.nombre ?: ""}» con radio de ${e.sucursal?.radioM ?: e.radioM} m " +
            "y horario «${e.horario?.nombre ?: ""}».",
        TipoAviso.INFO,
    )
    Text(
        "Ahora agrega a tu primer empleado: la app te mostrará un código QR para que lo " +
            "escanee con su teléfono.",
        style = MaterialTheme.typography.bodyLarge,
    )
    BotonGrande("Agregar a un empleado", alAgregarEmpleado)
    // The self-enrolment option appears only when the parent passes a callback for it.
    if (alAgregarme != null) {
        BotonSecundario("Agregarme como empleado (yo también checo)", alAgregarme)
    }
    // "Ir a Hoy" finishes the flow through the same alTerminar callback.
    BotonTexto("Ir a Hoy", alTerminar, modifier = Modifier.align(Alignment.CenterHorizontally))
}
