/*
 * Runs a full-screen camera flow that photographs a document, lets the user review the shot, and
 * hands back its JPEG bytes. A DisposableEffect keyed on the lifecycle owner and the front/back
 * flag builds a SesionCamara, binds the remembered preview view and ImageCapture use case to it,
 * and stores it in state so the shutter button can reach it. Pressing the shutter captures on the
 * session's executor, converts the frame with JpegDocumento, decodes a bitmap, then posts back to
 * the main thread to store a FotoTomada or report a failure. While a FotoTomada is held, the still
 * image replaces the live view and the buttons become retake or accept.
 */
package mx.com.cyvelio.android.camara

import android.graphics.BitmapFactory
import android.util.Size
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * CamaraDocumento — captura asistida de una foto de un documento.
 *
 * Enciende la cámara con vista previa en vivo y usa la trasera por defecto;
 * con [cambiarCamara] se muestra un botón para alternar con la frontal.
 * Las instrucciones ([textoEncuadre] / [textoRevision]) se muestran arriba
 * de la vista previa o de la foto tomada.
 *
 * Todos los textos se pasan como parámetros (con default genérico).
 * Entrega los bytes JPEG por [alCapturar] y avisa de los errores por
 * [alFallar].
 */
@Composable
fun CamaraDocumento(
    alCapturar: (ByteArray) -> Unit,
    alFallar: (String) -> Unit,
    modifier: Modifier,
    cambiarCamara: Boolean = false,
    textoEncuadre: String = "Encuadra el documento completo, con buena luz y sin reflejos.",
    textoRevision: String = "Revisa que se lean el folio, las fechas y el sello.",
    descripcionFoto: String = "Foto del documento",
) {
    val contexto = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Capture callbacks run on the session's executor, so every Compose state write they make is
    // posted through this main-thread executor.
    val hiloPrincipal = remember(contexto) { ContextCompat.getMainExecutor(contexto) }
    // La vista y el use case se recuerdan durante toda la composición; la
    // sesión se crea de nuevo en cada apertura de la cámara.
    val vista = remember { SesionCamara.vistaPrevia(contexto) }
    // Built once and passed to every new SesionCamara, so switching lenses rebinds the same use
    // case. It asks for 1920×1440; if the camera lacks that exact size, the fallback rule takes
    // the closest larger size first and a smaller one only when no larger size exists.
    val captura = remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(1920, 1440),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                        ),
                    )
                    .build(),
            )
            .build()
    }
    // This flag is a key of the DisposableEffect, so flipping it closes the current session and
    // opens a new one on the other lens.
    var aFrontal by remember { mutableStateOf(false) }
    // Null before the effect runs and again once disposal starts; while it is null, the shutter is
    // disabled and its click returns early.
    var sesion by remember { mutableStateOf<SesionCamara?>(null) }
    // A non-null value switches the whole screen to review mode: the revision text, the still
    // image instead of the live view, and the retake/accept row.
    var fotoTomada by remember { mutableStateOf<FotoTomada?>(null) }
    // True from the shutter press until a callback posts back; it disables both buttons and shows
    // the spinner over the live view.
    var tomando by remember { mutableStateOf(false) }

    // (Re)abre la cámara cuando aparece y al cambiar de cámara (de trasera a
    // frontal o viceversa).
    DisposableEffect(owner, aFrontal) {
        // A new session is created on every effect run. It is stored in sesion right after abrir
        // returns, whether or not the error callback fires.
        val cam = SesionCamara(contexto, owner)
        cam.abrir(
            if (aFrontal) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA,
            vista,
            captura,
            { alFallar("No se pudo abrir la cámara de este teléfono.") },
        )
        sesion = cam
        // sesion is cleared before cerrar, so a click that arrives during teardown finds null and
        // does nothing.
        onDispose {
            sesion = null
            cam.cerrar()
        }
    }

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = if (fotoTomada == null) textoEncuadre else textoRevision,
                style = MaterialTheme.typography.bodyLarge,
            )
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                if (fotoTomada == null) {
                    // The factory returns the same remembered view, so leaving review mode
                    // reattaches the existing preview instead of creating a new one, after
                    // detaching it from the holder it was left in.
                    AndroidView(
                        factory = {
                            (vista.parent as? ViewGroup)?.removeView(vista)
                            vista
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                    if (tomando) CircularProgressIndicator()
                } else {
                    Image(
                        bitmap = fotoTomada!!.vista,
                        contentDescription = descripcionFoto,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }

            // The lens switch appears only when the caller enables it, and only while the live
            // view is showing.
            if (cambiarCamara && fotoTomada == null) {
                OutlinedButton(
                    onClick = { aFrontal = !aFrontal },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = !tomando,
                ) {
                    Text(if (aFrontal) "Usar la cámara trasera" else "Usar la cámara frontal")
                }
            }

            if (fotoTomada == null) {
                // The click needs a session, whose executor (hilo) runs the capture; if the session
                // is null, the press is ignored and tomando stays false.
                Button(
                    onClick = {
                        val activa = sesion ?: return@Button
                        val planificador = activa.hilo
                        tomando = true
                        captura.takePicture(
                            planificador,
                            object : ImageCapture.OnImageCapturedCallback() {
                                override fun onCaptureSuccess(imagen: ImageProxy) {
                                    // Any exception from the conversion becomes null, which the
                                    // posted block below reports as a processing failure instead
                                    // of crashing the callback.
                                    val bytes = runCatching { JpegDocumento.desde(imagen) }.getOrNull()
                                    // The frame is released as soon as conversion is attempted,
                                    // whether it succeeded or not, because only the byte array is
                                    // used after this.
                                    imagen.close()
                                    // Decoding runs on the capture executor, off the main thread.
                                    // A null result from decodeByteArray also counts as a failure.
                                    val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                                    hiloPrincipal.execute {
                                        tomando = false
                                        if (bytes != null && bitmap != null) {
                                            fotoTomada = FotoTomada(bytes, bitmap.asImageBitmap())
                                        } else {
                                            alFallar("No se pudo procesar la foto. Inténtalo de nuevo.")
                                        }
                                    }
                                }

                                // Capture errors also reset tomando, so the shutter becomes usable
                                // again after the failure is reported.
                                override fun onError(e: ImageCaptureException) {
                                    hiloPrincipal.execute {
                                        tomando = false
                                        alFallar("No se pudo tomar la foto. Inténtalo de nuevo.")
                                    }
                                }
                            },
                        )
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    enabled = !tomando && sesion != null,
                ) { Text("Tomar foto") }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Retaking only drops the photo. The effect's keys are unchanged, so the
                    // session stays open and the live preview shows again immediately.
                    OutlinedButton(
                        onClick = { fotoTomada = null },
                        modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                    ) { Text("Repetir") }
                    // Hands over the same bytes that were decoded for review; the screen stays in
                    // review mode after the callback returns.
                    Button(
                        onClick = { alCapturar(fotoTomada!!.jpeg) },
                        modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                    ) { Text("Usar esta foto") }
                }
            }
        }
    }
}
