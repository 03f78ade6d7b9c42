/*
 * Draws the invitation activation screen and the session-ended screen. PantallaActivacion reads
 * the model's state and shows exactly one view: the camera scanner, a loading screen while
 * activating or querying, the confirmation of company and name, or the form for scanning or
 * pasting a link. A dialog about another person's unsent clock-ins is drawn on top whenever the
 * state carries a count. User actions only call model methods, and the screen redraws from the new
 * state they produce. The system back gesture runs the same cancel as the visible control, and
 * PantallaSesionTerminada is a static notice whose only exit is the caller's callback.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.api.EmpleadoBreve
import mx.com.cyvelio.nucleo.api.EmpresaBreve
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.ConfirmacionActivacion
import mx.com.cyvelio.nucleo.ui.modelos.EstadoActivacion
import mx.com.cyvelio.nucleo.ui.modelos.ModeloActivacion
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.tema.logoMarca
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

// ----------------------------------------------------------------------------
// Pantallas de ACTIVACIÓN POR INVITACIÓN
// ----------------------------------------------------------------------------

/**
 * Activación del teléfono con la invitación del empleador:
 * - **Escanear el código QR** con la cámara, o
 * - **Pegar el enlace** que llegó por WhatsApp.
 *
 * Con la invitación ya consultada se muestran la empresa y el nombre ANTES de confirmar.
 *
 * @param reemplaza la activación que ya existe en este teléfono, si la hay: se avisa
 *   que esa sesión se cerrará.
 */
@Composable
fun PantallaActivacion(
    modelo: ModeloActivacion,
    plataforma: PlataformaUi,
    enlace: String?,
    reemplaza: EmpleadoBreve?,
    alCancelar: (() -> Unit)?,
) {
    // Every new value of modelo.estado recomposes the screen, and every branch below reads this
    // one snapshot, so the choice of view and the back handler always agree.
    val estado by modelo.estado.collectAsState()

    // Se prepara el modelo con el enlace recibido, si lo hay.
    LaunchedEffect(enlace) { modelo.preparar(enlace) }

    // El regreso responde a lo que está visible en ese momento: primero el escaneo,
    // luego la confirmación y al final el Cancelar del formulario.
    val regresoActivo = estado.escaneando || estado.confirmacion != null ||
        (alCancelar != null && !estado.activando && !estado.consultando)
    // The when branches follow the same priority as regresoActivo. For example, with alCancelar
    // set and consultando true, regresoActivo is false, so back is not intercepted while the
    // loading screen shows and this lambda is not reached.
    val cancelarActual: (() -> Unit) = {
        when {
            estado.escaneando -> modelo.cancelarEscaneo()
            estado.confirmacion != null -> modelo.cancelarConfirmacion()
            alCancelar != null -> alCancelar()
        }
    }

    // Gesto ATRÁS del sistema: hace lo mismo que el cancelar visible.
    plataforma.AlRegresar(habilitado = regresoActivo, alRegresar = cancelarActual)

    // The scanner replaces the whole screen, and the early return also skips the pending clock-ins
    // dialog at the end, so that dialog can only appear over the form or the confirmation.
    if (estado.escaneando) {
        Escaner(
            plataforma = plataforma,
            titulo = "Escanea el código QR de tu invitación",
            alLeer = modelo::codigoLeido,
            alFallar = modelo::errorDeCamara,
            alCancelar = modelo::cancelarEscaneo,
        )
        return
    }

    // activando is checked before consultando, so if both are true the user sees the activating
    // message.
    if (estado.activando) { Cargando(texto = "Activando este teléfono…"); return }
    if (estado.consultando) { Cargando(texto = "Revisando tu invitación…"); return }

    // safeDrawingPadding keeps the content clear of system bars and cutouts, and TopCenter anchors
    // the column at the top so it can grow downward as warnings appear.
    Box(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The number of warnings depends on the state, so the column scrolls and stays reachable
        // on short screens or when the keyboard is open.
        Column(
            modifier = Modifier
                .anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(logoMarca, contentDescription = null, modifier = Modifier.size(88.dp))
            TituloPantalla(plataforma.nombreApp)
            // The platform warning is shown only when the platform supplies text.
            plataforma.limitaciones?.let { Aviso(it, TipoAviso.ADVERTENCIA) }

            // Confirmación de datos: el trabajador ve a qué empresa y con qué nombre
            // se liga el teléfono ANTES de confirmar.
            val confirmacion = estado.confirmacion
            // A non-null confirmation means the invitation has already been looked up, so the form
            // is replaced until the model clears it through confirm or cancel.
            if (confirmacion != null) {
                Confirmacion(
                    c = confirmacion,
                    reemplaza = reemplaza,
                    error = estado.error,
                    alConfirmar = modelo::confirmar,
                    alCancelar = modelo::cancelarConfirmacion,
                )
            } else {
                Formulario(modelo, estado, enlace, reemplaza, alCancelar)
            }
        }
    }

    // Checadas de OTRA persona que AÚN no llegan al servidor: se avisa antes de
    // activar otra cuenta en este teléfono.
    val pendientesAjenos = estado.pendientesSinEnviar
    // The dialog depends only on a non-null count, not on its value. The verb "llega" is used only
    // for exactly 1L and "llegan" for every other count, including 0.
    if (pendientesAjenos != null) {
        // Dismissing the dialog calls cerrarAvisoPendientes. The two buttons call the same model
        // method with opposite flags: true to proceed with activation anyway, false to connect and
        // send first.
        AlertDialog(
            onDismissRequest = modelo::cerrarAvisoPendientes,
            title = { Text("Checadas sin enviar") },
            text = {
                Text(
                    "En este teléfono hay ${TextosSemana.cantidad(pendientesAjenos, "checada", "checadas")} " +
                        "de otra persona que aún no ${if (pendientesAjenos == 1L) "llega" else "llegan"} al servidor. " +
                        "Conéctate a internet para enviarlas antes de activar otra cuenta. " +
                        "Si activas de todos modos, se quedarán guardadas aquí y solo se enviarán " +
                        "si esa persona vuelve a activar este teléfono.",
                )
            },
            dismissButton = {
                TextButton(onClick = { modelo.activarTrasAviso(true) }) {
                    // The dismiss slot holds the action that proceeds with activation; the confirm
                    // slot holds the safer choice.
                    Text("Activar de todos modos")
                }
            },
            confirmButton = {
                TextButton(onClick = { modelo.activarTrasAviso(false) }) {
                    Text("Conectar y enviar")
                }
            },
        )
    }
}

