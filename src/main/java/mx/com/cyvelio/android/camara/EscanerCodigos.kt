/*
 * Shows a live back-camera preview in Compose while streaming analysis frames to AnalizadorQr,
 * which reads QR codes with ML Kit's barcode scanner. The preview view is remembered across
 * recompositions; the session, scanner and analysis use case are built inside a DisposableEffect
 * keyed on the lifecycle owner. The code read arrives on the analysis thread and is posted to the
 * main thread before alLeer runs. If the camera fails to start, alFallar gets a fixed message.
 */
package mx.com.cyvelio.android.camara

import androidx.camera.core.CameraSelector
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * Cámara trasera en vivo que lee un código QR: entrega el primer texto leído
 * por [alLeer] (en el hilo principal) y avisa por [alFallar] si la cámara no
 * pudo arrancar.
 */
@Composable
fun EscanerCodigos(
    alLeer: (String) -> Unit,
    alFallar: (String) -> Unit,
    modifier: Modifier,
) {
    val contexto = LocalContext.current
    val dueno = LocalLifecycleOwner.current
    val vista = remember { SesionCamara.vistaPrevia(contexto) }
    val hiloPrincipal = remember(contexto) { ContextCompat.getMainExecutor(contexto) }
    // The effect outlives recompositions, so it calls the latest callbacks.
    val leer by rememberUpdatedState(alLeer)
    val fallar by rememberUpdatedState(alFallar)

    DisposableEffect(dueno) {
        val sesion = SesionCamara(contexto, dueno)
        val lector = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build(),
        )
        val analisis = SesionCamara.analisis(1280, 720).also {
            it.setAnalyzer(
                sesion.hilo,
                AnalizadorQr(lector, sesion.hilo) { texto -> hiloPrincipal.execute { leer(texto) } },
            )
        }
        sesion.abrir(CameraSelector.DEFAULT_BACK_CAMERA, vista, analisis) {
            fallar("No se pudo abrir la cámara de este teléfono.")
        }
        onDispose {
            analisis.clearAnalyzer()
            sesion.cerrar()
            lector.close()
        }
    }

    AndroidView(factory = { vista }, modifier = modifier)
}
