/*
 * Turns a photo picked in the system picker into JPEG bytes for the calling screen. The returned
 * lambda opens the image-only picker. Its result callback converts the chosen Uri off the main
 * thread and delivers either the bytes or a fixed error text. The launcher, scope and callback
 * holders are remembered across recompositions.
 */
package mx.com.cyvelio.android.plataforma

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Selector de foto del dispositivo vía el Photo Picker de Android
 * (`PickVisualMedia`). Se pide un solo tipo (`ImageOnly`).
 *
 * El `Uri` elegido se convierte a JPEG con [JpegArchivo] en
 * `Dispatchers.Default`. Si la conversión falla o no devuelve nada, sale el
 * mensaje fijo de "elige otra foto" por [alFallar]; la
 * `CancellationException` se relanza para no tragarla.
 */
@Composable
internal fun recordarSelectorFotoAndroid(
    alElegir: (ByteArray) -> Unit,
    alFallar: (String) -> Unit
): () -> Unit {
    // The application context is captured so the background conversion keeps a reference to it
    // rather than to the activity.
    val contexto = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // El launcher se registra una vez en la composición: las lambdas se leen
    // frescas por si la pantalla recompone.
    val elegir = rememberUpdatedState(alElegir)
    val fallar = rememberUpdatedState(alFallar)
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        // null = el usuario canceló el selector: no pasa nada.
        if (uri != null) {
            // This runs in the composition's scope, so leaving the composition cancels a
            // conversion in flight and neither callback is called.
            scope.launch {
                val jpg = try {
                    withContext(Dispatchers.Default) {
                        JpegArchivo.desde(contexto, uri)
                    }
                } catch (cancelado: CancellationException) {
                    // No tragarse la cancelación de la corrutina.
                    throw cancelado
                } catch (_: Exception) {
                    // Any other failure is turned into null, so it takes the same path as an empty
                    // conversion result below.
                    null
                }
                if (jpg == null) {
                    // Mensaje fijo, sin detalle técnico.
                    fallar.value("No se pudo abrir esa imagen. Elige otra foto (JPG o PNG).")
                } else {
                    elegir.value(jpg)
                }
            }
        }
    }
    // Each call opens a new picker, and the outcome arrives later through the callback above, not
    // as a return value.
    return {
        // Solo imágenes.
        launcher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }
}