/**
 * Datos de la invitación que se muestran antes de ligar el teléfono, con los avisos
 * de la sesión que se cierra y de las checadas ajenas sin enviar.
 */
@Composable
private fun Confirmacion(
    c: ConfirmacionActivacion,
    reemplaza: EmpleadoBreve?,
    error: String?,
    alConfirmar: () -> Unit,
    alCancelar: () -> Unit,
) {
    // Company and employee come from the invitation already looked up, so the user sees who the
    // phone will be linked to before any change happens.
    Text(
        text = "Vas a ligar este teléfono a ${c.empresa} como ${c.empleado}.",
        style = MaterialTheme.typography.titleLarge,
        textAlign = TextAlign.Center,
    )
    Text(
        text = "Si no eres ${c.empleado} o no trabajas en ${c.empresa}, toca Cancelar " +
            "y avisa a quien te mandó la invitación.",
        style = MaterialTheme.typography.bodyLarge,
        textAlign = TextAlign.Center,
    )
    // Aviso ANTES de confirmar: la sesión de otra persona en este teléfono se cerrará.
    if (reemplaza != null && reemplaza.nombre != c.empleado) {
        // The comparison uses display names only. Re-confirming an invitation for the same name as
        // the current session shows no closing warning.
        Aviso(
            texto = "Este teléfono está activado para ${reemplaza.nombre}. " +
                "Si confirmas, esa sesión se cerrará aquí.",
            tipo = TipoAviso.ADVERTENCIA,
        )
    }
    // Checadas de OTRA persona que no llegaron al servidor: se informa antes de confirmar.
    if (c.totalAjenas > 0L) {
        // The gate uses totalAjenas, and the wording, including who the clock-ins belong to, is
        // built by textoPendientesAjenas.
        Aviso(textoPendientesAjenas(c), TipoAviso.ADVERTENCIA)
    }
    // The error is placed right above the buttons so it is read before the user retries Confirmar.
    if (error != null) Aviso(error, TipoAviso.ERROR, anunciar = true)
    BotonGrande(texto = "Confirmar", alPulsar = alConfirmar)
    BotonTexto(texto = "Cancelar", alPulsar = alCancelar)
}

