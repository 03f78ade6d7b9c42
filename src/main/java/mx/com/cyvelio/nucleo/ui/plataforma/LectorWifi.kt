package mx.com.cyvelio.nucleo.ui.plataforma

/**
 * Lector del punto de acceso wifi al que está conectado el dispositivo.
 */
interface LectorWifi {

    /**
     * BSSID del punto de acceso conectado, o null si no se puede leer.
     */
    suspend fun bssidConectado(): String?
}
