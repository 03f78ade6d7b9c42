/*
 * Holds the text for the outdated-version notice: title, button, and a message taken from the
 * server's AppDesactualizada with a default. It also explains how the update will happen (store or
 * downloaded APK) and reassures that queued checadas on a phone or kiosk are kept. noSeAbrio gives
 * the download address to open by hand.
 */
package mx.com.cyvelio.nucleo.ui.textos

import mx.com.cyvelio.nucleo.api.AppDesactualizada

/**
 * Textos en español para el aviso de versión desactualizada.
 */
object TextosVersion {
    const val TITULO = "Actualiza Cyvelio"
    const val BOTON = "Actualizar Cyvelio"

    /**
     * The server's message is used unless it is empty or only whitespace; in that case the
     * built-in sentence is shown.
     */
    fun mensaje(a: AppDesactualizada): String =
        a.mensaje.ifBlank { "Tu versión de Cyvelio ya no es compatible. Actualízala para seguir checando." }

    fun versionActual(version: String): String = "Tienes la versión $version."

    const val DESDE_TIENDA = "Se abrirá Google Play para actualizar."

    const val DESDE_APK =
        "Se descargará la versión nueva. Abre el archivo descargado y toca «Actualizar». " +
            "Si el teléfono lo pide, permite instalar apps desde tu navegador."

    const val COLA_TELEFONO =
        "Las checadas que guardaste en este teléfono no se pierden: se enviarán solas en cuanto actualices."

    const val COLA_KIOSCO =
        "Las checadas guardadas en esta tableta no se pierden: se enviarán solas en cuanto se actualice la app."

    /** Aviso, antes de instalar, de que la pantalla fija del kiosco se suelta. */
    const val KIOSCO_PANTALLA_FIJA =
        "Para instalar la actualización, la tableta deja la pantalla fija. " +
            "Al abrir Cyvelio otra vez, vuelve sola al modo kiosco."

    /**
     * The URL is embedded so the user can open the download in the browser by hand when it could
     * not be launched automatically.
     */
    fun noSeAbrio(url: String): String = "No se pudo abrir la descarga. Abre esta dirección en el navegador: $url"
}