/**
 * Campo para el enlace de la invitación, con un botón Pegar que lee el portapapeles.
 */
@Composable
private fun CampoEnlace(
    texto: String,
    alCambiar: (String) -> Unit,
    alActivar: () -> Unit,
) {
    // The clipboard manager is taken during composition, but its text is read only when Pegar is
    // tapped, so the paste uses the clipboard's contents at that moment.
    val portapapeles = LocalClipboardManager.current
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Single line, URI keyboard and no autocorrect keep a pasted link from being altered. The
        // Go key calls alActivar just like the button, but it is not gated on blank text.
        OutlinedTextField(
            value = texto,
            onValueChange = alCambiar,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Enlace del WhatsApp o código QR completo  (invitacion.example/?i=…)") },
            placeholder = {
                Text("Pega aquí el enlace completo, o escanea el QR de arriba")
            },
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Go,
            ),
            keyboardActions = KeyboardActions(onGo = { alActivar() }),
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // If the clipboard holds no text, getText gives null and the field is left as it was.
            // Otherwise the clipboard text replaces the whole field through alCambiar rather than
            // being appended.
            BotonTexto(
                texto = "Pegar",
                alPulsar = { portapapeles.getText()?.text?.let(alCambiar) },
            )
        }
    }
}

/**
 * Shows one of two modes. If a link passed in is already known to be valid and unedited, the
 * screen offers just Continuar; otherwise it shows the scan button and the link field. The
 * validity warning and the caller's Cancelar appear in both modes.
 */
