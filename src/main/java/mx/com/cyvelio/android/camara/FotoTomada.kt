/*
 * The document photo held for review: the JPEG bytes that are handed back and the same image
 * decoded for display.
 */
package mx.com.cyvelio.android.camara

import androidx.compose.ui.graphics.ImageBitmap

/** Foto tomada en revisión: los bytes [jpeg] que se entregan y su [vista] en pantalla. */
class FotoTomada(val jpeg: ByteArray, val vista: ImageBitmap)
