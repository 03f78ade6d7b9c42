/*
 * Turns a content Uri into JPEG bytes by opening the same Uri three times. The first pass reads
 * only the dimensions, the second decodes a downsampled bitmap, and the third reads the EXIF
 * orientation. The sample size from the first pass drives the second decode, and the EXIF angle
 * decides whether the bitmap is rotated before both bitmaps go to JpegDocumento.reducir. A Uri
 * that cannot be opened or decoded throws IllegalStateException through error, while unreadable
 * EXIF data just means no rotation.
 */
package mx.com.cyvelio.android.plataforma

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

import java.io.InputStream

import kotlin.math.max

import mx.com.cyvelio.android.camara.JpegDocumento

/**
 * Abre una foto de la galería con una resolución acotada (no la completa), la
 * endereza según la orientación guardada en sus datos EXIF y la recomprime a JPEG.
 * Sin estado.
 *
 * Android no expone en el mapa de bits si la foto vino de lado: ese dato viaja aparte
 * (los EXIF). Por eso se lee la orientación y se le devuelve su postura antes de
 * recomprimir.
 */
object JpegArchivo {

    fun desde(contexto: Context, uri: Uri): ByteArray {
        // Every pass calls openInputStream again because a stream consumed by a decoder cannot be
        // rewound.
        val resolver = contexto.contentResolver
        // Primera pasada: solo las medidas, sin cargar píxeles
        val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (resolver.openInputStream(uri) ?: error("No se pudo abrir la imagen"))
            .use { BitmapFactory.decodeStream(it, null, medidas) }
        // With inJustDecodeBounds, a stream that is not a decodable image leaves the dimensions
        // unset or non-positive.
        if (medidas.outWidth <= 0 || medidas.outHeight <= 0) error("No es una imagen")

        // BitmapFactory reduce por potencias de dos: se toma la mayor que todavía deja
        // el lado largo en al menos LADO_MAXIMO.
        val lado = max(medidas.outWidth, medidas.outHeight)
        var muestreo = 1
        // For a 4000 px long side, 4000/2 = 2000 is still at least 1600, so muestreo becomes 2, and
        // 4000/4 = 1000 stops the loop, giving a 2000 px side. A 1200 px side keeps muestreo at 1.
        while (lado / (muestreo * 2) >= LADO_MAXIMO) muestreo *= 2

        // Segunda pasada: dibuja ya a esa escala. Ahí queda listo para recomprimir.
        val acotado = resolver.openInputStream(uri)?.use { entrada ->
            BitmapFactory.Options().apply { inSampleSize = muestreo }
                .let { BitmapFactory.decodeStream(entrada, null, it) }
        } ?: error("No se pudo leer la imagen")

        // A null stream also yields 0 degrees, so a missing orientation never aborts the
        // conversion.
        val grados = resolver.openInputStream(uri)?.use { gradosExif(it) } ?: 0
        val derecha = if (grados == 0) acotado else acotado.enderezar(grados)
        return JpegDocumento.reducir(acotado, derecha)
    }

    /** Los grados que hay que girar para mostrarla al derecho. */
    private fun gradosExif(entrada: InputStream): Int = try {
        when (ExifInterface(entrada).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )) {
            // Only pure rotations are handled. Mirrored or transposed orientations fall through to
            // 0.
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (_: Exception) {
        0 // un archivo sin datos se manda como llegó; nunca abortar por la foto
    }

    private fun Bitmap.enderezar(grados: Int): Bitmap {
        val giro = Matrix().apply { postRotate(grados.toFloat()) }
        // For 90 and 270 degrees the resulting bitmap has its width and height swapped. Passing
        // true enables filtering while it is resampled.
        return Bitmap.createBitmap(this, 0, 0, width, height, giro, true)
    }

    // Lado largo mínimo que se conserva al reducir por potencias de dos.
    private const val LADO_MAXIMO = 1600
}
