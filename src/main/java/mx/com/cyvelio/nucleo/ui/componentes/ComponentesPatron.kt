/*
 * Provides the Compose building blocks for the employer (patrón) flow: large tappable option
 * cards, single-line text and password fields, a generic dropdown and a profile dropdown, a
 * summary figure card and a geofence sketch drawn on a canvas. Callers own every value, error and
 * visibility flag and receive changes through callbacks. The only state kept here is each
 * dropdown's open/closed flag, held with remember. The profile selector reads Perfiles and the two
 * session state types through private helpers to build its menu labels. Icons are decorative, so
 * the meaning for screen readers comes from visible text or from explicit semantics.
 */
package mx.com.cyvelio.nucleo.ui.componentes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import mx.com.cyvelio.nucleo.sesion.EstadoSesion
import mx.com.cyvelio.nucleo.ui.modelos.Perfil
import mx.com.cyvelio.nucleo.ui.modelos.Perfiles

/**
 * Componentes del flujo del PATRÓN: la tarjeta-opción, los campos de texto y contraseña, los
 * selectores (de una opción y de perfil), la cifra del resumen y el croquis de la geocerca.
 *
 * Siguen los mismos principios: tapas grandes, etiquetas permanentes, la palabra exacta del
 * botón y estado legible sin depender del color.
 */

/**
 * Una opción presentada como tarjeta grande, pulsable como botón.
 */
