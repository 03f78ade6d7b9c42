/*
 * Describes the app as platform, version name and build number, and formats them as
 * "platform/versionName/versionCode" for the header named by ENCABEZADO. The init block rejects
 * malformed parts, while the factories sanitize the version name so that it passes.
 */
package mx.com.cyvelio.nucleo.api

/**
 * Identidad de la app: plataforma, versión y build que se mandan en el
 * encabezado [ENCABEZADO].
 */
data class IdentidadApp(
    /** Origen de la app, p. ej. `android` o `ios`. */
    val plataforma: String,
    /** Versión legible. */
    val versionName: String,
    /** Build/iteración numérica. */
    val versionCode: Int,
) {
    /**
     * Valor del encabezado: `"plataforma/versionName/versionCode"`.
     */
    val encabezado: String get() = "$plataforma/$versionName/$versionCode"

    init {
        // The constructor throws IllegalArgumentException on bad input, but limpiar output always
        // meets the 1–40 allowed-character rule, so only direct constructor calls can fail here.
        require(Regex("^[a-z]{2,20}$").matches(plataforma)) { "Plataforma inválida: $plataforma" }
        require(Regex("^[0-9A-Za-z._+-]{1,40}$").matches(versionName)) { "versionName inválido: $versionName" }
        require(versionCode >= 0) { "versionCode inválido: $versionCode" }
    }

    companion object {
        /** Nombre del encabezado que lleva [encabezado]. */
        const val ENCABEZADO = "X-Cyvelio-App"

        fun android(versionName: String, versionCode: Int): IdentidadApp =
            IdentidadApp("android", limpiar(versionName), versionCode)

        /**
         * Keeps only the integer part of the build string. For example, " 12.3 " gives 12, and
         * "abc" or "" falls back to 0.
         */
        fun ios(versionName: String, numeroCompilacion: String): IdentidadApp =
            IdentidadApp("ios", limpiar(versionName), numeroCompilacion.trim().substringBefore('.').toIntOrNull() ?: 0)

        /** Sustituye los caracteres no admitidos por `-`, recorta a 40 y usa `0` si queda vacío. */
        private fun limpiar(v: String): String =
            v.trim().replace(Regex("[^0-9A-Za-z._+-]"), "-").take(40).ifEmpty { "0" }
    }
}
