/*
 * Holds the immutable state of one absence-request form and derives from it what the screen shows:
 * which calendar cells can be picked, how they are marked and highlighted, the day estimate and
 * the projected vacation balance. The allowed date window is computed from hoy. The selected range
 * runs from desde to hastaEfectivo, which collapses to desde for an hourly permit. The naturales
 * flag decides between counting calendar days and counting working days minus holidays, and it
 * drives both the calendar marks and the estimate. Balance projections apply only to "vacaciones"
 * and stay null for other classes or while any input is missing.
 */
package mx.com.cyvelio.nucleo.ui.modelos.ausencias

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import mx.com.cyvelio.nucleo.api.ResultadoCreacion
import mx.com.cyvelio.nucleo.api.RutaSolicitud
import mx.com.cyvelio.nucleo.api.SaldoVacaciones
import mx.com.cyvelio.nucleo.api.TipoIncapacidad
import mx.com.cyvelio.nucleo.api.TipoPermiso
import mx.com.cyvelio.nucleo.ausencias.ConteoDias
import mx.com.cyvelio.nucleo.ausencias.EstimacionDias
import mx.com.cyvelio.nucleo.ausencias.LimitesAusencias

/**
 * Formulario del colaborador para "Solicitar ausencia": una sola pantalla para
 * vacaciones, permiso e incapacidad. La estimación de días se calcula con
 * [ConteoDias] para mostrar lo que se descontará antes de enviar. El calendario
 * marca días de descanso y festivos.
 */
