/*
 * Builds the home screen for recording check-ins from the model's state flow. It shows the
 * greeting, connection and queue status, location and geofence card, warnings, pending items, the
 * last record, and the available check-in actions. The model is notified on every resume and once
 * a minute so time-dependent fields recompute. User choices leave through callbacks or model
 * methods, and the screen itself keeps only whether the free-choice dialog is open. Each private
 * helper receives the same EstadoInicio snapshot and draws one section from it.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.delay
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.geo.EstadoGeocerca
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.CargaYo
import mx.com.cyvelio.nucleo.ui.modelos.EstadoInicio
import mx.com.cyvelio.nucleo.ui.modelos.EstadoUbicacion
import mx.com.cyvelio.nucleo.ui.modelos.ModeloInicio
import mx.com.cyvelio.nucleo.ui.pantallas.ausencias.TarjetaAusenciasInicio
import mx.com.cyvelio.nucleo.ui.plataforma.Permiso
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.plataforma.ResultadoUbicacion
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.Textos
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/** Cada cuánto se avisa al modelo que pasó el tiempo. */
private const val INTERVALO_HORA_MS = 60_000L

/**
 * Navigation is left to the caller's lambdas. The optional ones default to doing nothing, except
 * alVerSolicitudes, whose null also hides the absences card.
 */
