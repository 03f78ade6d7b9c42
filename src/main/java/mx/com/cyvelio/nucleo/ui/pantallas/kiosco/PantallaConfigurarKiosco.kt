/*
 * Drives a three-step kiosk setup form entirely from the model's state flow, showing the account,
 * business or branch step according to the current paso. Every step reads the same
 * EstadoConfigurarKiosco snapshot and hands each user action straight to a model method, so the
 * model alone advances or rewinds the flow. While enviando is true, the step's controls and
 * Cancelar are disabled, so a running request cannot be fired again or abandoned halfway.
 * Per-field errors come from the errores map keyed by field name, and a general error shows
 * beneath whichever step is active.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.componentes.CampoPassword
import mx.com.cyvelio.nucleo.ui.componentes.CampoTexto
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.EstadoConfigurarKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloConfigurarKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.PasoConfigurar

/**
 * Pantalla de configuración de la tablet como kiosco. Tres pasos:
 *
 * 1. **Cuenta**: correo y contraseña del dueño o de un supervisor de la sucursal.
 * 2. **Negocio**: de qué negocio es la tablet.
 * 3. **Sucursal y nombre**: en qué sucursal queda la tablet y, opcionalmente, su nombre.
 */
@Composable
fun PantallaConfigurarKiosco(modelo: ModeloConfigurarKiosco, alCancelar: () -> Unit) {
    // collectAsState recomposes the screen on every new state the model emits, and each step
    // composable receives this same snapshot.
    val estado by modelo.estado.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The vertical scroll keeps every control reachable when the form is taller than the
        // available space, for example with the keyboard open.
        Column(
            modifier = Modifier
                .anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TituloPantalla(
                texto = "Usar como kiosco de la sucursal",
            )

            // Each PasoConfigurar value maps to exactly one step composable, so adding a step
            // means adding a branch here as well as in the model.
            when (estado.paso) {
                PasoConfigurar.CUENTA -> Cuenta(estado, modelo)
                PasoConfigurar.NEGOCIO -> Negocio(estado, modelo)
                PasoConfigurar.SUCURSAL -> ElegirSucursal(estado, modelo)
            }

            // This is the general error, separate from the per-field messages in errores, and it
            // is drawn below whichever step is active.
            estado.error?.let {
                Aviso(texto = it, tipo = TipoAviso.ERROR, anunciar = true)
            }

            // Disabling Cancelar while enviando stops the caller's alCancelar from running while a
            // request is still in flight.
            BotonTexto(
                texto = "Cancelar",
                alPulsar = alCancelar,
                habilitado = !estado.enviando,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )

            Text(
                text = "Mientras sea kiosco, esta tablet no se podrá usar como teléfono de un " +
                    "empleado ni del patrón. Para dejar de usarla como kiosco, toca «Salir del " +
                    "modo kiosco» en la tablet y entra con la cuenta del dueño o de un " +
                    "supervisor de la sucursal, o desactívala desde el panel web (Sucursales, " +
                    "Kioscos).",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Both the keyboard confirm action on the password field and the Continuar button call
 * modelo.entrar, so the two submission paths behave the same. Field errors are looked up under the
 * keys "correo" and "password"; when a key is absent the lookup yields null and that field shows
 * no error.
 */
@Composable
private fun Cuenta(estado: EstadoConfigurarKiosco, modelo: ModeloConfigurarKiosco) {
    Text(
        text = "La tablet quedará fija en la sucursal con cuatro botones: Entrada, Salir a " +
            "comer, Regresar de comer y Salida. Quien cheque toca el suyo y mira a la " +
            "cámara: la tablet reconoce su cara con su foto de referencia.",
        style = MaterialTheme.typography.bodyLarge,
    )
    Aviso(
        texto = "Entra con el correo y la contraseña del dueño o de un supervisor de la " +
            "sucursal. Tu sesión no se queda en la tablet: se cierra en cuanto termina la " +
            "configuración.",
        tipo = TipoAviso.INFO,
        titulo = "Con tu cuenta de Nublaro",
    )
    CampoTexto(
        valor = estado.correo,
        alCambiar = modelo::cambiarCorreo,
        etiqueta = "Correo",
        teclado = KeyboardType.Email,
        error = estado.errores["correo"],
        accion = ImeAction.Next,
        habilitado = !estado.enviando,
    )
    CampoPassword(
        valor = estado.password,
        alCambiar = modelo::cambiarPassword,
        etiqueta = "Contraseña",
        visible = estado.verPassword,
        alAlternar = modelo::alternarVerPassword,
        error = estado.errores["password"],
        alEnviar = modelo::entrar,
    )
    // The label becomes "Entrando…" for as long as enviando is true, and the button is disabled
    // for that time.
    BotonGrande(
        texto = if (estado.enviando) "Entrando…" else "Continuar",
        alPulsar = modelo::entrar,
        habilitado = !estado.enviando,
    )
}

/**
 * Shows one button per membership in estado.negocios, and each button passes its own empresaId to
 * modelo.elegirNegocio. If the list is empty, only the "Usar otra cuenta" button appears, which
 * calls modelo.volver.
 */
@Composable
private fun Negocio(estado: EstadoConfigurarKiosco, modelo: ModeloConfigurarKiosco) {
    Text(
        text = "¿De qué negocio es esta tablet?",
        style = MaterialTheme.typography.titleMedium,
    )
    estado.negocios.forEach { membresia ->
        BotonSecundario(
            texto = membresia.nombre,
            alPulsar = { modelo.elegirNegocio(membresia.empresaId) },
            habilitado = !estado.enviando,
        )
    }
    BotonTexto(
        texto = "Usar otra cuenta",
        alPulsar = modelo::volver,
        habilitado = !estado.enviando,
    )
}

/**
 * The header shows the chosen business name only when negocio is non-null. The branch list, name
 * field and confirm button all appear only when sucursales is non-empty, so with an empty list
 * this step shows just the header and "Usar otra cuenta".
 */
@Composable
private fun ElegirSucursal(estado: EstadoConfigurarKiosco, modelo: ModeloConfigurarKiosco) {
    estado.negocio?.let {
        Text(text = it, style = MaterialTheme.typography.titleMedium)
    }

    if (estado.sucursales.isNotEmpty()) {
        Text(
            text = "¿En qué sucursal quedará la tablet?",
            style = MaterialTheme.typography.bodyLarge,
        )
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Each whole row is selectable with Role.RadioButton, so the tap target spans the full
            // width and is at least 56dp tall. The RadioButton gets onClick = null, which makes it
            // purely visual and leaves the row as the only click handler. A row is marked when its
            // id equals estado.sucursalId; for example, sucursalId 3 marks only the row whose id
            // is 3.
            estado.sucursales.forEach { sucursal ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .selectable(
                            selected = estado.sucursalId == sucursal.id,
                            onClick = { modelo.elegirSucursal(sucursal.id) },
                            role = Role.RadioButton,
                            enabled = !estado.enviando,
                        )
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    RadioButton(
                        selected = estado.sucursalId == sucursal.id,
                        onClick = null,
                    )
                    Text(
                        text = sucursal.nombre,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }

        // The name is optional, and pressing Done on the keyboard submits through
        // modelo.usarComoKiosco, just as the button below does.
        CampoTexto(
            valor = estado.nombre,
            alCambiar = modelo::cambiarNombre,
            etiqueta = "Nombre de la tablet (opcional)",
            placeholder = "Por ejemplo: Entrada principal",
            accion = ImeAction.Done,
            alAccion = modelo::usarComoKiosco,
            habilitado = !estado.enviando,
        )

        // The button is enabled only when no request is running and a branch has been picked;
        // while sucursalId is null it stays disabled.
        BotonGrande(
            texto = if (estado.enviando) "Configurando…" else "Usar esta tablet como kiosco",
            alPulsar = modelo::usarComoKiosco,
            habilitado = !estado.enviando && estado.sucursalId != null,
        )
    }

    // This button renders whether or not any branches are listed, so the user can always return
    // from this step.
    BotonTexto(
        texto = "Usar otra cuenta",
        alPulsar = modelo::volver,
        habilitado = !estado.enviando,
    )
}
