/*
 * Decodes encoded image bytes into a Compose ImageBitmap on Android.
 */
package mx.com.cyvelio.nucleo.ui.plataforma

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decodificador de imágenes sobre `BitmapFactory`: null si los bytes no se
 * pueden decodificar.
 */
fun decodificarImagen(bytes: ByteArray): ImageBitmap? = try {
    // Unreadable data yields null from decodeByteArray, and any thrown exception also ends as
    // null.
    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
} catch (_: Exception) {
    null
}
