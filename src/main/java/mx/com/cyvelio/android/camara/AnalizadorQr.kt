/*
 * Decodes QR codes from CameraX analysis frames with ML Kit and passes the first non-blank raw
 * value to the callback only once. Each frame goes from analyze to the scanner. The completion
 * listener runs through the wrapping executor, picks the payload and closes the frame. The shared
 * leido flag controls both the early exit and the single delivery.
 */
package mx.com.cyvelio.android.camara

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Analizador de CameraX que decodifica el QR que aparece en pantalla usando
 * **ML Kit Barcode Scanning**. Entrega a [alLeer] solo la primera lectura no
 * vacía; los cuadros posteriores se cierran sin procesar.
 */
internal class AnalizadorQr(
    private val lector: BarcodeScanner,
    hilo: Executor,
    private val alLeer: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    // Reenvía al hilo dado e ignora cualquier fallo al encolar.
    private val enHilo = Executor { bloque -> runCatching { hilo.execute(bloque) } }
    /**
     * The flag is read at frame entry and set atomically on delivery, so frames already in flight
     * when a code is read cannot call alLeer a second time.
     */
    private val leido = AtomicBoolean(false)

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imagen: ImageProxy) {
        val medios = imagen.image
        // Frames with no media image, or arriving after a read, are closed here because no
        // listener will close them.
        if (medios == null || leido.get()) {
            imagen.close()
            return
        }
        val entrada = InputImage.fromMediaImage(medios, imagen.imageInfo.rotationDegrees)
        lector.process(entrada)
            .addOnCompleteListener(enHilo) { tarea ->
                try {
                    // A failed task yields null. On success the first barcode with a non-blank
                    // rawValue wins, e.g. raw values [null, "  ", "ABC"] give "ABC".
                    val payload = if (tarea.isSuccessful) {
                        tarea.result.firstNotNullOfOrNull { it.rawValue?.takeIf { v -> v.isNotBlank() } }
                    } else {
                        null
                    }
                    if (payload != null && leido.compareAndSet(false, true)) {
                        alLeer(payload)
                    }
                } finally {
                    // Closing in the listener keeps the buffer valid while ML Kit reads it.
                    imagen.close()
                }
            }
    }
}
