/*
 * Turns absence data and API answers into the Spanish text shown on screen, with no state beyond
 * the constant MESES list. Known keys map to fixed labels, and unknown keys fall back to legible,
 * so a new server value still shows as readable text. Date strings are parsed leniently by fecha
 * and joined by rango. periodo and detalle build on rango, dias and horas to describe a request.
 * ruta describes who will approve, and error turns API error codes into messages using the extra
 * fields of the problem body.
 */
package mx.com.cyvelio.nucleo.ui.textos

import java.util.Locale
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.api.Ausencia
import mx.com.cyvelio.nucleo.api.DatosAusencia
import mx.com.cyvelio.nucleo.api.Festivo
import mx.com.cyvelio.nucleo.api.RutaSolicitud
import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.ausencias.ValidacionAusencias

/** Mensajes visibles del negocio Ausencias. */
object TextosAusencias {

    /**
     * Lowercase month names in calendar order, indexed 0 to 11, shared by mesConAnio and both
     * branches of rango that spell out a month.
     */
    private val MESES = listOf(
        "enero", "febrero", "marzo", "abril", "mayo", "junio",
        "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre",
    )

    /**
     * month.number runs 1 to 12, so subtracting one indexes MESES; a date in the third month gives
     * "marzo de" followed by its year.
     */
    fun mesConAnio(f: LocalDate): String = "${MESES[f.month.number - 1]} de ${f.year}"

    /** Etiqueta corta de la clase de ausencia. */
    fun clase(clave: String): String = when (clave) {
        "permiso" -> "Permiso"
        "vacaciones" -> "Vacaciones"
        "incapacidad" -> "Incapacidad"
        else -> legible(clave)
    }

    /** Clase de ausencia para usarla dentro de una frase ("con permiso", "de vacaciones"). */
    fun claseEnFrase(clave: String): String = when (clave) {
        "permiso" -> "con permiso"
        "vacaciones" -> "de vacaciones"
        "incapacidad" -> "con incapacidad"
        else -> legible(clave).lowercase(Locale.ROOT)
    }

    /** Estado del flujo de autorización. */
    fun estado(clave: String): String = when (clave) {
        "pendiente" -> "Por autorizar"
        "aprobada" -> "Aprobada"
        "rechazada" -> "Rechazada"
        "cancelada" -> "Cancelada"
        "anulada" -> "Anulada"
        else -> legible(clave)
    }

    /** Nivel de la ruta al que está turnada (qué significa para la persona). */
    fun nivel(tipo: String): String = when (tipo) {
        "jefe_directo" -> "Jefe directo"
        "jefe_del_jefe" -> "Jefe del jefe"
        "dueno" -> "Dueño"
        else -> legible(tipo)
    }

    /** Tipo de incapacidad; null si no hay (vacaciones, permisos). */
    fun incapacidad(clave: String?): String? = when (clave) {
        // A null key yields null rather than a label, so detalle can skip the line with ?.let for
        // vacations and permits.
        null -> null
        "enfermedad_general" -> "Enfermedad general"
        "riesgo_trabajo" -> "Riesgo de trabajo"
        "maternidad" -> "Maternidad"
        else -> legible(clave)
    }

    /** Tipo de día festivo. */
    fun tipoFestivo(tipo: String): String = when (tipo) {
        "oficial" -> "Descanso obligatorio (LFT art. 74)"
        "electoral" -> "Jornada electoral"
        "descanso_propio" -> "Descanso del negocio"
        else -> legible(tipo)
    }

    /** Parsea una fecha ISO; null si no parsea (no revienta la pantalla). */
    fun fecha(iso: String?): LocalDate? =
        iso?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /** Rango humano entre dos fechas; iguales = una sola. */
    fun rango(desde: LocalDate, hasta: LocalDate): String = when {
        // The order of the branches matters: the month check below compares months only, so it is
        // correct only because differing years were already sent to the fechaConAnio branch.
        desde == hasta -> Formatos.fechaLarga(desde)
        desde.year != hasta.year ->
            "${Formatos.fechaConAnio(desde)} al ${Formatos.fechaConAnio(hasta)}"
        // Same year and month: the year is left out and the month is written once, so days 5 to 9
        // read "5 al 9 de" plus the month name.
        desde.month == hasta.month -> "${desde.day} al ${hasta.day} de ${MESES[hasta.month.number - 1]}"
        else -> "${desde.day} de ${MESES[desde.month.number - 1]} al ${hasta.day} de ${MESES[hasta.month.number - 1]}"
    }

