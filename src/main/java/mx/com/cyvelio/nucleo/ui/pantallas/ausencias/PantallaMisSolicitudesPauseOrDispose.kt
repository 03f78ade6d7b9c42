package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Nothing needs to be released when the screen pauses or leaves composition.
internal fun LifecycleResumePauseEffectScope.PantallaMisSolicitudesPauseOrDispose(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { }
