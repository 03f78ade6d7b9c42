/*
 * Shows a live front-camera preview in Compose while streaming 640x480 analysis frames to
 * AnalizadorRostros. The preview view is remembered across recompositions. The session, detector
 * and analysis use case are built inside a DisposableEffect keyed on the lifecycle owner and the
 * processor, so a change to either disposes the old set before a new one is made. If the camera
 * fails to start, the processor is told through falloCamara.
 */
package mx.com.cyvelio.android.camara

import androidx.camera.core.CameraSelector
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import mx.com.cyvelio.nucleo.ui.vida.ProcesadorPruebaVida

/**
 * Shared at file level. Fast mode with classification yields the eye-open probabilities that
 * Rostro carries, landmarks and contours are off, and faces smaller than 0.15 of the image are
 * ignored.
 */
private val OPCIONES = FaceDetectorOptions.Builder()
    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL) // probabilidades de ojos
    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
    .setMinFaceSize(0.15f)
    .build()

/**
 * Cámara frontal en vivo para la prueba de vida: alimenta el [procesador] con
 * los rostros de ML Kit por cuadro y le avisa si la cámara no pudo arrancar.
 *
 * La sesión de CameraX ([SesionCamara]), el detector de ML Kit y el analizador
 * se crean al entrar en composición, o al cambiar el dueño del ciclo de vida o
 * el procesador; al salir del composable se desenlaza y cierra todo.
 */
@Composable
fun CamaraFrontal(
    procesador: ProcesadorPruebaVida,
    modifier: Modifier,
) {
    val contexto = LocalContext.current
    val dueno = LocalLifecycleOwner.current
    // La vista previa se recuerda para no recrearla en cada recomposición.
    val vista = remember { SesionCamara.vistaPrevia(contexto) }

    DisposableEffect(dueno, procesador) {
        val sesion = SesionCamara(contexto, dueno)
        val detector = FaceDetection.getClient(OPCIONES)
        val analisis = SesionCamara.analisis(640, 480).also {
            // The analyzer and its ML Kit completion callbacks both use the session's hilo
            // executor.
            it.setAnalyzer(sesion.hilo, AnalizadorRostros(detector, procesador, sesion.hilo))
        }
        sesion.abrir(CameraSelector.DEFAULT_FRONT_CAMERA, vista, analisis) {
            procesador.falloCamara()
        }
        // Clearing the analyzer first stops frames from being handed on before the session is
        // closed and the detector released.
        onDispose {
            analisis.clearAnalyzer()
            sesion.cerrar()
            detector.close()
        }
    }

    // The factory returns the remembered view, so the instance bound by the session is the one
    // placed in the layout.
    AndroidView(factory = { vista }, modifier = modifier)
}
