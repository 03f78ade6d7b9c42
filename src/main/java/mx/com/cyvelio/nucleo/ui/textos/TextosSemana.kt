/*
 * Turns weekly-confirmation data from the API (SemanaYo, ItemAjuste and API errors) into Spanish
 * display text. Known state and reason keys map to fixed phrases. An unknown key falls back either
 * to the key with underscores turned into spaces or to a generic sentence. An adjustment is
 * described as an action plus before and after lines, built from the target checada and the
 * proposed time and formatted through Formatos with the caller's time zone and 12/24h choice.
 * Errors map API codes to messages and send everything else to Textos.error.
 */
package mx.com.cyvelio.nucleo.ui.textos

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.api.ItemAjuste
import mx.com.cyvelio.nucleo.api.SemanaYo
import mx.com.cyvelio.nucleo.reloj.IsoUtc

/**
 * Textos en español para la confirmación semanal, sin tecnicismos.
 */
object TextosSemana {
    /** Cambió mientras firmaba: debe verla de nuevo. */
    const val SEMANA_CAMBIO =
        "Tu semana cambió mientras la revisabas. Revisa los cambios y vuelve a firmar."

    /** Clave de una semana sin registros. */
    const val SIN_REGISTROS = "sin_registros"

    /**
     * Unknown keys are shown as they are, with underscores replaced by spaces; for example,
     * "en_revision" becomes "en revision".
     */
    fun estado(clave: String): String = when (clave) {
        "pendiente" -> "Por confirmar"
        "confirmada" -> "Confirmada"
        "en_aclaracion" -> "En aclaración"
        "sin_respuesta" -> "Sin respuesta"
        // estadoVisible returns this key for a pending week with no records, so it needs a label
        // here.
        SIN_REGISTROS -> "Sin registros"
        else -> clave.replace('_', ' ')
    }

    /**
     * La clave que conviene MOSTRAR de una semana: una semana "pendiente" cuyo
     * motivo para no confirmar es que no tiene registros se muestra como
     * [SIN_REGISTROS]. Presentación nada más.
     */
    fun estadoVisible(s: SemanaYo): String =
        if (s.estado == "pendiente" && s.motivoNoConfirmar == SIN_REGISTROS) {
            SIN_REGISTROS
        } else {
            s.estado
        }

    /**
     * A null key returns null, meaning there is no reason to show; any unrecognized non-null key
     * gets the generic sentence.
     */
    fun motivoNoConfirmar(clave: String?): String? = clave?.let {
        when (it) {
            "ajustes_pendientes" -> "Primero acepta o rechaza los ajustes pendientes de esta semana."
            "semana_en_curso" -> "La semana todavía no termina. Podrás firmarla a partir del lunes."
            "sin_registros" -> "Esta semana no tiene registros que firmar. Si trabajaste y no aparece, pide una aclaración."
            "ya_confirmada" -> "Ya confirmaste esta semana."
            else -> "Por ahora no se puede firmar esta semana."
        }
    }

    /**
     * The count is placed before the word, and only exactly 1 takes the singular, so cantidad(0,
     * "día", "días") gives "0 días". The Long overload follows the same rule with 1L.
     */
    fun cantidad(n: Int, uno: String, varios: String): String =
        "$n ${if (n == 1) uno else varios}"

    fun cantidad(n: Long, uno: String, varios: String): String =
        "$n ${if (n == 1L) uno else varios}"

    /**
     * Returns null instead of throwing when the string is not a valid ISO calendar date, so
     * callers can fall back.
     */
    fun fecha(iso: String): LocalDate? = runCatching { LocalDate.parse(iso) }.getOrNull()

    /**
     * If lunes does not parse, the raw string is returned unchanged so the screen still shows
     * something.
     */
    fun rango(lunes: String, zona: TimeZone): String =
        fecha(lunes)?.let { Formatos.rangoSemana(Semana(it, zona)) } ?: lunes

    /**
     * Unrecognized states are shown with underscores replaced by spaces, the same fallback estado
     * uses.
     */
    fun estadoAjuste(a: ItemAjuste): String = when (a.estado) {
        "pendiente" -> "Esperando tu respuesta"
        "aceptado" -> "Aceptado"
        "rechazado" -> "Rechazado"
        "aplicado_sin_aceptacion" ->
            // Sin respuesta del empleado se aclara que no lo aceptó.
            if (a.respuesta == null) "Aplicado sin tu aceptación" else "Aplicado"
        else -> a.estado.replace('_', ' ')
    }

