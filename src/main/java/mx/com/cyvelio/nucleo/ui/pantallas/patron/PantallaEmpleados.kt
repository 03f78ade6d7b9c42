/*
 * Small private composables that supply the fixed Spanish labels, refresh icon, info notices and
 * confirmation texts for the employees screen. Each one is stateless and only emits a Text, Icon
 * or Aviso. Receiver scopes limit where a piece can be called: RowScope pieces only inside a row
 * scope, and LazyItemScope pieces only inside a lazy list item.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso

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