    /** Rango desde strings ISO; si no parsean, los muestra tal cual. */
    fun rango(desde: String?, hasta: String?): String {
        // If desde does not parse, the raw string is shown as is and hasta is ignored; a null
        // desde gives an empty string.
        val d = fecha(desde) ?: return desde ?: ""
        // An unparseable or missing hasta falls back to desde, so rango receives equal dates and
        // prints a single date.
        val h = fecha(hasta) ?: d
        return rango(d, h)
    }

    /** "3 días hábiles" / "día natural": la cuenta explícita, sin ambigüedad. */
    fun dias(n: Int, cuenta: String?): String =
        if (cuenta == "naturales") {
            // Only the exact key "naturales" selects calendar days; any other value, including
            // null, is counted as business days.
            TextosSemana.cantidad(n, "día natural", "días naturales")
        } else {
            TextosSemana.cantidad(n, "día hábil", "días hábiles")
        }

    /** Periodo completo: rango + cuánto serán (días+cuenta, o el horario). */
    fun periodo(d: DatosAusencia): String {
        val base = rango(d.desde, d.hasta)
        return when {
            // Hour-based data is checked first, so it shows the schedule even if dias is also set.
            d.unidad == "horas" -> "$base, ${horas(d.horaDesde, d.horaHasta)}"
            // The day count is joined with a middle dot, while hours use a comma.
            d.dias != null -> "$base · ${dias(d.dias, d.cuenta)}"
            else -> base
        }
    }

    /** Periodo completo de una ausencia ya registrada. */
    fun periodo(a: Ausencia): String {
        val base = rango(a.desde, a.hasta)
        // A recorded absence always has a day count, so the days branch needs no null fallback.
        return if (a.porHoras) "$base, ${horas(a.horaDesde, a.horaHasta)}"
        else "$base · ${dias(a.dias, a.cuenta)}"
    }

    private fun horas(desde: String?, hasta: String?): String {
        // A missing hour shows as a dash so the sentence keeps its shape.
        val fin = hasta ?: "—"
        val inicio = desde ?: "—"
        // The duration in parentheses is added only when duracionHoras returns a value, so invalid
        // or non-advancing hours give just "de X a Y".
        val dur = duracionHoras(desde, hasta)?.let { " ($it)" }.orEmpty()
        return "de $inicio a $fin$dur"
    }

    /** Líneas extra del detalle: tipo de permiso, incapacidad, folio, goce. */
    fun detalle(d: DatosAusencia): List<String> = buildList {
        // A permit type with a blank name adds no line.
        d.tipoPermiso?.nombre?.takeIf { it.isNotBlank() }?.let { add(it) }
        incapacidad(d.tipoIncapacidad)?.let { add(it) }
        d.folio?.let { add("Folio $it") }
        // Goce/sin goce solo en permisos: las incapacidades se declaran SIN goce.
        if (d.clase == "permiso") {
            // A null conGoce adds no pay line at all.
            d.conGoce?.let { add(if (it) "Con goce de sueldo" else "Sin goce de sueldo") }
        }
        // For disability leave the without-pay line is always added, whatever conGoce holds.
        if (d.clase == "incapacidad") add("Sin goce (subsidio del IMSS)")
    }

    /** Línea de título de una solicitud: clase y rango. */
    fun titulo(s: Solicitud): String = "${clase(s.tipo)} · ${rango(s.datos.desde, s.datos.hasta)}"

    /** Línea de un festivo. */
    fun festivo(f: Festivo): String =
        "${fecha(f.fecha)?.let { Formatos.fechaLarga(it) } ?: f.fecha} · ${f.nombre}"

    /**
     * Screen title for a new request; an unknown class gets a generic title rather than a legible
     * label.
     */
    fun tituloSolicitar(clase: String): String = when (clase) {
        "vacaciones" -> "Pedir vacaciones"
        "permiso" -> "Pedir un permiso"
        "incapacidad" -> "Registrar una incapacidad"
        else -> "Nueva solicitud"
    }

    /** Duración entre dos horas; null si no son horas válidas o no avanza. */
    fun duracionHoras(desde: String?, hasta: String?): String? {
        // Either hour missing or rejected by ValidacionAusencias.hora ends the method with null.
        val d = desde?.let { ValidacionAusencias.hora(it) } ?: return null
        val h = hasta?.let { ValidacionAusencias.hora(it) } ?: return null
        val mins = ValidacionAusencias.minutos(h) - ValidacionAusencias.minutos(d)
        // A zero or negative difference, such as an end equal to or before the start, gives null
        // rather than a duration.
        return if (mins > 0) TextosPatron.duracion(mins) else null
    }

