/*
 * Maps the app's Permiso values onto Android runtime permission strings, checks them against the
 * application context and requests them from Compose. aplica decides whether a permission exists
 * on the running API level. concedido and the request filter both rely on it, so below API 33
 * notifications count as granted and are never requested. recordarSolicitud returns a remembered
 * function that launches one multiple-permission request and calls the latest callback when the
 * dialog returns.
 */
package mx.com.cyvelio.android.plataforma

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.core.content.ContextCompat

import mx.com.cyvelio.nucleo.ui.plataforma.GestorPermisos
import mx.com.cyvelio.nucleo.ui.plataforma.Permiso

/**
 * Implementación Android de [GestorPermisos].
 * El nombre de cada permiso es detalle interno de Android.
 */
class PermisosAndroid(contexto: Context) : GestorPermisos {

    /**
     * Only the application context is kept, so checks do not depend on the lifetime of the context
     * passed in.
     */
    private val app: Context = contexto.applicationContext

    override fun aplica(permiso: Permiso): Boolean = when (permiso) {
        // Las notificaciones solo piden permiso desde Android 13 (API 33).
        Permiso.NOTIFICACIONES -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        else -> true
    }

    /**
     * The when has no else branch, so every Permiso value must be mapped here.
     */
    override fun concedido(permiso: Permiso): Boolean = when (permiso) {
        Permiso.UBICACION -> tiene(Manifest.permission.ACCESS_FINE_LOCATION)
        Permiso.CAMARA -> tiene(Manifest.permission.CAMERA)
        Permiso.NOTIFICACIONES -> !aplica(permiso) || tiene(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * True when the user granted approximate location but refused the precise one.
     */
    override fun soloUbicacionAproximada(): Boolean =
        tiene(Manifest.permission.ACCESS_COARSE_LOCATION) &&
            !tiene(Manifest.permission.ACCESS_FINE_LOCATION)

    @Composable
    override fun recordarSolicitud(
        alResponder: () -> Unit,
    ): (List<Permiso>) -> Unit {
        // The launcher callback and the returned function read this, so they call the most recent
        // alResponder after recompositions.
        val alResponderActual by rememberUpdatedState(alResponder)
        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { alResponderActual() }
        return remember(launcher) {
            { permisos ->
                val pedir = permisos.filter(::aplica).flatMap(::nombres).distinct()
                // If nothing needs asking, the callback runs at once. The launcher's result map is
                // ignored, so callers must read the outcome through concedido.
                if (pedir.isEmpty()) alResponderActual() else launcher.launch(pedir.toTypedArray())
            }
        }
    }

    private fun nombres(p: Permiso): List<String> = when (p) {
        // Se piden ambos: el usuario puede conceder solo la ubicación aproximada.
        Permiso.UBICACION -> listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        Permiso.CAMARA -> listOf(Manifest.permission.CAMERA)
        Permiso.NOTIFICACIONES -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyList()
        }
    }

    private fun tiene(permiso: String): Boolean =
        ContextCompat.checkSelfPermission(app, permiso) == PackageManager.PERMISSION_GRANTED
}
