/*
 * Builds an AppDesactualizada from a Problema about an unsupported app version. The companion's de
 * reads the url_descarga and version_minima extras and the detail text and filters each one, so
 * the result always has a non-empty message, while the URL and version may be null.
 */
package mx.com.cyvelio.nucleo.api

/**
 * Aviso de que la versión de la app ya no es compatible, armado a partir de un
 * [Problema] con los campos extra que lo acompañan:
 *  - `version_minima`: número entero mínimo que la app necesita.
 *  - `url_descarga`: de dónde descargarla. Solo se acepta si parece una URL real
 *    (`https://` o `http://`), nunca un esquema arbitrario.
 *
 * Si cualquiera de los dos falta o es inválido, [de] deja el campo correspondiente en null.
 */
data class AppDesactualizada(
    val urlDescarga: String?,
    val versionMinima: Int?,
    val mensaje: String,
) {
    companion object {
        /** Mensaje por defecto cuando el backend no aporta uno utilizable. */
        internal const val MENSAJE =
            "Tu versión de Horalia ya no es compatible. Actualízala para seguir checando."

        /** Punto de descarga por defecto. */
        internal const val URL_DESCARGA_RESPALDO = "https://descargas.example/app.apk"

        /**
         * Arma [AppDesactualizada] a partir del [Problema] recibido.
         */
        internal fun de(p: Problema): AppDesactualizada {
            val urlExtra = p.extra("url_descarga")
            val urlValida = urlExtra?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            // toIntOrNull turns text such as "2.5" or "12a" into null instead of throwing.
            val versionMinima = p.extra("version_minima")?.toIntOrNull()
            // El mensaje legible solo se toma de "detail" cuando el código es el de app desactualizada.
            val mensajeLegible = p.detail?.takeIf {
                // A blank detail, or any detail under another codigo, falls back to MENSAJE.
                p.codigo == "app_desactualizada" && it.isNotBlank()
            } ?: MENSAJE
            return AppDesactualizada(
                urlDescarga = urlValida,
                versionMinima = versionMinima,
                mensaje = mensajeLegible,
            )
        }
    }
}
