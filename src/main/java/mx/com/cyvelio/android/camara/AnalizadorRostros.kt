/*
 * Feeds per-frame face data from ML Kit into a ProcesadorPruebaVida and, when the processor
 * reports completion, builds a JpegChecada from that same frame. Each frame goes from analyze to
 * the detector. The completion listener runs through the wrapping executor, maps faces to Rostro
 * values and builds a Fotograma with a millisecond timestamp. The frame stays open until the
 * listener finishes because the JPEG is taken from it, and it is closed in every path.
 */
package mx.com.cyvelio.android.camara

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetector
import java.util.concurrent.Executor
import mx.com.cyvelio.nucleo.ui.vida.Fotograma
import mx.com.cyvelio.nucleo.ui.vida.ProcesadorPruebaVida
import mx.com.cyvelio.nucleo.ui.vida.Rostro

/**
 * Analizador de CameraX que alimenta [ProcesadorPruebaVida] con los rostros de
 * ML Kit por cuadro y, cuando el procesador lo indica, convierte ese **mismo**
 * cuadro a JPEG con [JpegChecada] y se lo entrega vía
 * [ProcesadorPruebaVida.fotoLista]. Si la conversión falla, avisa con
 * [ProcesadorPruebaVida.falloCamara].
 */
internal class AnalizadorRostros(
    private val detector: FaceDetector,
    private val procesador: ProcesadorPruebaVida,
    hilo: Executor,
) : ImageAnalysis.Analyzer {
    // Reenvía al hilo dado e ignora cualquier fallo al encolar.
    private val enHilo = Executor { bloque -> runCatching { hilo.execute(bloque) } }

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imagen: ImageProxy) {
        val medios = imagen.image
        // Frames without a media image are closed and skipped, so the processor never receives
        // them.
        if (medios == null) {
            imagen.close()
            return
        }
        val entrada = InputImage.fromMediaImage(medios, imagen.imageInfo.rotationDegrees)
        detector.process(entrada)
            .addOnCompleteListener(enHilo) { tarea ->
                try {
                    // A failed detection leaves this frame unseen by the processor. The finally
                    // block still closes it.
                    if (!tarea.isSuccessful) return@addOnCompleteListener
                    // Each face contributes its eye-open probabilities and head Y Euler angle.
                    // When no face is found, the list is empty and is still passed on.
                    val rostros = tarea.result.map { cara ->
                        Rostro(
                            cara.leftEyeOpenProbability,
                            cara.rightEyeOpenProbability,
                            cara.headEulerAngleY,
                        )
                    }
                    // ImageProxy timestamps are in nanoseconds, and dividing by 1_000_000 gives
                    // milliseconds, e.g. 2_500_000_000 becomes 2500.
                    val completada = procesador.procesar(Fotograma(rostros, imagen.imageInfo.timestamp / 1_000_000))
                    if (completada) {
                        // Un fallo al convertir el cuadro se reporta como fallo de cámara.
                        val foto = runCatching { JpegChecada.desde(imagen) }.getOrNull()
                        // A completing frame always ends in exactly one call, either fotoLista or
                        // falloCamara.
                        if (foto != null) procesador.fotoLista(foto) else procesador.falloCamara()
                    }
                } finally {
                    imagen.close() // liberar el buffer a tiempo
                }
            }
    }
}