@Composable
fun TarjetaOpcion(
    titulo: String,
    descripcion: String,
    icono: ImageVector,
    alPulsar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Card's onClick makes the whole surface the touch target. The Button role makes readers
    // announce it as a button rather than a plain container. The 96dp minimum height keeps it
    // large even when both texts are short.
    Card(
        onClick = alPulsar,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .semantics { role = Role.Button },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The icon is decorative and has a null description, so a reader announces only the
            // title and description texts.
            Icon(
                imageVector = icono,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(40.dp),
            )
            // weight(1f) gives this column all the width left after the 40dp icon and the spacing.
            // Long titles therefore wrap inside the card instead of pushing the icon out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = titulo,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                )
                Text(
                    text = descripcion,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Campo de texto general, con etiqueta, error y ayuda.
 *
 * El error se anuncia por semántica (`isError`) y se muestra como texto permanente bajo el
 * campo, no solo como borde rojo. Sin error, en ese lugar va la ayuda. Para teléfono,
 * correo, etc. se ajustan teclado y mayúsculas desde fuera.
 */
@Composable
fun CampoTexto(
    valor: String,
    alCambiar: (String) -> Unit,
    etiqueta: String,
    modifier: Modifier = Modifier,
    error: String? = null,
    ayuda: String? = null,
    teclado: KeyboardType = KeyboardType.Text,
    mayusculas: KeyboardCapitalization = KeyboardCapitalization.None,
    accion: ImeAction = ImeAction.Next,
    alAccion: (() -> Unit)? = null,
    habilitado: Boolean = true,
    placeholder: String? = null,
) {
    // The error takes precedence over the help text. With error "Required" and help "10 digits",
    // only "Required" appears, and with both null no supporting slot is drawn.
    val textoSoporte = error ?: ayuda
    // isError depends only on error being non-null, so help text alone never turns the field red.
    // KeyboardActions uses onAny, so whichever IME action the caller picks in accion runs
    // alAccion, and nothing happens when alAccion is null.
    OutlinedTextField(
        value = valor,
        onValueChange = alCambiar,
        label = { Text(etiqueta) },
        placeholder = placeholder?.let { { Text(it) } },
        isError = error != null,
        supportingText = textoSoporte?.let { { Text(it) } },
        enabled = habilitado,
        singleLine = true,
        modifier = modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(
            keyboardType = teclado,
            capitalization = mayusculas,
            imeAction = accion,
            autoCorrectEnabled = false,
        ),
        keyboardActions = KeyboardActions(onAny = { alAccion?.invoke() }),
    )
}

/** Campo de contraseña con conmutador "Mostrar/Ocultar" accesible por etiqueta, no por ícono. */
@Composable
fun CampoPassword(
    valor: String,
    alCambiar: (String) -> Unit,
    etiqueta: String,
    visible: Boolean,
    alAlternar: () -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    ayuda: String? = null,
    alEnviar: () -> Unit,
) {
    val textoSoporte = error ?: ayuda
    // Masking is driven entirely by the caller's visible flag. Pressing the trailing button only
    // calls alAlternar, so the field stays masked until the caller flips visible and recomposes.
    // Only onDone is wired, which matches the Done IME action set below, so the keyboard's Done
    // key submits through alEnviar.
    OutlinedTextField(
        value = valor,
        onValueChange = alCambiar,
        label = { Text(etiqueta) },
        isError = error != null,
        supportingText = textoSoporte?.let { { Text(it) } },
        singleLine = true,
        modifier = modifier.fillMaxWidth(),
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
            autoCorrectEnabled = false,
        ),
        keyboardActions = KeyboardActions(onDone = { alEnviar() }),
        trailingIcon = {
            // Etiqueta textual (no solo el ícono de ojo): léala un lector y se entiende.
            TextButton(onClick = alAlternar) {
                // The button label names the action it will perform: "Ocultar" while the text is
                // shown and "Mostrar" while it is masked.
                Text(if (visible) "Ocultar" else "Mostrar")
            }
        },
    )
}

/**
 * Selector simple de una opción entre varias (etiqueta arriba, botón que despliega el menú).
 */
@Composable
fun <T> Selector(
    etiqueta: String,
    opciones: List<Pair<T, String>>,
    elegido: T,
    alElegir: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The open flag is local to this composable, so each Selector instance opens and closes its
    // menu independently of the caller's chosen value.
    var abierto by remember { mutableStateOf(false) }
    // The first pair whose key equals elegido supplies the shown text, so with duplicate keys the
    // earlier label wins. If no key matches, the button reads "Elegir".
    val etiquetaElegido = opciones.firstOrNull { it.first == elegido }?.second ?: "Elegir"
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The label is a separate permanent text above the button, so it stays visible after a
        // choice is made.
        Text(text = etiqueta, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box {
            // The button's contentDescription combines the label and the current choice, for
            // example "Color: Azul. Cambiar", so a reader hears both in one announcement.
            OutlinedButton(
                onClick = { abierto = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .semantics { contentDescription = "$etiqueta: $etiquetaElegido. Cambiar" },
                shape = MaterialTheme.shapes.small,
            ) {
                Text(etiquetaElegido, modifier = Modifier.weight(1f), textAlign = TextAlign.Start, style = MaterialTheme.typography.bodyLarge)
                Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
            }
            // Wrapping the button and menu in a Box anchors the menu to the button. Picking an
            // item closes the menu before passing the chosen key to alElegir.
            DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
                opciones.forEach { (valor, texto) ->
                    DropdownMenuItem(
                        text = { Text(texto) },
                        onClick = { abierto = false; alElegir(valor) },
                    )
                }
            }
        }
    }
}

/**
 * Selector de perfil ACTIVO (`Perfiles`).
 *
 * Un botón discreto que muestra quién ERES AHORA («Patrón» / «Empleado») y, al pulsarlo,
 * despliega un menú para cambiar al otro perfil.
 *
 * Si falta el otro perfil, en vez de cambiar muestra la OPCIÓN de conectarlo (entrar como
 * patrón, agregarse como empleado o activar con una invitación).
 *
 * No aparece si `perfiles` no tiene perfil actual: no hay nada que elegir.
 */
@Composable
fun SelectorPerfil(
    perfiles: Perfiles,
    alElegir: (Perfil) -> Unit,
    alEntrarComoPatron: () -> Unit,
    alActivarEmpleado: () -> Unit,
    alAgregarme: (() -> Unit)?,
) {
    var abierto by remember { mutableStateOf(false) }
    // With no current profile the function returns here, after the remember call, and draws
    // nothing.
    val actual = perfiles.actual ?: return
    val etiqueta = if (actual == Perfil.PATRON) "Patrón" else "Empleado"

    Box {
        TextButton(
            onClick = { abierto = true },
            modifier = Modifier
                .heightIn(min = 48.dp)
                .semantics {
                    // The contentDescription replaces the button's visible child text for readers.
                    // stateDescription additionally exposes the current profile as the control's
                    // state.
                    contentDescription = "Perfil: $etiqueta. Cambiar de perfil"
                    stateDescription = etiqueta
                },
        ) {
            Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(20.dp))
            Text(text = " $etiqueta", style = MaterialTheme.typography.titleSmall)
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // Each option is a pair of menu text and action. The first branch covers a patrón, and
            // the two remaining branches can only be reached when the current profile is not
            // PATRON.
            val opciones = when {
                // Como patrón: cambiar a empleado si ya lo es; si no, agregarse como empleado
                // (cuando se ofrece) o activar con una invitación.
                actual == Perfil.PATRON -> when {
                    // An existing employee profile yields a single switch option. Otherwise
                    // listOfNotNull drops the "Agregarme como empleado" entry when alAgregarme is
                    // null, leaving only the invitation option.
                    perfiles.hayEmpleado -> listOf("Cambiar a empleado (${nombreEmpleado(perfiles.empleado)})" to { alElegir(Perfil.EMPLEADO) })
                    else -> listOfNotNull(
                        alAgregarme?.let { "Agregarme como empleado" to it },
                        "Activar con una invitación" to alActivarEmpleado,
                    )
                }
                // Como empleado: cambiar a patrón si ya lo es; si no, entrar como patrón.
                perfiles.hayPatron -> listOf("Cambiar a patrón (${nombreNegocio(perfiles.patron)})" to { alElegir(Perfil.PATRON) })
                else -> listOf("Entrar como patrón o supervisor" to alEntrarComoPatron)
            }
            // Every item closes the menu before running its action, so the menu does not stay open
            // over the next screen.
            opciones.forEach { (texto, accion) ->
                DropdownMenuItem(text = { Text(texto) }, onClick = { abierto = false; accion() })
            }
        }
    }
}

/**
 * Only the Activa and Vencida states carry an employee, so they supply the name. The when has no
 * else branch, so it must list every EstadoSesion case to compile.
 */
private fun nombreEmpleado(s: EstadoSesion): String = when (s) {
    is EstadoSesion.Activa -> s.empleado.nombre
    is EstadoSesion.Vencida -> s.empleado.nombre
    // States without an employee yield an empty string, which leaves empty parentheses in the
    // switch label.
    EstadoSesion.SinActivar, EstadoSesion.NoDisponible -> ""
}

/**
 * An active session prefers the company name, then the email, then "Patrón" when the email is
 * blank. An expired session uses the stored negocio before the same email fallback.
 */
private fun nombreNegocio(s: mx.com.cyvelio.nucleo.patron.EstadoSesionPatron): String = when (s) {
    is mx.com.cyvelio.nucleo.patron.EstadoSesionPatron.Activa ->
        s.empresa?.nombre ?: s.email.ifBlank { "Patrón" }
    is mx.com.cyvelio.nucleo.patron.EstadoSesionPatron.Vencida ->
        s.negocio ?: s.email.ifBlank { "Patrón" }
    mx.com.cyvelio.nucleo.patron.EstadoSesionPatron.SinSesion -> ""
}

/**
 * Una cifra del resumen: número grande + palabra permanente.
 *
 * El número grande da el dato y la etiqueta que lo acompaña da su SENTIDO.
 * [valor] puede ser un número ya formateado ("$2,500" / "40 h" / "3 de 12").
 */
@Composable
fun Cifra(
    valor: String,
    etiqueta: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) {
    // mergeDescendants joins the number and its label into one semantics node, so a reader
    // announces the figure and its meaning together instead of as two separate items.
    Card(
        modifier = modifier.semantics(mergeDescendants = true) { },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = valor,
                style = MaterialTheme.typography.headlineSmall,
                // Sin especificar, usa el color del texto (se adapta solo al tema); si se pide
                // uno, se usa ese.
                color = color,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            )
            Text(
                text = etiqueta,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Croquis simple y accesible de la geocerca: un círculo (el radio) y, si se conoce, el margen
 * de error de la ubicación. Un lector de pantalla no ve el dibujo, así que el radio y el
 * margen de error se leen en la descripción del lienzo.
 */
@Composable
fun EsquemaGeocerca(
    radioM: Int,
    precisionM: Double?,
    modifier: Modifier = Modifier,
) {
    val colorPrincipal = MaterialTheme.colorScheme.primary
    // The description is built once per composition and read instead of the drawing. The accuracy
    // is truncated by toInt(), so 12.7 is read as "12 metros".
    val descripcion = buildString {
        append("Geocerca de $radioM metros de radio")
        if (precisionM != null) {
            append(", con margen de error de la ubicación de ${precisionM.toInt()} metros")
        }
    }
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .semantics { contentDescription = descripcion },
    ) {
        // size is the canvas size in pixels. The full width and the fixed 180dp height both depend
        // on density and layout.
        val centro = Offset(size.width / 2f, size.height / 2f)
        // Escala: el mayor entre el radio y la precisión ocupa casi todo el lienzo.
        val mayor = maxOf(radioM.toDouble(), precisionM ?: 0.0)
        // The larger of the radius and the accuracy is fitted to half the shorter side minus 8px,
        // which leaves room for the outer stroke. On a 400×300px canvas with a 100 m radius, (150
        // − 8) / 100 gives 1.42 px per metre. With an accuracy of 200 m, the scale becomes 0.71.
        val escala = (((minOf(size.width, size.height) / 2f) - 8f) / mayor).toFloat()
        // In the 1.42 px/m example the fence circle is 142px, touching the 8px margin. In the 0.71
        // case it shrinks to 71px and the accuracy ring takes the full extent.
        val radioPx = radioM * escala

        // Relleno tenue de la geocerca y su borde.
        drawCircle(colorPrincipal.copy(alpha = 0.15f), radius = radioPx, center = centro)
        drawCircle(colorPrincipal, radius = radioPx, center = centro, style = Stroke(width = 4f))

        // Margen de error de la ubicación: anillo punteado.
        if (precisionM != null && precisionM > 0) {
            // The ring uses the same scale, so its size relative to the fence circle is
            // proportional in metres. The ring is drawn only for a positive accuracy, so zero or
            // null leave just the fence.
            val prPx = (precisionM * escala).toFloat()
            drawCircle(
                colorPrincipal.copy(alpha = 0.7f),
                radius = prPx,
                center = centro,
                style = Stroke(
                    width = 3f,
                    pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(12f, 10f)),
                ),
            )
        }

        // Punto central: la referencia exacta.
        drawCircle(colorPrincipal, radius = 10f, center = centro)
        // The 4px white dot over the 10px primary dot leaves a 6px colored ring, marking the exact
        // center against the tinted fill.
        drawCircle(Color.White, radius = 4f, center = centro)
    }
}
