package mx.com.cyvelio.nucleo

/**
 * Clasificación de los enlaces que puede abrir la app ANTES de tener sesión
 * (invitación de un empleado nuevo o verificación de correo del patrón).
 *
 * Se aceptan estas presentaciones:
 *
 * - `https://<host>/activar` y `https://<host>/confirmar-registro`, con el host
 *   de la configuración. El token va en la consulta.
 * - `<esquema>://activar`, con el esquema propio de la configuración. El token
 *   también va en la consulta.
 * - El token A SECAS, escrito a mano o suelto en un mensaje ([tokenEscrito]).
 *
 * Las invitaciones terminan en [EnlaceApp.Invitacion] con el mismo token.
 *
 * Formato de los tokens (el servidor los emite así):
 *
 * - Invitación: `inv_` seguido de 32 caracteres base64url (`A-Z a-z 0-9 _ -`, sin relleno),
 *   es decir 24 bytes aleatorios. Enlaces: `https://<host>/activar?t=<token>` y
 *   `<esquema>://activar?t=<token>`.
 * - Confirmación de registro del patrón: `reg_` seguido de 32 caracteres base64url. Enlace:
 *   `https://<host>/confirmar-registro?t=<token>`.
 *
 * El token va siempre en el parámetro `t` de la consulta (parámetros separados por `&`).
 */
object Enlaces {

    private val TOKEN_INVITACION = Regex("inv_[A-Za-z0-9_-]{32}")

    private val TOKEN_REGISTRO = Regex("reg_[A-Za-z0-9_-]{32}")

    /** Lo que parece un enlace dentro de un texto libre: esquema, «://» y todo hasta un blanco. */
    private val CANDIDATOS = Regex("[A-Za-z][A-Za-z0-9+.-]*://\\S+")

    fun clasificar(texto: String, config: ConfigEnlaces = ConfigEnlaces()): EnlaceApp? {
        val url = partir(texto.trim()) ?: return null
        val esquema = config.esquema.lowercase()
        val host = config.host.lowercase()
        return when {
            // https con el host de la configuración (también acepta el puerto
            // por defecto "host:443").
            url.esquema == "https" && url.autoridad in setOf(host, "$host:443") -> when (url.ruta) {
                "/activar", "/activar/" ->
                    url.parametro("t")?.takeIf { it.matches(TOKEN_INVITACION) }
                        ?.let { EnlaceApp.Invitacion(it, texto.trim()) }
                "/confirmar-registro", "/confirmar-registro/" ->
                    url.parametro("t")?.takeIf { it.matches(TOKEN_REGISTRO) }
                        ?.let { EnlaceApp.ConfirmarRegistro(it) }
                else -> null
            }
            // Esquema propio: solo se acepta la autoridad "activar" sin ruta
            // (o con "/"). Cualquier autoridad/ruta distinta NO se acepta.
            url.esquema == esquema -> when {
                url.autoridad == "activar" && url.ruta in setOf("", "/") ->
                    url.parametro("t")?.takeIf { it.matches(TOKEN_INVITACION) }
                        ?.let { EnlaceApp.Invitacion(it, texto.trim()) }
                else -> null
            }
            else -> null
        }
    }

    /**
     * Saca el token de invitación de un texto escrito a mano (el token A SECAS,
     * un enlace de invitación, o un enlace dentro de otro texto). Lo que NO es
     * una invitación de la app queda en null. Delega en [clasificar].
     */
    fun tokenEscrito(texto: String, config: ConfigEnlaces = ConfigEnlaces()): String? {
        val t = texto.trim()
        // El texto entero ya es el token.
        if (t.matches(TOKEN_INVITACION)) return t
        // El texto entero es un enlace de invitación.
        (clasificar(t, config) as? EnlaceApp.Invitacion)?.let { return it.token }
        // Si no, el primer candidato del texto que sea una invitación válida.
        CANDIDATOS.findAll(t)
            // La puntuación que sigue al enlace en el mensaje («…?t=….», «(…)») no es parte de él.
            .mapNotNull {
                (clasificar(it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '"', '\''), config)
                    as? EnlaceApp.Invitacion)
            }
            .firstOrNull()?.let { return it.token }
        return null
    }

    /**
     * El token que trae el enlace de activación emitido por el SERVIDOR: la
     * ruta es `/activar` o la autoridad es "activar".
     *
     * A diferencia de [tokenEscrito], NO busca candidatos sobre texto libre:
     * si no se lee exacto, no hay enlace de activación (null).
     */
    fun tokenDeEnlaceDelServidor(enlace: String): String? {
        val url = partir(enlace.trim()) ?: return null
        if (url.ruta.trimEnd('/') != "/activar" && url.autoridad != "activar") return null
        return url.parametro("t")?.takeIf { it.matches(TOKEN_INVITACION) }
    }

    /**
     * Trocea un enlace en (esquema, autoridad, ruta, consulta) sin depender de
     * `java.net.URI` ni `android.net.Uri`. Devuelve null si no hay «://», si
     * hay algún blanco en el texto o si la autoridad no es válida.
     */
    private fun partir(t: String): Partes? {
        var i = t.indexOf("://")
        if (i > 0) {
            // Cualquier blanco dentro del texto lo excluye.
            for (c in t) if (c.isWhitespace()) return null
            val esquema = t.substring(0, i).lowercase()
            i += 3
            // El fragmento («#…») se descarta.
            val resto = t.substring(i).substringBefore('#')
            var iLim = resto.indexOfFirst { it == '/' || it == '?' }
            if (iLim < 0) iLim = resto.length
            val autoridad = resto.substring(0, iLim).lowercase()
            // Autoridad vacía, con credenciales («@») o con «\» → no es un enlace válido.
            if (autoridad.isEmpty() || autoridad.contains('@') || autoridad.contains('\\')) return null
            val rutaYConsulta = resto.substring(iLim)
            return Partes(esquema, autoridad, rutaYConsulta.substringBefore('?'), rutaYConsulta.substringAfter('?', ""))
        }
        return null
    }

    /** Lo que [partir] obtiene de un enlace. */
    private class Partes(val esquema: String, val autoridad: String, val ruta: String, val consulta: String) {
        /** El valor del parámetro [nombre] en la consulta, o null si no hay (o está vacío). */
        fun parametro(nombre: String): String? = consulta.split('&')
            .firstOrNull { it.startsWith("$nombre=") }
            ?.substringAfter('=')
            ?.takeIf { it.isNotEmpty() }
    }
}
