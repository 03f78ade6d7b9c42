/*
 * Turns the second factor's text key into an enum whose flags say whether Wi-Fi, QR, or either one
 * satisfies the check.
 */
package mx.com.cyvelio.nucleo.ui.modelos

/**
 * El segundo factor que se pide al checar.
 */
enum class SegundoFactor(val clave: String) {
    NINGUNO("ninguno"),
    WIFI("wifi"),
    QR("qr"),
    WIFI_O_QR("wifi_o_qr");

    /**
     * WIFI_O_QR sets both aceptaWifi and aceptaQr to true, and NINGUNO sets both to false.
     */
    val aceptaWifi: Boolean get() = this == WIFI || this == WIFI_O_QR
    val aceptaQr: Boolean get() = this == QR || this == WIFI_O_QR

    companion object {
        /** Busca el factor por su [clave]; lo desconocido o ausente = [NINGUNO]. */
        fun de(clave: String?): SegundoFactor = entries.firstOrNull { it.clave == clave } ?: NINGUNO
    }
}
