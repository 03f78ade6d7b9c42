/*
 * Build-time constants for app link host, link scheme and web client ID.
 */
package mx.com.cyvelio.nucleo

internal object ConfigCompilada {
    const val HOST_ENLACES = "app.ejemplo.example"
    const val ESQUEMA_ENLACES = "ejemplo"
    const val GOOGLE_CLIENT_ID_WEB =
        ""
}