@Composable
private fun Formulario(
    modelo: ModeloActivacion,
    e: EstadoActivacion,
    enlace: String?,
    reemplaza: EmpleadoBreve?,
    alCancelar: (() -> Unit)?,
) {
    Text(
        text = "Activa este teléfono para registrar tu asistencia en el trabajo.",
        style = MaterialTheme.typography.bodyLarge,
        textAlign = TextAlign.Center,
    )
    // Aviso ANTES de cualquier acción si el teléfono ya está ligado a alguien.
    if (reemplaza != null) {
        // Unlike Confirmacion, this warning does not compare names: any existing activation
        // triggers it, because the invited person is not known yet.
        Aviso(
            texto = "Este teléfono ya está activado para ${reemplaza.nombre}. " +
                "Si activas otra invitación, esa sesión se cerrará aquí.",
            tipo = TipoAviso.ADVERTENCIA,
        )
    }
    // The model's error is shown in both modes, above the actions that could retry.
    e.error?.let { Aviso(it, TipoAviso.ERROR, anunciar = true) }
    // Enlace recibido que ya resultó válido: basta con continuar, con salida para usar
    // otro enlace o escanear un QR.
    val listoParaVerificar = enlace != null &&
        e.tokenValido &&
        e.texto == enlace.trim()
    // Example: a link passed in as " abc " with e.texto "abc" and tokenValido true gives the short
    // Continuar mode. Any edit to the text breaks the match and brings back the full form. Only
    // the link side is trimmed.
    if (listoParaVerificar) {
        Aviso(
            texto = "Recibimos tu invitación. Toca el botón para ver a qué negocio te invita.",
            tipo = TipoAviso.INFO,
        )
        // Continuar calls the same activar as the full form's buttons, so both paths go through
        // the same invitation lookup.
        BotonGrande(texto = "Continuar", alPulsar = { modelo.activar() })
        // Clearing the text makes e.texto differ from a non-blank link, so listoParaVerificar
        // turns false and the scan and paste options appear.
        BotonTexto(
            texto = "Usar otro enlace o escanear un QR",
            alPulsar = { modelo.cambiarTexto("") },
        )
    } else {
        Text(
            text = "Escanea el código QR que te muestra tu empleador:",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleMedium,
        )
        // Scanning only switches the model into scanning mode; PantallaActivacion then returns
        // early and shows Escaner instead of this form.
        BotonGrande(
            texto = "Escanear código QR",
            alPulsar = modelo::escanear,
            icono = Icons.Filled.Search,
        )
        Text(
            text = "O pega el enlace que te mandaron por WhatsApp:",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleMedium,
        )
        // The field shows e.texto from the model, so typing, pasting and clearing all go through
        // cambiarTexto.
        CampoEnlace(
            texto = e.texto,
            alCambiar = modelo::cambiarTexto,
            alActivar = { modelo.activar() },
        )
        // The button stays disabled until the text has a non-space character, which keeps an empty
        // link from being submitted by tap.
        BotonSecundario(
            texto = "Activar con el enlace",
            alPulsar = { modelo.activar() },
            habilitado = e.texto.isNotBlank(),
        )
    }
    // This is fixed text shown under both modes; no expiry is computed here.
    Text(
        text = "La invitación es personal y vence en 7 días. Si ya venció, pide una nueva a tu empleador.",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
    // Cancelar solo aparece cuando el llamador ofrece una salida.
    if (alCancelar != null) {
        // Without a caller callback, the form has no Cancelar, and regresoActivo stays false in
        // this view.
        BotonTexto(texto = "Cancelar", alPulsar = alCancelar)
    }
}

/**
 * Texto del aviso en la CONFIRMACIÓN sobre las checadas de otras personas que siguen
 * sin enviarse en este teléfono.
 */
private fun textoPendientesAjenas(c: ConfirmacionActivacion): String {
    // Null names are dropped and repeats removed. For example, [Ana, null, Ana, Luis] gives "Ana,
    // Luis", while an empty or all-null list gives "otra persona". The count comes from
    // totalAjenas, not from the list size.
    val nombres = c.pendientesAjenas.mapNotNull { it.nombre }.distinct()
        .let { if (it.isEmpty()) "otra persona" else it.joinToString(", ") }
    return "En este teléfono hay ${TextosSemana.cantidad(c.totalAjenas, "checada", "checadas")} " +
        "sin enviar de $nombres. " +
        "Si su sesión sigue activa se intentarán enviar antes. " +
        "Las que no salgan se quedarán guardadas aquí, sin foto, y solo se enviarán " +
        "si esa persona vuelve a activar este teléfono en los próximos 30 días. " +
        "Si puedes, conéctate a internet antes de confirmar."
}

// ----------------------------------------------------------------------------
// Sesión terminada
// ----------------------------------------------------------------------------

/**
 * Se muestra cuando este teléfono ya no puede checar para la empresa. La salida es
 * activar con una invitación nueva.
 */
@Composable
fun PantallaSesionTerminada(
    empleado: EmpleadoBreve,
    empresa: EmpresaBreve,
    alActivar: () -> Unit,
) {
    // Unlike the activation screen, this content is centered vertically because its length is
    // fixed.
    Box(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(logoMarca, contentDescription = null, modifier = Modifier.size(72.dp))
            TituloPantalla("Tu sesión terminó")
            // Both names come from the stored activation passed in by the caller; this screen does
            // no lookup of its own.
            Aviso(
                texto = "${empleado.nombre}, este teléfono ya no puede checar para " +
                    "${empresa.nombre}. Puede ser porque se activó otro teléfono con tu " +
                    "invitación o porque tu empleador lo desactivó. Pide una nueva " +
                    "invitación para seguir checando.",
                tipo = TipoAviso.ADVERTENCIA,
            )
            Text(
                text = "Las checadas guardadas en este teléfono no se pierden: se enviarán " +
                    "cuando lo actives otra vez con tu nueva invitación.",
                style = MaterialTheme.typography.bodyLarge,
            )
            // This is the only action on the screen. What activation screen follows depends
            // entirely on the caller's alActivar.
            BotonGrande(alPulsar = alActivar, texto = "Activar con una nueva invitación")
        }
    }
}
