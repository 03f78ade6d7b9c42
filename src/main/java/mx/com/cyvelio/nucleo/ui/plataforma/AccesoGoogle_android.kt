/*
 * Supplies the Compose Google sign-in provider: a ProveedorGoogleAndroid over the current context,
 * or null when the web client ID is empty.
 */
package mx.com.cyvelio.nucleo.ui.plataforma

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Devuelve el proveedor de "Continuar con Google" (Credential Manager)
 * cuando hay un Web client ID configurado, o `null` si está vacío.
 * El llamador debe tratar `null` como "botón apagado".
 */
@Composable
fun recordarProveedorGoogle(): ProveedorGoogle? {
    val contexto = LocalContext.current
    val webClientId = ""
    // Keyed on contexto, so the provider is rebuilt only when the context changes.
    return remember(contexto) {
        if (webClientId.isEmpty()) null else ProveedorGoogleAndroid(contexto, webClientId)
    }
}