@Composable
fun PantallaInicio(
    modelo: ModeloInicio,
    plataforma: PlataformaUi,
    alChecar: (TipoChecada) -> Unit,
    alVerRegistros: () -> Unit,
    /** Abre la revisión de una semana; recibe el inicio de la semana. */
    alVerSemana: (String) -> Unit = {},
    alVerAjustes: () -> Unit = {},
    /**
     * Abre "Mis solicitudes". En `null`, la tarjeta de ausencias del inicio no se muestra.
     */
    alVerSolicitudes: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // collectAsState without an initial value reads a StateFlow, so every new emission of the
    // model's state recomposes the whole screen with a fresh snapshot.
    val estado by modelo.estado.collectAsState()

    // Cada vez que la pantalla vuelve a primer plano se avisa al modelo.
    LifecycleResumeEffect(Unit) {
        // Runs on the first display and again after every pause, and the error notice's retry
        // calls the same method, so it has to tolerate repeated calls.
        modelo.alMostrar()
        // LifecycleResumeEffect requires an onPauseOrDispose block, and it is empty because
        // nothing started on resume needs undoing.
        onPauseOrDispose { }
    }

    // Refresca periódicamente lo que depende de la hora.
    LaunchedEffect(modelo) {
        // The loop stops only when the effect is cancelled, either when the screen leaves
        // composition or when modelo changes and the effect restarts. The first tick comes one
        // minute after start, so the initial state relies on alMostrar.
        while (true) {
            delay(INTERVALO_HORA_MS)
            modelo.alPasarElTiempo()
        }
    }

    // Kept only in this composition, so the dialog's visibility is purely local and never reaches
    // the model.
    var mostrarDialogo by remember { mutableStateOf(false) }
    val permisos = plataforma.permisos
    // The callback given here refreshes the model's location once the request is answered. The
    // returned function is invoked from the location card with the permissions to request.
    val pedirUbicacion = permisos.recordarSolicitud { modelo.actualizarUbicacion() }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The outer Box centres this column at the top. The scroll is applied before the padding,
        // so the padding scrolls together with the content.
        Column(
            modifier =
                Modifier
                    .anchoLegible()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Greets by the first word. For example, "Ana López" gives "Ana", and "Ana" with
                // no space stays "Ana". A name starting with a space yields a blank prefix, so the
                // full name is used instead.
                val nombre = estado.empleado.substringBefore(' ').ifBlank { estado.empleado }
                TituloPantalla("Hola, $nombre")
                Text(
                    estado.empresa,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            EstadoRed(estado, alEnviar = modelo::sincronizarAhora)

            // Appears only when the platform reports a limitation text.
            plataforma.limitaciones?.let { Aviso(it, TipoAviso.ADVERTENCIA) }

            TarjetaUbicacion(
                inicio = estado,
                alReintentar = modelo::actualizarUbicacion,
                alPedirPermiso = { pedirUbicacion(listOf(Permiso.UBICACION)) },
                alAbrirAjustes = plataforma::abrirAjustesDeLaApp,
            )

            val carga = estado.carga
            // The failure shows only when no personal data is loaded. If a previous load
            // succeeded, a later error leaves the screen as it was without a notice.
            if (estado.yo == null && carga is CargaYo.Error) {
                Aviso(
                    texto = "No pudimos cargar tus datos. ${carga.mensaje}",
                    tipo = TipoAviso.ADVERTENCIA,
                ) {
                    TextButton(onClick = modelo::alMostrar) { Text("Reintentar") }
                }
            }

            // Purely informative: the text tells the user the official time will be used, so no
            // action is offered.
            if (estado.horaInconsistente) {
                Aviso(
                    texto =
                        "La hora de tu teléfono no coincide con la del servidor. " +
                            "No pasa nada: tu checada usará la hora oficial.",
                    tipo = TipoAviso.ADVERTENCIA,
                )
            }

            // The count picks the singular or plural wording, so 1 reads "checada no se aceptó"
            // and 2 or more read "checadas no se aceptaron".
            if (estado.rechazadas > 0) {
                Aviso(
                    texto =
                        TextosSemana.cantidad(
                            estado.rechazadas,
                            uno = "checada no se aceptó",
                            varios = "checadas no se aceptaron",
                        ) + ". Revisa el motivo en Mis registros.",
                    tipo = TipoAviso.ERROR,
                ) {
                    TextButton(onClick = alVerRegistros) { Text("Mis registros") }
                }
            }

            // Semanas por confirmar y ajustes por responder.
            Pendientes(estado, alVerSemana, alVerAjustes)

            UltimoRegistro(estado, plataforma.formato24h())

            // These are copied to locals so the null checks below can smart-cast them inside the
            // branches.
            val accion = estado.principal
            val turnoCerradoHastaMs = estado.turnoCerradoHastaMs
            val esperaHastaMs = estado.esperaHastaMs
            val ultimo = estado.ultimo
            // Only one of these appears, in priority order: an available action, then the
            // closed-shift notice, then the waiting notice. Both notices also need a last record,
            // so with no action and no record nothing is shown here.
            if (accion != null) {
                BotonGrande(
                    texto = Textos.accion(accion),
                    alPulsar = { alChecar(accion) },
                    icono = Icons.Filled.Done,
                )
                // Alternative actions come after the main one as smaller buttons, each sending its
                // own type.
                for (a in estado.secundarias) {
                    BotonSecundario(texto = Textos.accion(a), alPulsar = { alChecar(a) })
                }
            } else if (turnoCerradoHastaMs != null && ultimo != null) {
                Aviso(
                    texto =
                        Textos.turnoCerrado(
                            ultimo.instanteMs,
                            turnoCerradoHastaMs,
                            estado.ahoraMs,
                            estado.zona,
                            plataforma.formato24h(),
                        ),
                    tipo = TipoAviso.INFO,
                )
            } else if (esperaHastaMs != null && ultimo != null) {
                Aviso(
                    texto =
                        Textos.acabaDeChecar(
                            ultimo.tipo,
                            ultimo.instanteMs,
                            esperaHastaMs,
                            estado.ahoraMs,
                            estado.zona,
                            plataforma.formato24h(),
                        ),
                    tipo = TipoAviso.INFO,
                )
            }

            // This is always shown, even when no main action is available, so the user can still
            // choose any type through the dialog.
            BotonTexto(
                texto = "¿Vas a registrar otra cosa?",
                alPulsar = { mostrarDialogo = true },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )

            // The card appears only when the caller supplies the navigation callback.
            alVerSolicitudes?.let { TarjetaAusenciasInicio(estado.ausencias, it) }
        }
    }

    // Closing the dialog, by cancel, by dismissal or by choosing, only resets the local flag. The
    // dialog has no confirm action of its own.
    if (mostrarDialogo) {
        AlertDialog(
            onDismissRequest = { mostrarDialogo = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { mostrarDialogo = false }) { Text("Cancelar") }
            },
            title = { Text("¿Qué vas a registrar?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every TipoChecada entry is offered, including those the model currently
                    // leaves out of the main and secondary actions. Choosing one hides the dialog
                    // before reporting it.
                    for (tipo in TipoChecada.entries) {
                        BotonSecundario(
                            texto = tipo.texto,
                            alPulsar = {
                                mostrarDialogo = false
                                alChecar(tipo)
                            },
                        )
                    }
                }
            },
        )
    }
}

