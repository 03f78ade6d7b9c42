/*
 * Tracks whether this app version is outdated as an observable value: marcar stores an
 * AppDesactualizada in a private MutableStateFlow, collectors of desactualizada receive it, and
 * aceptada resets it to null.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Estado **observable** de "esta versión de la app está desactualizada": [marcar] publica el
 * estado en [desactualizada] (mientras no es `null` la app está desactualizada) y [aceptada]
 * lo vuelve a `null`.
 */
public class VersionApp internal constructor(
    public val identidad: IdentidadApp?,
) {
    private val _desactualizada = MutableStateFlow<AppDesactualizada?>(null)
    public val desactualizada: StateFlow<AppDesactualizada?> = _desactualizada.asStateFlow()

    internal fun marcar(app: AppDesactualizada) {
        _desactualizada.value = app
    }

    internal fun aceptada() {
        // The null check skips the write when the state is already cleared.
        if (_desactualizada.value != null) _desactualizada.value = null
    }
}
