/*
 * Compose screens for the owner ("patrón") side of the app: a form that registers the owner as an
 * employee of their business and activates this phone for them, the account screen with a
 * fingerprint sign-in card, and a screen for sessions without access. They also include a loading
 * or retry placeholder for the business data. Each screen reads state from a model through
 * `estado` with collectAsState and sends user actions back as model method references or as caller
 * lambdas, so navigation stays with the caller. Dialogs appear while a local `remember` flag or a
 * nullable field in the model state is set, and closing them means clearing that value.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import mx.com.cyvelio.nucleo.patron.DisponibilidadHuella
import mx.com.cyvelio.nucleo.patron.EstadoSesionPatron
import mx.com.cyvelio.nucleo.ui.componentes.*
import mx.com.cyvelio.nucleo.ui.modelos.patron.*
import mx.com.cyvelio.nucleo.ui.tema.logoMarca
import mx.com.cyvelio.nucleo.ui.textos.TextosEliminacion
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * Pantalla "Agregarme": da de alta al patrón como empleado de su negocio y activa este
 * teléfono para él; al terminar ofrece cambiar al perfil de empleado.
 */
@Composable
fun PantallaAgregarme(
    modelo: ModeloAgregarme,
    negocio: EstadoNegocio,
    alCambiarAEmpleado: () -> Unit,
    alVolver: () -> Unit,
) {
    // collectAsState recomposes the screen on every new value the model publishes, so every branch
    // below reflects the latest `estado`.
    val estado by modelo.estado.collectAsState()

    // While the model is working, only the spinner shows, with the model's progress text or a
    // generic fallback. Because this returns from the whole composable, the pending-checks dialog
    // further down is also hidden during this step.
    if (estado.paso == PasoAgregarme.TRABAJANDO) {
        Cargando(estado.progreso ?: "Un momento…")
        return
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TituloPantalla("Agregarme como empleado")

            // The LISTO branch replaces the form. `return@Column` leaves only the Column's content
            // lambda, so the pending-checks dialog after the Box is still evaluated.
            if (estado.paso == PasoAgregarme.LISTO) {
                Aviso(
                    "Listo: este teléfono ya está activado con tu registro de empleado.",
                    TipoAviso.INFO,
                    anunciar = true,
                )
                Text(
                    "Cambia al perfil de empleado para aceptar el aviso de privacidad y el convenio, y para checar. Puedes volver al perfil de patrón cuando quieras desde el botón de perfil, arriba.",
                    style = MaterialTheme.typography.bodyLarge,
                )
                BotonGrande("Cambiar a perfil empleado", alPulsar = alCambiarAEmpleado)
                BotonTexto("Ahora no", alPulsar = alVolver, modifier = Modifier.align(Alignment.CenterHorizontally))
                return@Column
            }

            Text(
                "Si tú también checas, te damos de alta como empleado de tu negocio y activamos este teléfono para ti, igual que a tu equipo.",
                style = MaterialTheme.typography.bodyLarge,
            )

            // `reemplaza` is set when this phone is already active for another employee. The
            // warning names that person so the owner knows their session on this phone will be
            // closed.
            estado.reemplaza?.let {
                Aviso(
                    "Este teléfono está activado para ${it.nombre}. Si continúas, esa sesión de empleado se cerrará aquí.",
                    TipoAviso.ADVERTENCIA,
                )
            }

            // Field errors come from a map keyed by field name, "nombre" and "telefono" here. A
            // missing key yields null, and the field then shows no error text.
            CampoTexto(
                valor = estado.nombre,
                alCambiar = modelo::cambiarNombre,
                etiqueta = "Tu nombre completo",
                error = estado.errores["nombre"],
                mayusculas = KeyboardCapitalization.Words,
            )
            CampoTexto(
                valor = estado.telefono,
                alCambiar = modelo::cambiarTelefono,
                etiqueta = "Tu celular (opcional)",
                error = estado.errores["telefono"],
                teclado = KeyboardType.Phone,
            )

            // The whole business state goes in so the branch and schedule choices can be built
            // from it. The current selections come from the model, and each choice is sent back
            // through the model's setters.
            CamposAsignacion(
                negocio = negocio,
                sucursalId = estado.sucursalId,
                horarioId = estado.horarioId,
                alSucursal = modelo::elegirSucursal,
                alHorario = modelo::elegirHorario,
            )

            // This is a general failure message, separate from the per-field errors above. It
            // shows above the main button so it stays near the action that caused it.
            estado.error?.let { Aviso(it, TipoAviso.ERROR, anunciar = true) }

            // Calls agregarme with its default argument. Only the pending-checks dialog below
            // passes true to continue despite unsent checks.
            BotonGrande("Agregarme y activar este teléfono", alPulsar = { modelo.agregarme() })
            BotonTexto("Cancelar", alPulsar = alVolver, modifier = Modifier.align(Alignment.CenterHorizontally))
        }
    }

    // A non-null `pendientesSinEnviar` opens the dialog. "Reintentar" repeats the normal call, the
    // other button calls agregarme(true), and dismissing asks the model to clear the value. The
    // body text is built by the model's companion function from that same value.
    val pendientes = estado.pendientesSinEnviar
    if (pendientes != null) {
        AlertDialog(
            onDismissRequest = modelo::cerrarAvisoPendientes,
            confirmButton = {
                TextButton(onClick = { modelo.agregarme() }) { Text("Reintentar") }
            },
            dismissButton = {
                TextButton(onClick = { modelo.agregarme(true) }) { Text("Agregarme de todos modos") }
            },
            title = { Text("Hay checadas sin enviar") },
            text = { Text(ModeloAgregarme.textoPendientes(pendientes)) },
        )
    }
}

