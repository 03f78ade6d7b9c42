/*
 * Turns the analysis frame that completed the liveness check into the check-in photo: the frame is
 * converted to a bitmap, scaled to FotoChecada's size and turned upright in one matrix, then
 * compressed at FotoChecada's JPEG quality. It throws when the frame cannot be converted.
 */
package mx.com.cyvelio.android.camara

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import mx.com.cyvelio.nucleo.ui.vida.FotoChecada

/** Foto de la checada a partir de un cuadro de la cámara: derecha, reducida y en JPEG. */
object JpegChecada {

    fun desde(imagen: ImageProxy): ByteArray {
        val cuadro = imagen.toBitmap()
        // The size is worked out before rotating; the longer side stays the same either way.
        val (ancho, alto) = FotoChecada.dimensiones(cuadro.width, cuadro.height)
        val ajuste = Matrix().apply {
            postScale(ancho.toFloat() / cuadro.width, alto.toFloat() / cuadro.height)
            postRotate(imagen.imageInfo.rotationDegrees.toFloat())
        }
        val derecha = Bitmap.createBitmap(cuadro, 0, 0, cuadro.width, cuadro.height, ajuste, true)
        try {
            return ByteArrayOutputStream().use { salida ->
                check(derecha.compress(Bitmap.CompressFormat.JPEG, FotoChecada.CALIDAD_JPEG, salida)) {
                    "No se pudo codificar el JPEG"
                }
                salida.toByteArray()
            }
        } finally {
            // createBitmap may hand back the frame bitmap itself when nothing changes.
            listOf(cuadro, derecha).distinct().forEach { it.recycle() }
        }
    }
}
