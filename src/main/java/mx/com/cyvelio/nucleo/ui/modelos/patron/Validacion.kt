/*
 * Validates and normalizes the screens' form fields. Each validator returns a Spanish message to
 * show, or null when the value is acceptable. Some validators normalize the input before checking
 * it: correo runs normalizarCorreo first, and telefonoOpcional runs normalizarTelefono before
 * applying TELEFONO. horario collects several per-field messages into one map keyed by field name.
 * The object holds no mutable state, so its functions can be called in any order.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.CuerpoHorario

/**
 * Validación que comparten las pantallas. Los errores que devuelve son
 * textos en español pensados para mostrarse a la persona.
 */
object Validacion {

    /**
     * passwordNueva uses this value both for its check and in its message text.
     */
    const val PASSWORD_MINIMO = 10

    /** Rango del radio de la sucursal, en metros, y su valor por omisión. */
    const val RADIO_MINIMO = 30
    const val RADIO_MAXIMO = 1000
    const val RADIO_POR_OMISION = 100

    /**
     * Needs exactly one '@', no whitespace anywhere, and at least one dot somewhere after the '@'.
     */
    private val CORREO = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    /**
     * Accepts exactly 10 digits, or '+' followed by 10 to 13 digits. It is only applied to the
     * output of normalizarTelefono.
     */
    private val TELEFONO = Regex("^(\\d{10}|\\+\\d{10,13})$")
    /**
     * Only zero-padded 24-hour times from 00:00 to 23:59 match, so "9:00" and "24:00" are
     * rejected.
     */
    private val HORA = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
    /**
     * Takes two signed numbers with 1 to 3 integer digits and optional decimals, separated by a
     * comma, with spaces allowed around each number.
     */
    private val COORDENADAS = Regex("^\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$")

    /** Longitud máxima de una nota, en caracteres. */
    const val NOTA_MAXIMA = 500

    /**
     * Length is counted after trimming, so "  A  " fails as too short.
     */
    fun nombrePersona(v: String): String? =
        if (v.trim().length < 2) "Escribe el nombre completo"
        else if (v.trim().length > 120) "Máximo 120 caracteres"
        else null

    /** Nombre del negocio: de 2 a 120 caracteres sin contar espacios a los lados. */
    fun nombreNegocio(v: String): String? =
        if (v.trim().length < 2) "Escribe el nombre de tu negocio"
        else if (v.trim().length > 120) "Máximo 120 caracteres"
        else null

    fun correo(v: String): String? {
        // The check runs on the normalized form, so the value that passed is the one
        // normalizarCorreo returns.
        val limpio = normalizarCorreo(v)
        return when {
            limpio.isEmpty() -> "Escribe tu correo"
            // The 254-character cap is checked before the pattern.
            limpio.length > 254 || !CORREO.matches(limpio) -> "Correo electrónico inválido"
            else -> null
        }
    }

    fun normalizarCorreo(v: String): String = v.trim().lowercase()

    /** Contraseña nueva: al menos [PASSWORD_MINIMO] caracteres y un máximo de 200. */
    fun passwordNueva(v: String): String? =
        if (v.length < PASSWORD_MINIMO) "Usa al menos $PASSWORD_MINIMO caracteres"
        else if (v.length > 200) "Máximo 200 caracteres"
        else null

    /**
     * The login check has no minimum length and does no trimming; any non-empty value up to 200
     * characters passes.
     */
    fun password(v: String): String? =
        if (v.isEmpty()) "Escribe tu contraseña"
        else if (v.length > 200) "Máximo 200 caracteres"
        else null

    /**
     * Acomoda el celular: quita espacios, parentesis, puntos y guiones, y si
     * delante de los 10 digitos viene '52' o '521' se lo quita.
     *
     * Si lo escrito no son solo digitos (con un '+' opcional al inicio), se
     * devuelve tal cual y la validacion lo rechaza.
     */
    fun normalizarTelefono(v: String): String {
        // Whitespace, parentheses, dots and hyphens are removed anywhere in the text, not only at
        // the ends.
        val limpio = v.trim().replace(Regex("[\\s().-]"), "")
        val conMas = limpio.startsWith("+")
        val digitos = limpio.removePrefix("+")
        // Returns the cleaned text rather than the original, so TELEFONO then rejects it.
        if (digitos.isEmpty() || !digitos.all { it.isDigit() }) return limpio
        return when {
            // For example, "+52 1 55 1234 5678" gives the digits 5215512345678 (13 of them), which
            // becomes 5512345678.
            digitos.length == 13 && digitos.startsWith("521") -> digitos.substring(3)
            digitos.length == 12 && digitos.startsWith("52") -> digitos.substring(2)
            // The '+' is kept only when no Mexican prefix was removed: "+1 555 123 4567" becomes
            // "+15551234567".
            conMas -> "+$digitos"
            else -> digitos
        }
    }

