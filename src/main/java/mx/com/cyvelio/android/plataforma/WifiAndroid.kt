/*
 * Reads the BSSID of the Wi-Fi access point in use for the LectorWifi contract. bssidConectado
 * checks the location permission and the connectivity service first. On API 31 or later it calls
 * desdeLaRed, which registers a temporary network callback and suspends until a Wi-Fi capabilities
 * update or the timeout ends the wait. The callback is kept outside the suspension so the finally
 * block unregisters it however the wait ends.
 */
package mx.com.cyvelio.android.plataforma

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

import androidx.core.content.ContextCompat

import kotlin.coroutines.resume

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

import mx.com.cyvelio.nucleo.ui.plataforma.LectorWifi

/**
 * Lector de la Wi-Fi contra las APIs de Android.
 *
 * En Android 12 (API 31) o superior se consulta primero el [WifiInfo] que entrega
 * [NetworkCapabilities.getTransportInfo] en el callback de la red Wi-Fi, y si no
 * llega se cae al modo heredado [WifiManager.getConnectionInfo]. En telefonos mas
 * viejos solo se usa el modo heredado.
 *
 * Si falta el permiso [Manifest.permission.ACCESS_FINE_LOCATION] o no hay
 * [ConnectivityManager], devuelve `null`.
 */
class WifiAndroid(contexto: Context) : LectorWifi {

    /**
     * Only the application context is kept, so the Context passed in is not held by this object.
     */
    private val app = contexto.applicationContext

    override suspend fun bssidConectado(): String? {
        // Sin el permiso de ubicacion precisa no se consulta el BSSID.
        val permitida = ContextCompat.checkSelfPermission(
            app, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (!permitida) return null

        val red = app.getSystemService(ConnectivityManager::class.java) ?: return null

        // VERSION_CODES.S is API 31. Below it, the flagged NetworkCallback constructor and
        // transportInfo do not exist, so only the legacy path runs.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // desdeLaRed returns null after a timeout, a SecurityException or a null bssid, and
            // each of these sends control to heredado.
            desdeLaRed(red) ?: heredado()
        } else {
            heredado()
        }
    }

    /**
     * Obtiene el BSSID de la red Wi-Fi activa leyendo su [WifiInfo] en
     * [ConnectivityManager.NetworkCallback.onCapabilitiesChanged]. Espera acotada a [ESPERA_MS].
     */
    private suspend fun desdeLaRed(red: ConnectivityManager): String? {
        // It stays null if the wait is cancelled before registration, and then the finally block
        // skips unregistering.
        var devolucion: ConnectivityManager.NetworkCallback? = null
        return try {
            // After ESPERA_MS (1500 ms) this yields null and cancels the inner suspension.
            withTimeoutOrNull(ESPERA_MS) {
                suspendCancellableCoroutine { continuacion ->
                    val callback = object : ConnectivityManager.NetworkCallback(
                        FLAG_INCLUDE_LOCATION_INFO,
                    ) {
                        override fun onCapabilitiesChanged(
                            network: Network,
                            capacidades: NetworkCapabilities,
                        ) {
                            val info = capacidades.transportInfo as? WifiInfo
                            // This callback can fire many times and even after the timeout. The
                            // isActive check lets only the first WifiInfo resume, because resuming
                            // twice throws.
                            if (info != null && continuacion.isActive) {
                                continuacion.resume(info.bssid)
                            }
                        }
                    }
                    // It is stored before registering, so the finally block can unregister even if
                    // registerNetworkCallback throws.
                    devolucion = callback
                    red.registerNetworkCallback(
                        NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build(),
                        callback,
                    )
                }
            }
        } catch (e: SecurityException) {
            null
        } finally {
            // runCatching absorbs the error raised when the callback was never registered.
            devolucion?.let { runCatching { red.unregisterNetworkCallback(it) } }
        }
    }

    /** BSSID por la API heredada; `null` si no se puede leer. */
    @Suppress("DEPRECATION")
    private fun heredado(): String? = runCatching {
        // getOrNull turns any exception here into null.
        app.getSystemService(WifiManager::class.java)?.connectionInfo?.bssid
    }.getOrNull()

    private companion object {
        const val ESPERA_MS = 1500L
    }
}
