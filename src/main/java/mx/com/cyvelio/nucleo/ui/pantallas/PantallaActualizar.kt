/*
 * Shows a full-screen prompt to update the app, built from an AppDesactualizada notice. The update
 * address comes from urlActualizacion, using the platform's store URL and the notice. The single
 * large button tries to open that address, first releasing the pinned kiosk screen when running in
 * kiosk mode. If opening fails, a remembered flag brings up an error notice containing the
 * address. The reassurance, kiosk and installation texts change with enKiosco and with whether a
 * store URL exists.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.api.AppDesactualizada
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.plataforma.urlActualizacion
import mx.com.cyvelio.nucleo.ui.tema.logoMarca
import mx.com.cyvelio.nucleo.ui.textos.TextosVersion

/** Pantalla que pide actualizar la app. */
@Composable
public fun PantallaActualizar(
    aviso: AppDesactualizada,
    plataforma: PlataformaUi,
    /** En la tableta de kiosco libera la pantalla fija para poder instalar. */
    enKiosco: Boolean,
) {
    val navegador = LocalUriHandler.current
    val urlTienda = plataforma.urlTienda
    val url = urlActualizacion(urlTienda, aviso)
    // Keyed on url, so a different update address resets the failure flag to false. It also starts
    // false, so no error appears before the first tap.
    var noSeAbrio by remember(url) { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.anchoLegible().verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                imageVector = logoMarca,
                contentDescription = null,
                modifier = Modifier.size(72.dp),
            )
            TituloPantalla("Actualiza Cyvelio")
            Aviso(texto = TextosVersion.mensaje(aviso), tipo = TipoAviso.ADVERTENCIA, anunciar = true)
            Text(
                text = if (enKiosco) {
                    "Las checadas guardadas en esta tableta no se pierden: se enviarán " +
                        "solas en cuanto se actualice la app."
                } else {
                    "Las checadas que guardaste en este teléfono no se pierden: se " +
                        "enviarán solas en cuanto actualices."
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            // The kiosk explanation needs both conditions. If enKiosco is true but the platform
            // has no kiosk controller, the text stays hidden and the button skips liberar, so the
            // screen never promises an unpinning that cannot happen.
            if (enKiosco && plataforma.kiosco != null) {
                Text(
                    text = "Para instalar la actualización, la tableta deja la pantalla " +
                        "fija. Al abrir Cyvelio otra vez, vuelve sola al modo kiosco.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Inside onClick, liberar runs before openUri. This way the pinned screen is already
            // released when the installer or store opens.
            BotonGrande(
                texto = "Actualizar Cyvelio",
                alPulsar = {
                    if (enKiosco) plataforma.kiosco?.liberar()
                    noSeAbrio = runCatching { navegador.openUri(url) }.isFailure
                },
            )
            // A null store URL selects the direct-download instructions, which explain opening the
            // downloaded file and allowing installs from the browser. Any non-null value gets the
            // Google Play message instead.
            Text(
                text = if (urlTienda != null) {
                    "Se abrirá Google Play para actualizar."
                } else {
                    "Se descargará la versión nueva. Abre el archivo descargado y " +
                        "toca «Actualizar». Si el teléfono lo pide, permite instalar " +
                        "apps desde tu navegador."
                },
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // The error notice includes the URL itself. The user can still reach the update by
            // other means when no handler could open it.
            if (noSeAbrio) {
                Aviso(
                    texto = TextosVersion.noSeAbrio(url),
                    tipo = TipoAviso.ERROR,
                    anunciar = true,
                )
            }
            // Shows the installed version from plataforma.versionApp in small, muted text under
            // the other content.
            Text(
                text = TextosVersion.versionActual(plataforma.versionApp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
