/*
 * Turns a document photo into the JPEG that is sent: desde takes the ImageCapture frame, turns it
 * upright by its rotation and hands it to reducir; reducir (also used for photos picked from the
 * gallery) shrinks the upright bitmap to a long side of at most LADO_MAXIMO, compresses it and
 * recycles every bitmap it was given or made.
 */
package mx.com.cyvelio.android.camara

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import kotlin.math.max

/** Foto de un documento en JPEG: derecha y con el lado largo acotado. */
object JpegDocumento {

    /** El cuadro de la captura (JPEG), enderezado y reducido. */
    fun desde(imagen: ImageProxy): ByteArray {
        val acotado = imagen.toBitmap()
        val grados = imagen.imageInfo.rotationDegrees
        val derecha = if (grados == 0) acotado else {
            val giro = Matrix().apply { postRotate(grados.toFloat()) }
            Bitmap.createBitmap(acotado, 0, 0, acotado.width, acotado.height, giro, true)
        }
        return reducir(acotado, derecha)
    }

    /**
     * Reduce [derecha] (la versión enderezada de [acotado], o el mismo mapa) y la comprime;
     * recicla los dos mapas.
     */
    fun reducir(acotado: Bitmap, derecha: Bitmap): ByteArray {
        val lado = max(derecha.width, derecha.height)
        // 3000×2000 becomes 1600×1066; a photo that already fits is compressed as it is.
        val final = if (lado <= LADO_MAXIMO) derecha else Bitmap.createScaledBitmap(
            derecha, derecha.width * LADO_MAXIMO / lado, derecha.height * LADO_MAXIMO / lado, true,
        )
        try {
            return ByteArrayOutputStream().use { salida ->
                check(final.compress(Bitmap.CompressFormat.JPEG, CALIDAD, salida)) {
                    "No se pudo codificar el JPEG"
                }
                salida.toByteArray()
            }
        } finally {
            listOf(acotado, derecha, final).distinct().forEach { it.recycle() }
        }
    }

    // Lado largo máximo de la foto enviada.
    private const val LADO_MAXIMO = 1600

    // Calidad JPEG: a 1600 px el documento se lee y queda muy por debajo de 1 MB.
    private const val CALIDAD = 80
}
