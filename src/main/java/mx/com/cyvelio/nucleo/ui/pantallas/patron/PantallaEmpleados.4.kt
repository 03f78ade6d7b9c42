/*
 * Renders the option panel for one employee, plus an info notice with a resend button.
 * AccionesEmpleado needs an Accion that is Accion.Opciones and picks a kiosk-only layout or a
 * phone-based layout from the employee's soloKiosco flag. Every button reports the choice by
 * writing a new Accion into the shared onEstadoAccion state rather than acting directly. Click
 * lambdas are wrapped in remember, keyed on the action and callbacks, so the same lambda is reused
 * until those inputs change.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloEmpleados

@Composable
private fun LazyItemScope.AvisoConBoton(mensaje: String, empleados: ModeloEmpleados) {
    Aviso(
        texto = mensaje,
        tipoAviso = TipoAviso.INFO,
        mostrarIcono = true,
    ) {
        // Keying on empleados rebuilds the bound reference only when a different model instance
        // arrives, so TextButton gets the same lambda when recomposition brings no change.
        val enviar = remember(empleados) { empleados::reenviarInvitacion }
        TextButton(onClick = enviar, content = { Text("Reenviar") })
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
    onEstadoAccion: MutableState<Accion>,
    estadoEmpleados: State<EstadoEmpleados>,
    sinActivar: Boolean,
    mostrarQr: Boolean,
    onGenerarQr: (Empleado, Boolean) -> Unit,
) {
    // This cast is unchecked: any other Accion subtype throws ClassCastException, so callers must
    // show this panel only for Opciones. After the cast, accion is smart-cast, which is why
    // accion.e compiles below.
    val opciones = accion as Accion.Opciones
    if (opciones.e.soloKiosco) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The reference-photo option appears only when the caller supplies a handler; passing
            // null hides it in both layouts.
            if (onFotoReferencia != null) {
                val empleadoFoto = accion.e
                val fotoReferencia =
                    remember(onFotoReferencia, accion) { { accionFotoReferencia(onFotoReferencia, accion, onEstadoAccion) } }
                OpcionFotoReferencia(empleadoFoto, fotoReferencia)
            }
            val empleado = opciones.e
            // This is null when the state's conTelefono set is null, and true or false otherwise;
            // the nullable value goes straight to OpcionesSoloKiosco.
            val conTelefono = estadoEmpleados.value.conTelefono?.contains(opciones.e.id)
            // Dar de baja removes nothing here; it only switches the shared state to Accion.Baja
            // for the same employee.
            val darDeBaja = remember(accion) {
                { onEstadoAccion.value = Accion.Baja(accion.e) }
            }
            OpcionesSoloKiosco(empleado, conTelefono, darDeBaja)
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (onFotoReferencia != null) {
                val empleadoFoto = accion.e
                val fotoReferencia =
                    remember(onFotoReferencia, accion) { { accionFotoReferencia(onFotoReferencia, accion, onEstadoAccion) } }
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
                    { onEstadoAccion.value = Accion.NuevaInvitacion(accion.e) }
                }
                BotonSecundario(texto = "Nueva invitación (cambió de teléfono)", onClick = cambioTelefono)
            } else {
                val texto = if (mostrarQr) "Mostrar su QR" else "Generar su QR"
                val generarQr = remember(onGenerarQr, accion) {
                    { accionGenerarQr(onGenerarQr, accion, onEstadoAccion) }
                }
                BotonGrande(texto = texto, onClick = generarQr)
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
                { onEstadoAccion.value = Accion.Baja(accion.e) }
            }
            // The destructive flag applies only to the phone layout's button; the kiosk layout
            // passes darDeBaja to OpcionesSoloKiosco instead.
            BotonTexto(texto = "Dar de baja", onClick = darDeBaja, destructivo = true)
        }
    }
}
