/*
 * Shows a QR scanning screen that switches between a live camera preview and a permission prompt,
 * depending on whether the camera permission is currently granted. Granted state comes from
 * rememberPermisosConcedidos, and its refresh function is folded into the request callback so the
 * grants are re-read after a request and the screen recomposes into the matching branch. A
 * remembered flag records that a request was made, which unlocks the settings shortcut. Scan
 * results and failures go straight from the platform scanner to the caller's callbacks; this
 * screen keeps no result state of its own.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.Subtitulo
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.plataforma.Permiso
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi

/**
 * Pantalla del lector de QR apoyada en el [PlataformaUi]: usa la **cámara** y pide su permiso.
 *
 * Lo leído se entrega a [alLeer]. Si la cámara no está concedida se muestra una salida clara y, una
 * vez pedido el permiso, el atajo a Ajustes. La UI solo usa contratos compartidos; cada plataforma
 * pone su lector nativo.
 */
@Composable
fun Escaner(
    plataforma: PlataformaUi,
    titulo: String,
    alLeer: (String) -> Unit,
    alFallar: (String) -> Unit,
    alCancelar: () -> Unit,
    textoCancelar: String = "Cancelar",
    ayuda: String = "Apunta la cámara al código y mantén el teléfono quieto.",
) {
    val (concedidos, refrescar) = rememberPermisosConcedidos(plataforma.permisos)
    // A missing entry counts as not granted, since only an explicit true enables the camera
    // branch.
    val puedeCamara = concedidos[Permiso.CAMARA] == true
    // Marca que el permiso ya se pidió, para ofrecer el atajo a Ajustes.
    var pedido by remember { mutableStateOf(false) }
    // The callback handed to recordarSolicitud sets the flag and then re-reads the grants. Keying
    // remember on refrescar keeps one lambda instance until refrescar itself changes.
    val solicitar = plataforma.permisos.recordarSolicitud(remember(refrescar) { { pedido = true; refrescar() } })
    // La cámara se pide al abrir la pantalla si aún no está concedida.
    LaunchedEffect(Unit) { if (!puedeCamara) solicitar(listOf(Permiso.CAMARA)) }

    Box(modifier = Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier.anchoLegible().fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Subtitulo(titulo)
            if (puedeCamara) {
                // The preview takes all the height left after the title, help text and cancel
                // button, and is clipped to rounded corners.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    plataforma.EscanerQr(alLeer, alFallar, Modifier.fillMaxSize())
                    // Declared after the scanner, so it is drawn on top of it as a square aiming
                    // frame 70% of the preview's width.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.7f)
                            .aspectRatio(1f)
                            .border(3.dp, Color.White.copy(alpha = 0.9f), RoundedCornerShape(20.dp)),
                    )
                }
                Text(ayuda, style = MaterialTheme.typography.bodyLarge)
            } else {
                // Weighted like the preview, so the cancel button sits at the bottom in both
                // branches.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Aviso("Para escanear el código, permite que la app use la cámara.", TipoAviso.INFO)
                    BotonGrande("Permitir cámara", remember(solicitar) { { solicitar(listOf(Permiso.CAMARA)) } })
                    // Appears only after at least one request has been made.
                    if (pedido) BotonTexto("Abrir Ajustes", remember(plataforma) { plataforma::abrirAjustesDeLaApp })
                }
            }
            // Cancel is shown in both states, so the user can always leave without scanning.
            BotonSecundario(textoCancelar, alCancelar)
        }
    }
}