    /** "Corregir entrada", "Agregar salida", "Anular salida". */
    fun accion(a: ItemAjuste): String {
        // The type label prefers the item's own tipoChecada, then the target's tipo. It is
        // lowercased to sit mid-phrase, and "checada" is used when neither is present.
        val tipo = (a.tipoChecada ?: a.objetivo?.tipo)
            ?.let { TextosPatron.tipoChecada(it) }?.lowercase() ?: "checada"
        return when (a.accion) {
            "corregir" -> "Corregir $tipo"
            "agregar" -> "Agregar $tipo"
            "anular" -> "Anular ${a.objetivo?.tipo?.let { TextosPatron.tipoChecada(it) }?.lowercase() ?: "checada"}"
            else -> a.accion
        }
    }

    /** Qué había antes (la checada que iba a cambiar). */
    fun antes(a: ItemAjuste, zona: TimeZone, formato24h: Boolean): String {
        // Without a target this returns "No había registro". A missing tipo falls back to
        // "Checada" and a missing time to "sin hora", giving "tipo · hora".
        val objetivo = a.objetivo ?: return "No había registro"
        val tipo = objetivo.tipo?.let { TextosPatron.tipoChecada(it) } ?: "Checada"
        val hora = objetivo.ocurridoEn?.let { Formatos.fechaYHoraIso(it, zona, formato24h) } ?: "sin hora"
        return "$tipo · $hora"
    }

    /** Qué queda después (o que simplemente se anula). */
    fun despues(a: ItemAjuste, zona: TimeZone, formato24h: Boolean): String {
        // Annulment short-circuits. Otherwise the type uses the same precedence as accion, without
        // lowercasing, and the time comes from horaPropuesta instead of the target.
        if (a.accion == "anular") return "Sin registro (se anula)"
        val tipo = (a.tipoChecada ?: a.objetivo?.tipo)?.let { TextosPatron.tipoChecada(it) } ?: "Checada"
        val hora = a.horaPropuesta?.let { Formatos.fechaYHoraIso(it, zona, formato24h) } ?: "sin hora"
        return "$tipo · $hora"
    }

    /**
     * A null input gives null; otherwise the result is whatever IsoUtc.parsear returns.
     */
    fun ms(iso: String?): Long? = iso?.let(IsoUtc::parsear)

    /**
     * Only ErrorNucleo.Api codes are mapped here. Other throwables, and API codes not listed, go
     * to Textos.error. Several codes reuse the same sentences as motivoNoConfirmar.
     */
    fun error(e: Throwable): String {
        if (e is ErrorNucleo.Api) {
            return when (e.codigo) {
                "semana_cambio" -> SEMANA_CAMBIO
                "ajustes_pendientes" -> "Primero acepta o rechaza los ajustes pendientes de esta semana."
                "semana_en_curso" -> "La semana todavía no termina. Podrás firmarla a partir del lunes."
                "semana_futura" -> "Esa semana todavía no empieza."
                "semana_ya_confirmada" -> "Ya confirmaste esta semana."
                "semana_sin_registros" -> "Esta semana no tiene registros que confirmar."
                "ajuste_ya_respondido" -> "Ya habías respondido este ajuste."
                "firma_invalida" -> "La firma de este teléfono no es válida. Pide una nueva invitación a tu empleador."
                "dispositivo_no_autorizado" -> "Este teléfono ya no está autorizado. Pide una nueva invitación."
                "empresa_suspendida" -> "La cuenta del negocio está suspendida: por ahora solo puedes consultar."
                "id_cliente_repetido" -> "No se pudo enviar. Inténtalo de nuevo."
                "firma_trazo_demasiado_grande" -> "No se pudo leer tu firma. Bórrala y vuelve a firmar."
                "firma_trazo_invalida" -> "No se pudo leer tu firma. Bórrala y vuelve a firmar."
                "almacen_no_disponible" -> "No se pudo guardar tu firma. Inténtalo de nuevo en unos minutos."
                else -> Textos.error(e)
            }
        }
        return Textos.error(e)
    }
}