/**
 * Qué hay que confirmar o responder, con un botón que lleva directo a cada caso.
 */
@Composable
private fun Pendientes(
    inicio: EstadoInicio,
    alVerSemana: (String) -> Unit,
    alVerAjustes: () -> Unit,
) {
    // Without pending data nothing is drawn, neither adjustments nor weeks.
    val pendientes = inicio.pendientes ?: return

    // Una sola entrada aunque sean varios: se resume en un contador, no se lista uno por uno.
    if (pendientes.ajustes > 0) {
        // For example, ajustes = 3 with masAjustes gives "3 o más". The singular wording is used
        // only for exactly 1 with no more, so "1 o más" still takes the plural.
        val cantidad = pendientes.ajustes.toString() + if (pendientes.masAjustes) " o más" else ""
        val uno = pendientes.ajustes == 1 && !pendientes.masAjustes
        Aviso(
            texto =
                "Tu empleador propuso $cantidad ${if (uno) "ajuste" else "ajustes"} a tus registros. " +
                    "${if (uno) "Acéptalo o recházalo" else "Acéptalos o recházalos"}.",
            tipo = TipoAviso.ADVERTENCIA,
            titulo = "Ajustes por responder",
        ) {
            TextButton(onClick = alVerAjustes) { Text("Ver ajustes") }
        }
    }

    // Se muestra la primera semana pendiente y cuántas más quedan.
    val antigua = pendientes.semanas.firstOrNull() ?: return
    // Only the first week is described, and the rest are counted. For example, three weeks show
    // the first one plus "2 semanas más".
    val mas = pendientes.semanas.size - 1
    Aviso(
        texto =
            "Semana del ${TextosSemana.rango(antigua.semanaInicio, inicio.zona)}: " +
                "${TextosPatron.duracion(antigua.minutosTrabajados)} trabajadas." +
                if (mas > 0) {
                    " Tienes ${TextosSemana.cantidad(mas, uno = "semana más", varios = "semanas más")} " +
                        "por confirmar."
                } else {
                    ""
                },
        tipo = TipoAviso.INFO,
        titulo = "Confirma tu semana",
    ) {
        // Passes that week's start string to the caller so it can open the same week that is
        // described.
        TextButton(onClick = { alVerSemana(antigua.semanaInicio) }) { Text("Revisar") }
    }
}

