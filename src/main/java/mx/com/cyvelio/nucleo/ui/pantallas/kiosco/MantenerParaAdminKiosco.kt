/*
 * Sets the shared admin state to true whenever a long press is detected on the pointer input area
 * it handles.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class MantenerParaAdminKiosco(
    private val admin: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only long presses are handled, and ordinary taps leave the flag unchanged.
        detectTapGestures(
            onLongPress = { offset ->
                admin.value = true
            }
        )
    }
}