// ── Cuenta de patrón ───────────────────────────────────────────────────────────────

/**
 * Cuenta del patrón: identidad y datos del negocio, entrada con huella, alta como
 * empleado, cierre de sesión y eliminación de la cuenta.
 */
@Composable
fun PantallaCuentaPatron(
    sesion: EstadoSesionPatron.Activa,
    negocio: EstadoNegocio,
    cerrando: Boolean,
    alConfigurar: (() -> Unit)?,
    alAgregarme: (() -> Unit)?,
    alCerrarSesion: () -> Unit,
    huella: ModeloHuellaCuenta? = null,
) {
    // The fingerprint model is optional. When it is null, the chain gives null, and the `== true`
    // comparison turns that into false, so the sign-out dialog then asks for email and password.
    val estadoHuella = huella?.estado?.collectAsState()
    val sesionHuellaActiva = estadoHuella?.value?.activa == true
    // Local flag for the sign-out confirmation dialog. `remember` keeps it across recompositions
    // but not after this screen leaves the composition.
    var confirmarCierre by remember { mutableStateOf(false) }
    // Eliminar cuenta: abre la página web de confirmación; si no hay navegador, muestra un aviso.
    var confirmarEliminacion by remember { mutableStateOf(false) }
    // Set only from the result of trying to open the deletion page: true when opening failed,
    // false when it succeeded.
    var avisoEliminarSinNavegador by remember { mutableStateOf(false) }
    // The handler is read here during composition because the dialog's click lambda runs outside
    // composition and cannot read composition locals.
    val uriHandler = LocalUriHandler.current

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TituloPantalla("Mi cuenta")

            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                border = CardDefaults.outlinedCardBorder(enabled = false),
            ) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The business name falls back to "Sin negocio" when the session has no
                    // company. The name line is shown only when present, and the email line only
                    // when it is not blank.
                    Subtitulo(sesion.empresa?.nombre ?: "Sin negocio")
                    sesion.nombre?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
                    if (sesion.email.isNotBlank()) Text(sesion.email, style = MaterialTheme.typography.bodyLarge)
                    Text("Rol: ${TextosPatron.rol(sesion.rol)}", style = MaterialTheme.typography.bodyLarge)
                    // When `sucursales` is null, the whole line is omitted. An empty list shows
                    // "ninguna", and for example branches Centro and Norte show "Sucursales:
                    // Centro, Norte".
                    negocio.sucursales?.let {
                        val listado = if (it.isEmpty()) "ninguna" else it.joinToString(", ") { sucursal -> sucursal.nombre }
                        Text("Sucursales: $listado", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            // The optional callbacks double as visibility switches: when the caller passes null,
            // the matching button is not shown at all.
            if (alConfigurar != null) BotonGrande("Registrar mi sucursal y horario", alPulsar = alConfigurar)

            // Entrar con huella para esta cuenta de patrón.
            if (huella != null) SeccionHuella(huella)

            // El patrón que además checa se da de alta como empleado desde este teléfono.
            if (alAgregarme != null) BotonSecundario("Agregarme como empleado", alPulsar = alAgregarme)

            Text(
                "La configuración completa (sucursales, Wi-Fi, kioscos, documentos legales y reportes) está en el panel web de tu negocio.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // While `cerrando` is true, the button shows a progress label and is disabled, so the
            // sign-out confirmation cannot be opened again mid-request.
            val etiquetaCierre = if (cerrando) "Cerrando sesión…" else "Cerrar sesión de patrón"
            // Cerrar sesión NO apaga la huella (se reconoce al volver a entrar).
            BotonSecundario(etiquetaCierre, alPulsar = { confirmarCierre = true }, habilitado = !cerrando)

            // The warning stays visible until the next deletion attempt overwrites the flag. A
            // later successful attempt hides it again.
            if (avisoEliminarSinNavegador) {
                Aviso(
                    "No encontramos un navegador en este teléfono. Abre empresa.example/eliminar-cuenta en otro dispositivo o escríbenos a contacto@empresa.example.",
                    tipo = TipoAviso.ADVERTENCIA,
                    anunciar = true,
                )
            }
            BotonTexto(
                "Eliminar mi cuenta",
                alPulsar = { confirmarEliminacion = true },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                peligro = true,
            )
        }
    }

    // "Continuar" closes the dialog first and then tries to open the page. runCatching turns any
    // exception from openUri, such as having no app to handle the link, into isFailure = true,
    // which shows the warning; a success resets it to false.
    if (confirmarEliminacion) {
        AlertDialog(
            onDismissRequest = { confirmarEliminacion = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmarEliminacion = false
                    avisoEliminarSinNavegador =
                        runCatching { uriHandler.openUri("https://empresa.example/eliminar-cuenta") }.isFailure
                }) { Text("Continuar") }
            },
            dismissButton = { TextButton(onClick = { confirmarEliminacion = false }) { Text("Cancelar") } },
            title = { Text("Eliminar mi cuenta") },
            text = { Text(TextosEliminacion.confirmarPatron(sesion.email)) },
        )
    }

    // Confirming closes the dialog before calling alCerrarSesion. The body picks its first
    // sentence from `sesionHuellaActiva` and always adds that the phone's employee check-in is
    // unaffected.
    if (confirmarCierre) {
        AlertDialog(
            onDismissRequest = { confirmarCierre = false },
            confirmButton = {
                TextButton(onClick = { confirmarCierre = false; alCerrarSesion() }) { Text("Cerrar sesión") }
            },
            dismissButton = { TextButton(onClick = { confirmarCierre = false }) { Text("Cancelar") } },
            title = { Text("¿Cerrar sesión de patrón?") },
            text = {
                Text(
                    (if (sesionHuellaActiva)
                        "Para volver a entrar usa tu huella o tu correo y contraseña."
                    else
                        "Para volver a entrar necesitarás tu correo y contraseña.") +
                        " Si este teléfono también checa como empleado, eso no cambia.",
                )
            },
        )
    }
}