@Composable
private fun EstadoRed(
    inicio: EstadoInicio,
    alEnviar: () -> Unit,
) {
    // The theme's status colours supply the warning tint used when offline.
    val colores = LocalColoresEstado.current
    // A polite live region lets screen readers announce changes to the connection label or the
    // pending count without interrupting.
    Row(
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // El icono y su color acompañan al texto del estado de conexión.
        AssistChip(
            onClick = {},
            label = { Text(if (inicio.enLinea) "En línea" else "Sin conexión") },
            leadingIcon = {
                Icon(
                    imageVector = if (inicio.enLinea) Icons.Filled.Done else Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(AssistChipDefaults.IconSize),
                    tint = if (inicio.enLinea) MaterialTheme.colorScheme.primary else colores.aviso,
                )
            },
        )
        // The queue chip appears only with unsent items. It is enabled only while online and not
        // already syncing, and it shows a spinner instead of the refresh icon during a sync.
        if (inicio.porEnviar > 0) {
            AssistChip(
                onClick = alEnviar,
                label = { Text("${inicio.porEnviar} por enviar") },
                enabled = inicio.enLinea && !inicio.sincronizando,
                leadingIcon = {
                    if (inicio.sincronizando) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(AssistChipDefaults.IconSize),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Filled.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(AssistChipDefaults.IconSize),
                        )
                    }
                },
            )
        }
    }
    // The offline explanation appears below the chips whenever there is no connection.
    if (!inicio.enLinea) {
        Text(
            "Puedes checar sin internet: tus checadas se guardan en el teléfono y se envían al reconectar.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Estado de ubicación y geocerca, con la acción que corresponde a cada caso.
 */
@Composable
private fun TarjetaUbicacion(
    inicio: EstadoInicio,
    alReintentar: () -> Unit,
    alPedirPermiso: () -> Unit,
    alAbrirAjustes: () -> Unit,
) {
    // Each location state chooses its own presentation. Only the Obtenida state looks further at
    // the geofence result.
    when (val ub = inicio.ubicacion) {
        EstadoUbicacion.Buscando ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 3.dp)
                Text("Buscando tu ubicación…", style = MaterialTheme.typography.bodyLarge)
            }

        is EstadoUbicacion.NoDisponible ->
            when (ub.motivo) {
                // A missing permission offers both asking again and opening the app settings.
                // Location switched off offers a retry. Any other reason shows the geofence
                // message, falling back to the SinUbicacion text when there is no geofence result.
                ResultadoUbicacion.SinPermiso ->
                    Aviso(
                        texto =
                            "La app no tiene permiso de ubicación precisa. Puedes checar, " +
                                "pero la checada quedará para revisión.",
                        tipo = TipoAviso.ADVERTENCIA,
                    ) {
                        TextButton(onClick = alPedirPermiso) { Text("Permitir") }
                        TextButton(onClick = alAbrirAjustes) { Text("Ajustes") }
                    }
                ResultadoUbicacion.Desactivada ->
                    Aviso(
                        texto =
                            "La ubicación del teléfono está apagada. " +
                                "Actívala para que tu checada no quede para revisión.",
                        tipo = TipoAviso.ADVERTENCIA,
                    ) {
                        // El botón vuelve a consultar la ubicación.
                        TextButton(onClick = alReintentar) { Text("Reintentar") }
                    }
                else ->
                    Aviso(
                        texto = inicio.geocerca?.mensaje ?: EstadoGeocerca.SinUbicacion.mensaje,
                        tipo = TipoAviso.ADVERTENCIA,
                    ) {
                        TextButton(onClick = alReintentar) { Text("Reintentar") }
                    }
            }

        is EstadoUbicacion.Obtenida ->
            when (val geo = inicio.geocerca) {
                is EstadoGeocerca.Dentro ->
                    Row(
                        modifier =
                            Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                                // The row's children are merged into one accessible node. The live
                                // region announces the inside message when the state changes.
                                liveRegion = LiveRegionMode.Polite
                            },
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.LocationOn,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Text(
                            text = geo.mensaje,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        // This re-queries the location through the same callback used by the other
                        // retry buttons.
                        BotonTexto("Actualizar", alReintentar)
                    }

                is EstadoGeocerca.Fuera ->
                    Aviso(
                        texto = geo.mensaje,
                        tipo = TipoAviso.ADVERTENCIA,
                        anunciar = true,
                    ) {
                        // This notice is marked live, so leaving the geofence is announced.
                        TextButton(onClick = alReintentar) { Text("Reintentar") }
                    }

                // Informative only, so no retry is offered for this case.
                EstadoGeocerca.SinSucursales ->
                    Aviso(
                        texto = geo.mensaje,
                        tipo = TipoAviso.INFO,
                    )

                // The location was obtained but there is no geofence verdict, or the verdict says
                // there is no location, so a neutral ready message is shown.
                EstadoGeocerca.SinUbicacion, null ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Filled.LocationOn,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Text(
                            text = "Ubicación lista",
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
            }
    }
}


/**
 * The label and value are merged into one semantics node so they are read together.
 */
@Composable
private fun UltimoRegistro(
    inicio: EstadoInicio,
    formato24h: Boolean,
) {
    val ultimo = inicio.ultimo
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            "Último registro",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            if (ultimo == null) {
                "Aún no tienes registros"
            } else {
                // The value reads as the type text, a middle dot, then the date and time. It uses
                // the state's zone and the platform's 24-hour preference.
                ultimo.tipo.texto + " · " + Formatos.fechaYHora(ultimo.instanteMs, inicio.zona, formato24h)
            },
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
