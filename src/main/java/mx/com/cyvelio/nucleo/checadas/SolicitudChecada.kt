package mx.com.cyvelio.nucleo.checadas

import mx.com.cyvelio.nucleo.api.RostroChecada
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.geo.Ubicacion

/**
 * Lo que pide el empleado en la pantalla.
 */
class SolicitudChecada(
    val tipo: TipoChecada,
    /** Ubicación capturada, o null si no la hay. */
    val ubicacion: Ubicacion?,
    /** BSSID del Wi-Fi visible, si lo hay. */
    val wifiBssid: String? = null,
    /** Token del QR escaneado, si lo hay. */
    val qrToken: String? = null,
    /** Si la prueba de vida resultó correcta. */
    val pruebaVidaOk: Boolean,
    /** Datos del rostro para la checada, si los hay. */
    val rostro: RostroChecada? = null,
)