    /**
     * Telefono de contacto opcional: vacio, 10 digitos, o '+' seguido de 10 a
     * 13 digitos. La entrada puede traer espacios, parentesis o guiones
     * ("55 1234 5678", "(55) 1234-5678").
     */
    fun telefonoOpcional(v: String): String? =
        if (v.isBlank() || TELEFONO.matches(normalizarTelefono(v))) null else "Escribe un celular de 10 dígitos"

    /** Las coordenadas deben caer dentro de un rectángulo que cubre México. */
    fun lat(v: Double?): String? = when {
        v == null -> "Falta la ubicación de la sucursal"
        v < 14.0 || v > 33.0 -> "La ubicación debe estar en México"
        else -> null
    }

    fun lng(v: Double?): String? = when {
        v == null -> "Falta la ubicación de la sucursal"
        v < -119.0 || v > -86.0 -> "La ubicación debe estar en México"
        else -> null
    }

    /**
     * Lee un texto "lat,lng". Devuelve `null` si no tiene esa forma.
     */
    fun leerCoordenadas(v: String): Pair<Double, Double>? {
        val match = COORDENADAS.matchEntire(v) ?: return null
        // Ranges are not checked here; lat and lng do that separately.
        val lat = match.groupValues[1].toDoubleOrNull() ?: return null
        val lng = match.groupValues[2].toDoubleOrNull() ?: return null
        return lat to lng
    }

    /** Radio de 30 a 1000 metros. */
    fun radio(v: Int): String? =
        if (v < RADIO_MINIMO || v > RADIO_MAXIMO) "El radio va de 30 a 1000 m" else null

    fun hora(v: String): String? =
        if (HORA.matches(v)) null else "Usa el formato 24 h, por ejemplo 09:00"

    fun minutos(v: String, maximo: Int = 240): String? {
        // The text is trimmed before parsing, and "" or "1.5" gets the number message.
        val n = v.trim().toIntOrNull() ?: return "Escribe los minutos con número"
        if (n < 0) return "No puede ser negativo"
        if (n > maximo) return "Máximo $maximo min"
        return null
    }

    /**
     * Minutos entre la entrada y la salida. Si la salida es menor o igual a la
     * entrada, la jornada cruza medianoche. Tolera horas mal formadas contando
     * solo lo legible.
     */
    fun minutosJornada(inicio: String, fin: String): Int {
        // Overnight example: 22:00 to 06:00 gives 1320 and 360, so 360 + 1440 − 1320 = 480. Equal
        // times give 1440.
        val entrada = aMinutos(inicio)
        val salida = aMinutos(fin)
        return if (salida > entrada) salida - entrada else salida + 1440 - entrada
    }

    /**
     * Missing or unreadable parts count as 0: "9" gives 540 and "ab:30" gives 30.
     */
    private fun aMinutos(hhmm: String): Int {
        val partes = hhmm.split(':')
        return (partes.getOrNull(0)?.toIntOrNull() ?: 0) * 60 +
            (partes.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    /**
     * Valida un horario. Las reglas de entrada, salida y comida se revisan con
     * el primer día. Devuelve un mensaje por campo para que la UI lo pinte
     * debajo de la entrada que toca.
     */
    fun horario(h: CuerpoHorario): Map<String, String> {
        // The keys are nombre, dias, tolerancia, inicio, fin and comida.
        val errores = mutableMapOf<String, String>()
        if (h.nombre.isBlank()) errores["nombre"] = "Escribe un nombre para el horario"
        if (h.dias.isEmpty()) errores["dias"] = "Elige al menos un día laborable"
        if (h.toleranciaMin !in 0..240) errores["tolerancia"] = "La tolerancia va de 0 a 240 min"
        // With no days the function returns here, and days after the first are never checked.
        val dia = h.dias.firstOrNull() ?: return errores
        hora(dia.inicio)?.let { errores["inicio"] = it }
        hora(dia.fin)?.let { errores["fin"] = it }
        // Las reglas de jornada solo tienen sentido con horas bien formadas.
        if ("inicio" !in errores && "fin" !in errores) {
            if (dia.inicio == dia.fin) {
                errores["fin"] = "La salida debe ser distinta de la entrada"
            } else if (dia.comidaMin !in 0..240) {
                errores["comida"] = "La comida va de 0 a 240 min"
            } else if (dia.comidaMin >= minutosJornada(dia.inicio, dia.fin)) {
                errores["comida"] = "La comida debe durar menos que la jornada"
            }
        }
        return errores
    }

    /** Nota obligatoria de hasta [NOTA_MAXIMA] caracteres. */
    fun nota(v: String): String? = when {
        // Both the emptiness check and the length limit apply to the trimmed text.
        v.trim().isEmpty() -> "Escribe una nota: es obligatoria"
        v.trim().length > NOTA_MAXIMA -> "Máximo $NOTA_MAXIMA caracteres"
        else -> null
    }
}