    /** Frase de la ruta resuelta: quién y en qué nivel. */
    fun ruta(r: RutaSolicitud): String {
        // Automatic approval is checked before sinAprobador, so it wins when both flags are set.
        if (r.aprobacionAutomatica) {
            return "Quedará aprobada al enviarla: eres la única persona que autoriza en el negocio."
        }
        if (r.sinAprobador) {
            return "Por ahora nadie puede autorizarla en el negocio. Avísale a tu empleador."
        }
        // Only levels marked existe become steps. A named approver reads as the name followed by
        // the lowercased level label, and an unnamed one becomes a phrase such as "tu jefe
        // directo".
        val pasos = r.niveles.filter { it.existe }.map { paso ->
            val nombre = paso.aprobador?.nombre?.takeIf { it.isNotBlank() }
            if (nombre != null) "$nombre (${nivel(paso.nivelTipo).lowercase(Locale.ROOT)})"
            else when (paso.nivelTipo) {
                "jefe_directo" -> "tu jefe directo"
                "jefe_del_jefe" -> "el jefe de tu jefe"
                "dueno" -> "el dueño del negocio"
                else -> nivel(paso.nivelTipo).lowercase(Locale.ROOT)
            }
        }
        // With no existing levels the sentence falls back to the business owner.
        if (pasos.isEmpty()) return "La autorizará el dueño del negocio."
        // Three steps A, B and C read "La autorizará A y después B y después C."
        return if (pasos.size == 1) "La autorizará ${pasos.single()}."
        else "La autorizará ${pasos.first()} y después ${pasos.drop(1).joinToString(" y después ")}."
    }

    /** Qué días no contaron y por qué; null si no hay ninguno. */
    fun noCuentan(descansos: Int, festivos: List<String>): String? {
        // Each part is added only when it has something; rest days come before holidays, and the
        // holidays are listed by name after their count.
        val partes = buildList {
            if (descansos > 0) add(TextosSemana.cantidad(descansos, "día de descanso", "días de descanso"))
            if (festivos.isNotEmpty()) {
                add("${TextosSemana.cantidad(festivos.size, "festivo", "festivos")} (${festivos.joinToString(", ")})")
            }
        }
        // Nothing excluded means no sentence at all, so callers can hide the line.
        if (partes.isEmpty()) return null
        return "No cuentan: ${partes.joinToString(" y ")}."
    }

    /** Convierte una clave en texto legible: guiones bajos a espacios y primera letra en mayúscula. */
    private fun legible(clave: String): String =
        clave.replace('_', ' ').replaceFirstChar { it.uppercase() }