/**
 * Tarjeta "Entrar con huella" de la cuenta de patrón: switch para activarla o apagarla
 * y aviso si la huella del teléfono está activada para otra cuenta.
 */
@Composable
private fun SeccionHuella(modelo: ModeloHuellaCuenta) {
    // Shares the model with the caller. The caller reads the same state only to word the sign-out
    // dialog, while this card drives the switch and messages.
    val estado by modelo.estado.collectAsState()
    // Refresca al volver a la pantalla (por ejemplo, tras registrar una huella en los ajustes).
    LifecycleResumeEffect(modelo) {
        // Runs on every resume, including the first time the screen starts. That way a fingerprint
        // registered in the phone settings is picked up when the user returns. The empty
        // onPauseOrDispose block is required by LifecycleResumeEffect and has nothing to undo
        // here.
        modelo.refrescar()
        onPauseOrDispose { }
    }
    // Until availability is known, the card is not drawn at all. Every branch below can therefore
    // assume a non-null value.
    val disponibilidad = estado.disponibilidad ?: return

    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = CardDefaults.outlinedCardBorder(enabled = false),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Entrar con huella", style = MaterialTheme.typography.titleMedium)
                    Text(
                        when {
                            // SIN_HUELLAS is checked first, so the prompt to register a
                            // fingerprint wins even if `activa` is still true. The other two texts
                            // only tell whether the feature is already on.
                            disponibilidad == DisponibilidadHuella.SIN_HUELLAS ->
                                "Registra una huella en los ajustes de tu teléfono para usarla aquí."
                            estado.activa -> "En este teléfono entras con tu huella, sin escribir tu contraseña."
                            else -> "Entra en este teléfono con tu huella, sin escribir tu contraseña."
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The switch reports the requested new value to cambiar. It is enabled only
                // when the model is idle and availability is exactly DISPONIBLE, so any other
                // availability value leaves it disabled. The semantics label gives it a spoken
                // name, since its visible title sits in a sibling column.
                Switch(
                    checked = estado.activa,
                    onCheckedChange = modelo::cambiar,
                    modifier = Modifier.semantics { contentDescription = "Entrar con huella" },
                    enabled = !estado.trabajando && disponibilidad == DisponibilidadHuella.DISPONIBLE,
                )
            }

            // Aviso si la huella del teléfono está activada para otra cuenta.
            if (!estado.activa && estado.otraCuenta != null) {
                // Shown only while this account is not active and the model knows which other
                // account holds the phone's fingerprint sign-in. That account's name is placed
                // into the text.
                Text(
                    "La huella de este teléfono está activada para ${estado.otraCuenta}. Si la activas aquí, esa cuenta tendrá que entrar con su contraseña.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Static explanation shown in every availability state, below the optional
            // other-account warning.
            Text(
                "Tu huella no sale del teléfono: Asistia solo guarda una llave que el teléfono protege con ella. Si cambias tu contraseña, se apaga sola.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Error and informational messages are independent. Both show at once if the model
            // sets both.
            estado.error?.let { Aviso(it, TipoAviso.ERROR, anunciar = true) }
            estado.mensaje?.let { Aviso(it, TipoAviso.INFO, anunciar = true) }
        }
    }
}

/**
 * Pantalla para una sesión de patrón sin acceso en la app: sin negocio asignado o con
 * cuenta de contador. Incluye cerrar sesión para entrar con otra cuenta.
 */
@Composable
fun PantallaSinAccesoPatron(
    sesion: EstadoSesionPatron.Activa,
    cerrando: Boolean,
    alCerrarSesion: () -> Unit,
) {
    // safeDrawingPadding keeps the centered content clear of system bars and display cutouts.
    Box(
        Modifier.fillMaxSize().safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(logoMarca, contentDescription = null, modifier = Modifier.size(72.dp))
            // The only test is `empresa == null`. A session without a company gets the "no access"
            // texts, and any session that has a company gets the accountant texts.
            TituloPantalla(
                if (sesion.empresa == null) "Aún no tienes acceso a un negocio" else "Tu cuenta es de contador",
            )
            Text(
                if (sesion.empresa == null)
                    "Pide al dueño del negocio que te dé acceso y vuelve a iniciar sesión."
                else
                    "El panel del contador está en la web. En la app solo entran el dueño y los supervisores.",
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
            // Same pattern as the account screen: while signing out, the label changes and the
            // button is disabled to avoid repeated requests.
            BotonGrande(
                if (cerrando) "Cerrando sesión…" else "Cerrar sesión",
                alPulsar = alCerrarSesion,
                habilitado = !cerrando,
            )
        }
    }
}

/**
 * Placeholder while the business data is not ready. A non-null `error` switches from the spinner
 * to a warning that includes the error text and offers a retry button wired to alReintentar.
 */
@Composable
fun CargandoNegocio(negocio: EstadoNegocio, alReintentar: () -> Unit) {
    if (negocio.error != null) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Aviso(
                texto = "No pudimos cargar los datos de tu negocio. ${negocio.error}",
                tipo = TipoAviso.ADVERTENCIA,
                anunciar = true,
                acciones = { TextButton(onClick = alReintentar) { Text("Reintentar") } },
            )
        }
    } else {
        // With no error recorded, the state is treated as still loading. The spinner stays until
        // the caller stops showing this composable.
        Cargando("Cargando tu negocio…")
    }
}
