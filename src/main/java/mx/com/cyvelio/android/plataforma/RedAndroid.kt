/*
 * Tracks whether the default network has validated internet access and publishes it as a
 * StateFlow. The value is read once when the object is built, and a default-network callback
 * updates it after that.
 */
package mx.com.cyvelio.android.plataforma

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import mx.com.cyvelio.nucleo.ui.plataforma.MonitorRed

/**
 * Estado de red basado en [ConnectivityManager]. Se suscribe al cambio
 * de red por defecto y publica si hay conectividad real a internet.
 */
class RedAndroid(contexto: Context) : MonitorRed {

    /**
     * getSystemService can return null; every use below is null-safe, so without the service
     * enLinea simply stays false.
     */
    private val red = contexto.applicationContext
        .getSystemService(ConnectivityManager::class.java)

    /**
     * Seeded by actual(), which reads red, so it must stay declared after red; moved above, red
     * would still be null and the seed would silently be false.
     */
    private val _enLinea = MutableStateFlow(actual())
    override val enLinea: StateFlow<Boolean> = _enLinea.asStateFlow()

    init {
        red?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                capacidades: NetworkCapabilities,
            ) {
                // Runs on every capability change of the default network, such as validation
                // completing, not only when the network switches.
                _enLinea.value = conInternet(capacidades)
            }

            override fun onLost(network: Network) {
                // A newly chosen default network sets the flag back to true through
                // onCapabilitiesChanged.
                _enLinea.value = false
            }
        })
    }

    private fun actual(): Boolean {
        // Having no active network, or no capabilities for it, counts as offline.
        val capacidades = red?.getNetworkCapabilities(red.activeNetwork) ?: return false
        return conInternet(capacidades)
    }

    /**
     * INTERNET only means the network claims internet access; VALIDATED means the system's
     * connectivity check passed, so captive portals read as false.
     */
    private fun conInternet(c: NetworkCapabilities): Boolean =
        c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