    /** Errores de la API en español. */
    fun error(e: Throwable): String {
        // Errors that are not API errors go to the general Textos.error.
        if (e !is ErrorNucleo.Api) return Textos.error(e)
        val p = e.problema
        return when (e.codigo) {
            "traslape_ausencia" -> {
                // Both dates are optional extras; a date that does not parse is treated as absent.
                val desde = p.extra("desde")?.let(::fecha)
                val hasta = p.extra("hasta")?.let(::fecha)
                // The parenthesis appears only if the extras include a class. The range inside it
                // needs desde, and a missing hasta reuses desde, giving for example " (vacaciones,
                // <fecha>)".
                val detalleClase = p.extra("clase")?.let { " (${clase(it).lowercase(Locale.ROOT)}" +
                    (desde?.let { inicio -> ", ${rango(inicio, hasta ?: inicio)}" } ?: "") + ")" }.orEmpty()
                "Ya tienes otra ausencia en esas fechas$detalleClase. Elige otras fechas o cancela la anterior si sigue por autorizar."
            }
            "excede_maximo" -> {
                // A day limit takes precedence over a minute limit when the body carries both.
                val dias = p.cuerpo.entero("maximo_dias")
                val minutos = p.cuerpo.entero("maximo_minutos")
                when {
                    dias != null -> "Este permiso admite máximo ${TextosSemana.cantidad(dias, "día", "días")}."
                    minutos != null -> "Este permiso admite máximo ${TextosPatron.duracion(minutos)} por día."
                    else -> "Pediste más de lo que admite este permiso."
                }
            }
            "saldo_insuficiente" -> {
                val disp = p.cuerpo.entero("disponibles")
                val faltan = p.cuerpo.entero("faltantes")
                // Available and missing days are each optional, so the message can have neither,
                // one or both parts.
                val d = disp?.let { ": tienes ${TextosSemana.cantidad(it, "día disponible", "días disponibles")}" }.orEmpty()
                val f = faltan?.let { " y faltan ${TextosSemana.cantidad(it, "día", "días")}" }.orEmpty()
                "No te alcanzan los días de vacaciones$d$f."
            }
            "empleado_baja" -> "Tu registro de empleado está dado de baja."
            "antes_de_alta" -> "Esa fecha es anterior a tu fecha de alta en el negocio."
            "despues_de_baja" -> "Esa fecha es posterior a tu fecha de baja."
            "no_encontrado" -> "No se encontró la solicitud."
            "nivel_cambio" -> "La solicitud avanzó de nivel mientras la revisabas. Revísala de nuevo."
            "almacen_no_disponible" -> "No se pudo guardar la foto en este momento. Inténtalo en unos minutos o envía sin foto."
            "subida_foto_fallida" -> "No se pudo subir la foto. Revisa tu conexión e inténtalo de nuevo, o envía sin foto."
            "folio_repetido" -> "Ya registraste una incapacidad con ese folio."
            "empresa_suspendida" -> "La cuenta del negocio está suspendida: por ahora no se pueden pedir ni autorizar ausencias."
            "dispositivo_no_autorizado" -> "Este teléfono ya no está autorizado. Pide una nueva invitación."
            "no_es_aprobador" -> "No te toca decidir esta solicitud en su nivel actual."
            "solicitud_propia" -> "Es tu propia solicitud: la autoriza otra persona."
            "solicitud_cerrada" -> {
                // The closed state, when sent, is shown through estado in lowercase, for example
                // "(aprobada)".
                val detalleEstado = p.extra("estado")?.let { " (${estado(it).lowercase(Locale.ROOT)})" }.orEmpty()
                "Esta solicitud ya se cerró$detalleEstado."
            }
            "comentario_obligatorio" -> "Escribe por qué la rechazas."
            "tipo_permiso_invalido" -> "Ese tipo de permiso ya no está disponible. Elige otro."
            "tipo_incapacidad_invalido" -> "Elige el tipo de incapacidad."
            "unidad_no_permitida" -> "Ese permiso no se puede pedir así: revisa si es por días o por horas."
            "documento_requerido" -> "Este permiso pide la foto de un comprobante."
            "fecha_pasada" -> {
                // A minimum start date that does not parse falls back to the generic message.
                val min = p.extra("desde_minimo")?.let(::fecha)
                if (min != null) "La fecha de inicio debe ser a partir del ${Formatos.fechaLarga(min)}."
                else "Esa fecha ya pasó: elige una más reciente."
            }
            "fecha_muy_lejana" -> "Solo se pueden pedir fechas de hasta un año adelante."
            "rango_demasiado_largo" -> {
                // entero returns null for a missing or non-integer value, so the message drops the
                // number.
                val max = p.cuerpo.entero("maximo")
                if (max != null) "El periodo es demasiado largo: máximo $max días naturales."
                else "El periodo es demasiado largo."
            }
            "sin_dias_laborables" -> {
                // The excluded count is shown only when excluidos is a JSON array; a missing body
                // or another type skips the parenthesis.
                val dias = p.cuerpo?.get("excluidos")?.let { it as? JsonArray }?.size
                val n = dias?.let { " (${it} ${if (it == 1) "día excluido" else "días excluidos"})" }.orEmpty()
                "En esas fechas no tienes días laborables según tu horario y los festivos$n."
            }
            else -> when {
                // A 400 validation error shows the server's detail text when it is not blank.
                e.status == 400 && e.codigo == "validacion" -> p.detail?.takeIf { it.isNotBlank() }
                    ?: "Revisa los datos e inténtalo de nuevo."
                // Any other 403 is reported as missing permission for the action; remaining cases
                // go to the general handler.
                e.status == 403 -> "Tu usuario no tiene permiso para esta acción."
                else -> Textos.error(e)
            }
        }
    }

    /** Entero del cuerpo del problema; null si falta o no es un número entero. */
    private fun JsonObject?.entero(clave: String): Int? = (this?.get(clave) as? JsonPrimitive)?.intOrNull
}