data class EstadoSolicitar(
    /** Clase de ausencia del tab: "vacaciones" | "permiso" | "incapacidad". */
    val clase: String,
    val hoy: LocalDate,
    /** Mes mostrado en el mini-calendario. */
    val mes: LocalDate = LocalDate(hoy.year, hoy.month, 1),

    // ---- Fechas elegidas (null = sin elegir) ----
    val desde: LocalDate? = null,
    /** Fin del rango elegido; null = mismo día que [desde]. */
    val hasta: LocalDate? = null,

    val cargando: Boolean = true,
    val errorCarga: String? = null,
    val saldo: SaldoVacaciones? = null,
    /** Días laborales (ISO) de la jornada; null sin jornada. */
    val laborables: Set<Int>? = null,
    /** Sin jornada/horario base. */
    val sinHorario: Boolean = false,
    /** Festivos: fecha -> nombre. */
    val festivos: Map<LocalDate, String> = emptyMap(),

    // ---- Autoservicio ----
    val ruta: RutaSolicitud? = null,
    val tiposPermiso: List<TipoPermiso> = emptyList(),
    val tiposIncapacidad: List<TipoIncapacidad> = emptyList(),

    // ---- Campos del formulario ----
    /** Id del tipo de permiso elegido. */
    val tipoPermisoId: String? = null,
    /** Permiso por horas: un solo día con horario. */
    val porHoras: Boolean = false,
    /** Hora inicial/final cuando [porHoras]. */
    val horaDesde: String = "",
    val horaHasta: String = "",
    /** Motivo de la solicitud. */
    val motivo: String = "",
    /** Incapacidad: folio. */
    val folio: String = "",
    /** Incapacidad: clave del catálogo. */
    val tipoIncapacidad: String? = null,
    /** Comentario de la solicitud. */
    val comentario: String = "",
    /** Foto del documento de soporte. null = ninguna. */
    val foto: FotoDocumento? = null,

    // ---- Errores de validación por campo (clave -> mensaje) ----
    val errores: Map<String, String> = emptyMap(),

    // ---- Envío ----
    val enviando: Boolean = false,
    val error: String? = null,
    val resultado: ResultadoCreacion? = null,
    /** Saldo disponible leído al confirmar. */
    val saldoAlEnviar: Int? = null,
) {
    /** Tipo de permiso elegido, o null. */
    val tipoPermiso: TipoPermiso? get() = tiposPermiso.firstOrNull { it.id == tipoPermisoId }
    /** Permiso por horas: abarca solo [desde]. */
    val unDia: Boolean get() = clase == "permiso" && porHoras
    /** Fecha final efectiva: el tope elegido, o el inicio si es de un día/medio día. */
    val hastaEfectivo: LocalDate? get() = if (unDia) desde else (hasta ?: desde)

    /** Días corridos (incapacidad y permiso con cuenta=naturales); sin descartar festivos. */
    val naturales: Boolean get() =
        clase == "incapacidad" || (clase == "permiso" && tipoPermiso?.cuenta == "naturales")

    /** Primera fecha elegible: hoy para vacaciones; 30 días atrás para las demás clases. */
    val minimo: LocalDate
        get() = when {
            // Vacation requests cannot start before today, while the other classes may reach 30
            // days into the past.
            clase == "vacaciones" -> hoy
            else -> hoy.minus(LimitesAusencias.DIAS_RETROACTIVOS, DateTimeUnit.DAY) // histórico hasta 30 días hacia atrás
        }

    /** Máximo ~1 año hacia adelante. */
    val maximo: LocalDate
        get() = hoy.plus(LimitesAusencias.DIAS_FUTURO_MAX, DateTimeUnit.DAY)

    /**
     * Both bounds are inclusive, so a vacation request can use hoy and every date up to 366 days
     * later.
     */
    fun permitido(f: LocalDate): Boolean = f >= minimo && f <= maximo

    /** Marca del calendario por celda (NORMAL/FESTIVO/DESCANSO) según jornada y festivos. */
    fun marca(f: LocalDate): MarcaDia = when {
        // Holidays are checked first, so a holiday that falls on a rest day still shows as
        // FESTIVO, even when counting calendar days.
        festivos[f] != null -> MarcaDia.FESTIVO
        // Rest days are marked only when counting working days and a schedule is known, so with
        // laborables null no cell is DESCANSO. isoDayNumber runs from 1 for Monday to 7 for
        // Sunday, so laborables {1..5} marks Saturday and Sunday.
        !naturales && laborables != null && f.dayOfWeek.isoDayNumber !in laborables -> MarcaDia.DESCANSO
        else -> MarcaDia.NORMAL
    }

    /** ¿Queda en el rango seleccionado (desde..hastaEfectivo)? */
    fun seleccionado(f: LocalDate): Boolean {
        // Nothing is highlighted until a start date is chosen.
        val d = desde ?: return false
        // hastaEfectivo is never null once desde is set, so with only a start date the highlight
        // covers that single day.
        return f >= d && f <= (hastaEfectivo ?: d)
    }

    // --------------------------------------------------------------- estimación

    /** Conteo de días del rango. null sin rango completo. */
    val estimacion: EstimacionDias?
        get() {
            // An estimate needs at least a start date.
            val d = desde ?: return null
            // With no end date, hastaEfectivo falls back to desde, so a single-day pick is
            // estimated over desde..desde.
            val h = hastaEfectivo ?: return null
            // Por horas: sin estimación de rango.
            if (unDia) return null
            // Calendar-day counting passes no workdays or holidays. Working-day counting needs a
            // schedule, so the estimate is null when laborables is missing.
            return if (naturales) ConteoDias.estimar(d, h, emptySet(), emptyMap(), true)
            else laborables?.let { ConteoDias.estimar(d, h, it, festivos, false) }
        }

    // --------------------------------------------------------------- saldo proyectado (vacaciones)

    val saldoAntes: Int? get() = saldo?.totales?.disponibles

    /**
     * Projected balance is the available total minus the estimated days. For example, 12 available
     * and a 5-day estimate give 7. The result is not clamped, so it can go negative.
     */
    val saldoDespues: Int?
        get() = if (clase != "vacaciones") null else {
            val antes = saldoAntes ?: return null
            val est = estimacion ?: return null
            antes - est.dias
        }

    /** ¿Le alcanza el saldo para los días estimados? (null si no es vacaciones). */
    val alcanza: Boolean?
        get() = if (clase != "vacaciones") null else {
            // This check compares against saldo.alcanza rather than the disponibles figure used by
            // saldoDespues. It is null until both the balance and an estimate exist.
            val s = saldo ?: return null
            val est = estimacion ?: return null
            est.dias <= s.alcanza
        }

    /**
     * Both navigation checks compare first-of-month dates. mes starts on day 1, so paging back
     * stops at the month that contains minimo.
     */
    val puedeMesAnterior: Boolean get() = mes > LocalDate(minimo.year, minimo.month, 1)
    val puedeMesSiguiente: Boolean get() = mes < LocalDate(maximo.year, maximo.month, 1)

    // --------------------------------------------------------------- documento (foto)

    val fotoObligatoria: Boolean get() = clase == "permiso" && tipoPermiso?.requiereDocumento == true
    /**
     * An incapacity always offers a photo, a permit offers one only when its type requires a
     * document, and a vacation never does.
     */
    val ofreceFoto: Boolean get() = clase == "incapacidad" || fotoObligatoria

    /**
     * Saldo mostrado tras crear la vacación: el disponible actual si ya difiere del
     * leído al enviar; si no, saldoAlEnviar − días de la ausencia creada.
     */
    val saldoDespuesDeEnviar: Int?
        get() {
            // Computed only after a creation result has arrived.
            val r = resultado ?: return null
            if (clase != "vacaciones") return null
            // Without a snapshot taken at submission, the current available balance is shown as
            // is.
            val antes = saldoAlEnviar ?: return saldo?.totales?.disponibles
            val disponibles = saldo?.totales?.disponibles
            // If the reloaded balance differs from the snapshot, it is taken as already including
            // the deduction. Otherwise the days are subtracted: a snapshot of 10 with a 3-day
            // absence shows 7.
            return if (disponibles != null && disponibles != antes) disponibles
            else antes - r.ausencia.dias
        }
}
