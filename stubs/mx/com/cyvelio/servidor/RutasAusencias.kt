/*
 * Stand-in for the app's backend server, which can't be had here: absences. Vacation, leave and
 * sick-leave requests with their working days (schedule and Mexican statutory holidays, LFT art.
 * 74), vacation balances by seniority (LFT art. 76), the approval route (one level: the owner;
 * sick leave is recorded without approval), the owner's decisions on the hash chain, cancellation,
 * and supporting photos through presigned URLs.
 */
package mx.com.cyvelio.servidor

import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import mx.com.cyvelio.nucleo.api.AprobadorRuta
import mx.com.cyvelio.nucleo.api.AprobadorSolicitud
import mx.com.cyvelio.nucleo.api.Ausencia
import mx.com.cyvelio.nucleo.api.AutorSolicitud
import mx.com.cyvelio.nucleo.api.ClaveNombre
import mx.com.cyvelio.nucleo.api.CuerpoCancelar
import mx.com.cyvelio.nucleo.api.CuerpoDecidir
import mx.com.cyvelio.nucleo.api.CuerpoIncapacidad
import mx.com.cyvelio.nucleo.api.CuerpoPermiso
import mx.com.cyvelio.nucleo.api.CuerpoVacaciones
import mx.com.cyvelio.nucleo.api.DatosAusencia
import mx.com.cyvelio.nucleo.api.DecisionSolicitud
import mx.com.cyvelio.nucleo.api.DetalleAusencia
import mx.com.cyvelio.nucleo.api.DiaExcluido
import mx.com.cyvelio.nucleo.api.DocumentoAusencia
import mx.com.cyvelio.nucleo.api.EmpleadoSolicitud
import mx.com.cyvelio.nucleo.api.Festivo
import mx.com.cyvelio.nucleo.api.NivelRuta
import mx.com.cyvelio.nucleo.api.PaginaSolicitudes
import mx.com.cyvelio.nucleo.api.PeriodoVacaciones
import mx.com.cyvelio.nucleo.api.ProximoAniversario
import mx.com.cyvelio.nucleo.api.RefEvento
import mx.com.cyvelio.nucleo.api.RespuestaAusencias
import mx.com.cyvelio.nucleo.api.RespuestaConfirmarDocumento
import mx.com.cyvelio.nucleo.api.RespuestaFestivos
import mx.com.cyvelio.nucleo.api.RespuestaPendientes
import mx.com.cyvelio.nucleo.api.RespuestaTiposPermiso
import mx.com.cyvelio.nucleo.api.RespuestaUrlSubida
import mx.com.cyvelio.nucleo.api.ResultadoCreacion
import mx.com.cyvelio.nucleo.api.RutaSolicitud
import mx.com.cyvelio.nucleo.api.SaldoVacaciones
import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.api.SolicitudBreve
import mx.com.cyvelio.nucleo.api.SolicitudUrlDocumento
import mx.com.cyvelio.nucleo.api.TipoIncapacidad
import mx.com.cyvelio.nucleo.api.TipoPermiso
import mx.com.cyvelio.nucleo.api.TipoPermisoRef
import mx.com.cyvelio.nucleo.api.TotalesVacaciones
import mx.com.cyvelio.nucleo.api.UrlDocumento
import mx.com.cyvelio.nucleo.api.UsuarioRef
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.ausencias.LimitesAusencias
import mx.com.cyvelio.nucleo.patron.Rol

/** Una ausencia guardada con su solicitud. */
internal class AusenciaS(
    val id: String, val solicitudId: String, val empresaId: String, val empleadoId: String, val clase: String,
    val desde: LocalDate, val hasta: LocalDate, val fechas: List<LocalDate>, val creadoMs: Long,
    val horaDesde: String? = null, val horaHasta: String? = null, val conGoce: Boolean = true, val cuenta: String = "laborables",
    val tipoPermiso: TipoPermiso? = null, val tipoIncapacidad: TipoIncapacidad? = null, val folio: String? = null,
    val motivo: String? = null, val documentoSha: String? = null,
) {
    var estado = "pendiente"
    var documentoVerificado = false
    var resueltaMs: Long? = null
    val historial = mutableListOf<DecisionSolicitud>()
    val porHoras get() = horaDesde != null
    val vigente get() = estado == "pendiente" || estado == "aprobada"
}

internal class Ausencias {
    val lista = linkedMapOf<String, AusenciaS>()
}

private val TIPOS_PERMISO = listOf(
    TipoPermiso("tp-con-goce", "con_goce", "Permiso con goce de sueldo", true, "ambas", diasMax = 3, minutosMaxDia = 480),
    TipoPermiso("tp-sin-goce", "sin_goce", "Permiso sin goce de sueldo", false, "dias", diasMax = 30),
    TipoPermiso("tp-cita-medica", "cita_medica", "Cita médica", true, "horas", minutosMaxDia = 240),
    TipoPermiso(
        "tp-paternidad", "paternidad", "Permiso de paternidad", true, "dias", diasMax = 5, requiereDocumento = true,
        deLey = true, fundamento = "LFT art. 132, fr. XXVII Bis",
    ),
)

private val TIPOS_INCAPACIDAD = listOf(
    TipoIncapacidad("enfermedad_general", "Enfermedad general"),
    TipoIncapacidad("riesgo_trabajo", "Riesgo de trabajo"),
    TipoIncapacidad("maternidad", "Maternidad"),
)

/** Días de descanso obligatorio de la LFT (art. 74) del año [anio]. */
internal fun festivos(anio: Int): List<Festivo> {
    fun lunes(mes: Int, n: Int) = LocalDate.of(anio, mes, 1).with(TemporalAdjusters.dayOfWeekInMonth(n, DayOfWeek.MONDAY))
    val dias = listOfNotNull(
        LocalDate.of(anio, 1, 1) to ("anio_nuevo" to "Año Nuevo"),
        lunes(2, 1) to ("constitucion" to "Día de la Constitución"),
        lunes(3, 3) to ("benito_juarez" to "Natalicio de Benito Juárez"),
        LocalDate.of(anio, 5, 1) to ("trabajo" to "Día del Trabajo"),
        LocalDate.of(anio, 9, 16) to ("independencia" to "Día de la Independencia"),
        (LocalDate.of(anio, 10, 1) to ("transmision" to "Transmisión del Poder Ejecutivo Federal")).takeIf { (anio - 2024) % 6 == 0 },
        lunes(11, 3) to ("revolucion" to "Día de la Revolución"),
        LocalDate.of(anio, 12, 25) to ("navidad" to "Navidad"),
    )
    return dias.map { (f, cn) -> Festivo(f.toString(), cn.second, cn.first, "ley", "oficial", fundamento = "LFT art. 74") }
}

private fun festivosEntre(desde: LocalDate, hasta: LocalDate) =
    (desde.year..hasta.year).flatMap(::festivos).filter { LocalDate.parse(it.fecha) in desde..hasta }

/** Días de vacaciones del año de servicio [n] (LFT art. 76). */
private fun diasLey(n: Int): Int = if (n <= 5) 10 + 2 * n else 22 + 2 * ((n - 6) / 5)

/** Festivo o ausencia aprobada de día completo: no se espera que trabaje. */
internal fun Estado.descansoEn(emp: EmpleadoS, fecha: LocalDate): Boolean =
    festivos(fecha.year).any { it.fecha == fecha.toString() } ||
        ausencias.lista.values.any { it.empleadoId == emp.dto.id && it.estado == "aprobada" && !it.porHoras && fecha in it.fechas }

/** Los días que cuentan de [desde]..[hasta] y los que se excluyen; sin horario cuenta de lunes a sábado. */
private fun Estado.diasLaborables(emp: EmpleadoS, desde: LocalDate, hasta: LocalDate, naturales: Boolean): Pair<List<LocalDate>, List<DiaExcluido>> {
    val horario = emp.dto.horarioId?.let { cuentas.horarios[it]?.dto }
    val laborables = horario?.dias?.map { it.dia }?.toSet() ?: (1..6).toSet()
    val fest = festivosEntre(desde, hasta).associateBy { it.fecha }
    val cuentan = mutableListOf<LocalDate>()
    val fuera = mutableListOf<DiaExcluido>()
    for (f in generateSequence(desde) { it.plusDays(1) }.takeWhile { it <= hasta }) when {
        naturales -> cuentan += f
        fest[f.toString()] != null -> fuera += DiaExcluido(f.toString(), "festivo", fest[f.toString()]!!.nombre)
        f.dayOfWeek.value !in laborables -> fuera += DiaExcluido(f.toString(), "descanso")
        else -> cuentan += f
    }
    return cuentan to fuera
}

private fun Estado.dueno(empresaId: String) = usuarios.getValue(empresas.getValue(empresaId).duenoId)

private fun Estado.empleadoSol(id: String) = cuentas.empleados.getValue(id).dto.let { EmpleadoSolicitud(it.id, it.nombre, it.numero) }

private fun Estado.ausenciaDto(a: AusenciaS) = Ausencia(
    id = a.id, clase = a.clase, estado = a.estado, empleado = empleadoSol(a.empleadoId), desde = a.desde.toString(), hasta = a.hasta.toString(),
    unidad = if (a.porHoras) "horas" else "dias", horaDesde = a.horaDesde, horaHasta = a.horaHasta,
    minutos = if (a.porHoras) hora(a.horaHasta!!)!! - hora(a.horaDesde!!)!! else null, dias = if (a.porHoras) 0 else a.fechas.size,
    diasVigentes = if (a.estado == "aprobada" && !a.porHoras) a.fechas.size else 0, fechas = a.fechas.map { it.toString() },
    conGoce = a.conGoce, cuenta = a.cuenta, tipoPermiso = a.tipoPermiso?.let { TipoPermisoRef(it.id, it.clave, it.nombre) },
    tipoIncapacidad = a.tipoIncapacidad?.let { ClaveNombre(it.clave, it.nombre) }, folio = a.folio, motivo = a.motivo,
    documento = a.documentoSha?.let { DocumentoAusencia(it, if (a.documentoVerificado) "verificado" else "pendiente") },
    zonaHoraria = zonaDe(cuentas.empleados.getValue(a.empleadoId)).id,
    solicitud = SolicitudBreve(a.solicitudId, a.estado, 1, iso(a.creadoMs), a.resueltaMs?.let(::iso)),
    creadoPor = a.empleadoId, creadoEn = iso(a.creadoMs),
)

private fun Estado.solicitudDto(a: AusenciaS, comoDueno: Boolean): Solicitud {
    val d = ausenciaDto(a)
    val dueno = dueno(a.empresaId)
    return Solicitud(
        id = a.solicitudId, tipo = a.clase, estado = a.estado,
        datos = DatosAusencia(
            a.id, a.clase, d.desde, d.hasta, d.unidad, a.horaDesde, a.horaHasta, d.minutos, d.dias, d.fechas, a.conGoce, a.cuenta,
            d.tipoPermiso, a.tipoIncapacidad?.clave, a.folio, a.documentoSha, a.motivo, d.zonaHoraria,
        ),
        empleado = d.empleado, cadena = listOf("dueno"), nivelActual = 1, nivelTipo = "dueno",
        aprobadores = listOf(AprobadorSolicitud(dueno.id, dueno.nombre, "dueno", true)), autor = AutorSolicitud("empleado", a.empleadoId),
        creadoEn = iso(a.creadoMs), resueltaEn = a.resueltaMs?.let(::iso), evento = a.historial.lastOrNull()?.evento,
        historial = a.historial, comoDueno = comoDueno,
    )
}

/** El saldo de vacaciones de [emp] hoy: años cumplidos, días por periodo y lo ya tomado o pedido. */
private fun Estado.saldo(emp: EmpleadoS): SaldoVacaciones {
    val zona = zonaDe(emp)
    val hoy = hoy(zona)
    val alta = LocalDate.parse(emp.dto.fechaAlta!!)
    var cumplidos = 0
    while (alta.plusYears(cumplidos + 1L) <= hoy) cumplidos++
    val vac = ausencias.lista.values.filter { it.empleadoId == emp.dto.id && it.clase == "vacaciones" && it.vigente }
    val fechas = vac.flatMap { a -> a.fechas.map { it to a.estado } }.sortedBy { it.first }
    var resto = fechas
    val periodos = (1..cumplidos + 1).map { n ->
        val otorgados = diasLey(n)
        val tomados = resto.take(otorgados)
        resto = resto.drop(otorgados)
        val disfrutados = tomados.count { it.second == "aprobada" && it.first <= hoy }
        val programados = tomados.count { it.second == "aprobada" && it.first > hoy }
        val pendientes = tomados.count { it.second == "pendiente" }
        val enCurso = n == cumplidos + 1
        PeriodoVacaciones(
            n, alta.plusYears(n - 1L).toString(), alta.plusYears(n.toLong()).toString(), alta.plusYears(n.toLong()).plusMonths(18).toString(),
            otorgados = if (enCurso) 0 else otorgados, disfrutados = disfrutados, programados = programados, pendientes = pendientes,
            anticipados = if (enCurso) tomados.size else 0, disponibles = if (enCurso) 0 else otorgados - tomados.size,
            estado = if (enCurso) "en_curso" else "vigente",
        )
    }
    val anticipo = diasLey(cumplidos + 1) - periodos.last().anticipados
    return SaldoVacaciones(
        empleado = EmpleadoSolicitud(emp.dto.id, emp.dto.nombre, emp.dto.numero), fechaAlta = alta.toString(), antiguedadDesde = alta.toString(),
        aniosCumplidos = cumplidos, hoy = hoy.toString(), zonaHoraria = zona.id, primaVacacionalPct = 25.0, periodos = periodos,
        totales = TotalesVacaciones(periodos.sumOf { it.disponibles }, anticipo),
        proximo = ProximoAniversario(alta.plusYears(cumplidos + 1L).toString(), cumplidos + 1, diasLey(cumplidos + 1)),
        porConfirmar = false,
    )
}

private fun fecha(t: String?, campo: String): LocalDate {
    val f = runCatching { LocalDate.parse(t) }.getOrNull()
    validar(f != null, campo, "La fecha va como AAAA-MM-DD.")
    return f!!
}

/** Las reglas comunes de un rango pedido. */
private fun Estado.revisarRango(emp: EmpleadoS, desde: LocalDate, hasta: LocalDate, excluir: String? = null) {
    val hoy = hoy(zonaDe(emp))
    if (emp.dto.estado != "activo") throw Falla(409, "empleado_baja", "El empleado está dado de baja.")
    validar(desde <= hasta, "hasta", "La fecha final va después de la inicial.")
    if (desde < LocalDate.parse(emp.dto.fechaAlta!!)) throw Falla(422, "antes_de_alta", "La fecha es anterior a la fecha de alta.")
    if (hasta > hoy.plusDays(LimitesAusencias.DIAS_FUTURO_MAX.toLong())) throw Falla(422, "fecha_muy_lejana", "Solo hasta un año adelante.")
    val maximo = LimitesAusencias.RANGO_INCAPACIDAD
    if (hasta.toEpochDay() - desde.toEpochDay() + 1 > maximo) {
        throw Falla(422, "rango_demasiado_largo", "El rango es de máximo $maximo días.", buildJsonObject { put("maximo", maximo) })
    }
    val choca = ausencias.lista.values.firstOrNull {
        it.id != excluir && it.empleadoId == emp.dto.id && it.vigente && !(hasta < it.desde || desde > it.hasta)
    }
    if (choca != null) throw Falla(409, "traslape_ausencia", "Ya hay una ausencia en esas fechas.", buildJsonObject {
        put("clase", choca.clase)
        put("desde", choca.desde.toString())
        put("hasta", choca.hasta.toString())
        put("estado", choca.estado)
        put("ausencia_id", choca.id)
    })
}

/** Sin días que cuenten en el rango: lleva los días excluidos. */
private fun sinDiasLaborables(fuera: List<DiaExcluido>) = Falla(
    422, "sin_dias_laborables", "En esas fechas no hay días laborables.",
    buildJsonObject { put("excluidos", jsonNucleo.encodeToJsonElement(ListSerializer(DiaExcluido.serializer()), fuera)) },
)

private fun Estado.crear(a: AusenciaS, excluidos: List<DiaExcluido>, sinHorario: Boolean): ResultadoCreacion {
    ausencias.lista[a.id] = a
    if (a.clase == "incapacidad") decidir(a, null, "aprobar", null, automatica = true)
    return ResultadoCreacion(ausenciaDto(a), solicitudDto(a, false), excluidos, sinHorario)
}

/** Registra una decisión (en la cadena) y cierra la solicitud. */
private fun Estado.decidir(a: AusenciaS, u: Usuario?, decision: String, comentario: String?, automatica: Boolean = false) {
    val id = nuevoId()
    val (seq, hash) = encadenar(a.empresaId, buildJsonObject {
        put("clase", "decision_solicitud")
        put("id", id)
        put("solicitud_id", a.solicitudId)
        put("decision", decision)
        put("comentario", comentario)
        put("usuario_id", u?.id)
    })
    a.historial += DecisionSolicitud(
        id, 1, "dueno", decision, comentario, u?.let { UsuarioRef(it.id, it.nombre) }, comoDueno = u != null, automatica = automatica,
        creadoEn = iso(ahora()), evento = RefEvento(id, seq, hash.take(8)),
    )
    a.estado = when (decision) {
        "aprobar" -> "aprobada"
        "rechazar" -> "rechazada"
        else -> "cancelada"
    }
    a.resueltaMs = ahora()
}

private fun Estado.documento(emp: EmpleadoS, sha: String?): String? = sha?.lowercase()?.also {
    if (archivos["documentos/${emp.empresaId}/$it.jpg"] == null) throw Falla(422, "documento_no_subido", "Primero sube la foto del documento.")
}

private fun Peticion.rango(): Pair<LocalDate, LocalDate> {
    val hoy = LocalDate.now()
    return (q("desde")?.let { fecha(it, "desde") } ?: hoy.withDayOfYear(1)) to (q("hasta")?.let { fecha(it, "hasta") } ?: hoy.withDayOfYear(1).plusYears(1).minusDays(1))
}

internal fun Route.rutasAusencias(e: Estado) {
    // ---- Catálogos y saldo ----
    api(HttpMethod.Get, "/v1/yo/tipos-permiso", e) {
        empleado()
        json(RespuestaTiposPermiso.serializer(), RespuestaTiposPermiso(TIPOS_PERMISO, TIPOS_INCAPACIDAD))
    }
    api(HttpMethod.Get, "/v1/yo/festivos", e) {
        val (emp, _) = empleado()
        val anio = q("anio")?.toIntOrNull() ?: e.hoy(e.zonaDe(emp)).year
        json(RespuestaFestivos.serializer(), RespuestaFestivos(festivos(anio)))
    }
    api(HttpMethod.Get, "/v1/yo/vacaciones", e) {
        val (emp, _) = empleado()
        json(SaldoVacaciones.serializer(), e.saldo(emp))
    }
    api(HttpMethod.Get, "/v1/empleados/{id}/vacaciones", e) {
        val (_, empresa) = usuario()
        json(SaldoVacaciones.serializer(), e.saldo(e.empleadoDe(empresa, ruta("id"))))
    }
    api(HttpMethod.Get, "/v1/yo/solicitudes/ruta", e) {
        val (emp, _) = empleado()
        val tipo = q("tipo")
        validar(tipo in setOf("vacaciones", "permiso", "incapacidad"), "tipo", "Tipo de solicitud desconocido.")
        val dueno = e.dueno(emp.empresaId)
        json(
            RutaSolicitud.serializer(),
            if (tipo == "incapacidad") RutaSolicitud(aprobacionAutomatica = true)
            else RutaSolicitud(niveles = listOf(NivelRuta(1, "dueno", true, AprobadorRuta(dueno.id, dueno.nombre)))),
        )
    }

    // ---- Alta de solicitudes ----
    api(HttpMethod.Post, "/v1/yo/solicitudes/vacaciones", e) {
        val (emp, _) = empleado()
        val c = cuerpo(CuerpoVacaciones.serializer())
        val desde = fecha(c.desde, "desde")
        val hasta = fecha(c.hasta, "hasta")
        e.revisarRango(emp, desde, hasta)
        val hoy = e.hoy(e.zonaDe(emp))
        if (desde < hoy) throw Falla(422, "fecha_pasada", "Las vacaciones se piden a futuro.", buildJsonObject { put("desde_minimo", hoy.toString()) })
        val (dias, fuera) = e.diasLaborables(emp, desde, hasta, false)
        if (dias.isEmpty()) throw sinDiasLaborables(fuera)
        val saldo = e.saldo(emp)
        if (dias.size > saldo.alcanza) {
            throw Falla(422, "saldo_insuficiente", "Te alcanzan ${saldo.alcanza} días.", buildJsonObject {
                put("disponibles", saldo.alcanza)
                put("faltantes", dias.size - saldo.alcanza)
            })
        }
        val a = AusenciaS(nuevoId(), nuevoId(), emp.empresaId, emp.dto.id, "vacaciones", desde, hasta, dias, e.ahora(), motivo = c.comentario)
        json(ResultadoCreacion.serializer(), e.crear(a, fuera, emp.dto.horarioId == null), 201)
    }
    api(HttpMethod.Post, "/v1/yo/solicitudes/permiso", e) {
        val (emp, _) = empleado()
        val c = cuerpo(CuerpoPermiso.serializer())
        val tipo = TIPOS_PERMISO.firstOrNull { it.id == c.tipoPermisoId } ?: throw Falla(422, "tipo_permiso_invalido", "Ese tipo de permiso no existe.")
        validar(c.motivo.isNotBlank(), "motivo", "Escribe el motivo.")
        if (tipo.requiereDocumento && c.documentoSha256 == null) throw Falla(422, "documento_requerido", "Este permiso pide un comprobante.")
        val sha = e.documento(emp, c.documentoSha256)
        val a = if (c.fecha != null) {
            if (!tipo.porHoras) throw Falla(422, "unidad_no_permitida", "Este permiso es por días.")
            val f = fecha(c.fecha, "fecha")
            val hd = c.horaDesde?.let(::hora)
            val hh = c.horaHasta?.let(::hora)
            validar(hd != null && hh != null && hd < hh, "hora_hasta", "Las horas van como HH:MM y la final después de la inicial.")
            if (tipo.minutosMaxDia != null && hh!! - hd!! > tipo.minutosMaxDia) {
                throw Falla(422, "excede_maximo", "Son máximo ${tipo.minutosMaxDia} minutos.", buildJsonObject { put("maximo_minutos", tipo.minutosMaxDia) })
            }
            e.revisarRango(emp, f, f)
            AusenciaS(nuevoId(), nuevoId(), emp.empresaId, emp.dto.id, "permiso", f, f, listOf(f), e.ahora(), c.horaDesde, c.horaHasta, tipo.conGoce, tipo.cuenta, tipo, motivo = c.motivo.trim(), documentoSha = sha)
        } else {
            if (!tipo.porDias) throw Falla(422, "unidad_no_permitida", "Este permiso es por horas.")
            val desde = fecha(c.desde, "desde")
            val hasta = fecha(c.hasta, "hasta")
            e.revisarRango(emp, desde, hasta)
            val (dias, fuera) = e.diasLaborables(emp, desde, hasta, tipo.cuenta == "naturales")
            if (dias.isEmpty()) throw sinDiasLaborables(fuera)
            if (tipo.diasMax != null && dias.size > tipo.diasMax) {
                throw Falla(422, "excede_maximo", "Son máximo ${tipo.diasMax} días.", buildJsonObject { put("maximo_dias", tipo.diasMax) })
            }
            AusenciaS(nuevoId(), nuevoId(), emp.empresaId, emp.dto.id, "permiso", desde, hasta, dias, e.ahora(), conGoce = tipo.conGoce, cuenta = tipo.cuenta, tipoPermiso = tipo, motivo = c.motivo.trim(), documentoSha = sha)
        }
        val fuera = if (a.porHoras) emptyList() else e.diasLaborables(emp, a.desde, a.hasta, a.cuenta == "naturales").second
        json(ResultadoCreacion.serializer(), e.crear(a, fuera, emp.dto.horarioId == null), 201)
    }
    api(HttpMethod.Post, "/v1/yo/solicitudes/incapacidad", e) {
        val (emp, _) = empleado()
        val c = cuerpo(CuerpoIncapacidad.serializer())
        val tipo = TIPOS_INCAPACIDAD.firstOrNull { it.clave == c.tipo } ?: throw Falla(422, "tipo_incapacidad_invalido", "Elige el tipo de incapacidad.")
        validar(c.folio.isNotBlank(), "folio", "Escribe el folio.")
        if (e.ausencias.lista.values.any { it.empleadoId == emp.dto.id && it.folio == c.folio.trim().uppercase() && it.vigente }) {
            throw Falla(409, "folio_repetido", "Ya registraste una incapacidad con ese folio.")
        }
        val desde = fecha(c.desde, "desde")
        val hasta = fecha(c.hasta, "hasta")
        e.revisarRango(emp, desde, hasta)
        val sha = e.documento(emp, c.fotoSha256)
        val (dias, _) = e.diasLaborables(emp, desde, hasta, true)
        val a = AusenciaS(
            nuevoId(), nuevoId(), emp.empresaId, emp.dto.id, "incapacidad", desde, hasta, dias, e.ahora(), cuenta = "naturales",
            tipoIncapacidad = tipo, folio = c.folio.trim().uppercase(), motivo = c.comentario, documentoSha = sha,
        )
        json(ResultadoCreacion.serializer(), e.crear(a, emptyList(), emp.dto.horarioId == null), 201)
    }

    // ---- Documentos ----
    api(HttpMethod.Post, "/v1/yo/ausencias/documentos/url-subida", e) {
        val (emp, _) = empleado()
        val c = cuerpo(SolicitudUrlDocumento.serializer())
        validar(Regex("^[0-9a-f]{64}$").matches(c.sha256.lowercase()), "sha256", "El sha256 va en hexadecimal.")
        validar(c.bytes in 1..MAX_FOTO, "bytes", "La foto pesa de 1 byte a 1 MiB.")
        val clave = "documentos/${emp.empresaId}/${c.sha256.lowercase()}.jpg"
        if (e.archivos[clave] != null) throw Falla(409, "documento_ya_subido", "Ese documento ya está subido.")
        val vence = e.ahora() + 900_000
        json(RespuestaUrlSubida.serializer(), RespuestaUrlSubida(e.urlFirmada(base, clave, vence), "PUT", mapOf("content-type" to "image/jpeg"), clave, iso(vence)))
    }
    api(HttpMethod.Post, "/v1/yo/ausencias/{id}/documento/confirmar", e) {
        val (emp, _) = empleado()
        val a = e.ausencias.lista[ruta("id")]?.takeIf { it.empleadoId == emp.dto.id } ?: noEncontrado("ausencia")
        val sha = a.documentoSha ?: noEncontrado("documento")
        val bytes = e.archivos["documentos/${a.empresaId}/$sha.jpg"]
        a.documentoVerificado = bytes != null && sha256Hex(bytes) == sha
        json(RespuestaConfirmarDocumento.serializer(), RespuestaConfirmarDocumento(a.documentoVerificado))
    }
    api(HttpMethod.Get, "/v1/ausencias/{id}/documento", e) {
        val (_, empresa) = usuario()
        val a = e.ausencias.lista[ruta("id")]?.takeIf { it.empresaId == empresa.id } ?: noEncontrado("ausencia")
        val sha = a.documentoSha ?: noEncontrado("documento")
        val vence = e.ahora() + 900_000
        json(UrlDocumento.serializer(), UrlDocumento(e.urlFirmada(base, "documentos/${a.empresaId}/$sha.jpg", vence), iso(vence), a.documentoVerificado))
    }

    // ---- Consulta del empleado ----
    api(HttpMethod.Get, "/v1/yo/solicitudes", e) {
        val (emp, _) = empleado()
        val estado = q("estado")
        val todas = e.ausencias.lista.values.filter { it.empleadoId == emp.dto.id && (estado == null || it.estado == estado) }.sortedByDescending { it.creadoMs }
        val inicio = q("cursor")?.toIntOrNull() ?: 0
        val limite = (q("limite")?.toIntOrNull() ?: 50).coerceIn(1, 100)
        json(
            PaginaSolicitudes.serializer(),
            PaginaSolicitudes(todas.drop(inicio).take(limite).map { e.solicitudDto(it, false) }, (inicio + limite).takeIf { it < todas.size }?.toString()),
        )
    }
    api(HttpMethod.Get, "/v1/yo/solicitudes/{id}", e) {
        val (emp, _) = empleado()
        val a = e.ausencias.lista.values.firstOrNull { it.solicitudId == ruta("id") && it.empleadoId == emp.dto.id } ?: noEncontrado("solicitud")
        json(Solicitud.serializer(), e.solicitudDto(a, false))
    }
    api(HttpMethod.Post, "/v1/yo/solicitudes/{id}/cancelar", e) {
        val (emp, _) = empleado()
        val a = e.ausencias.lista.values.firstOrNull { it.solicitudId == ruta("id") && it.empleadoId == emp.dto.id } ?: noEncontrado("solicitud")
        val c = cuerpo(CuerpoCancelar.serializer())
        val futura = a.desde > e.hoy(e.zonaDe(emp))
        if (!(a.estado == "pendiente" || (a.estado == "aprobada" && futura))) throw Falla(409, "solicitud_cerrada", "La solicitud ya no se puede cancelar.")
        e.decidir(a, null, "cancelar", c.motivo)
        json(Solicitud.serializer(), e.solicitudDto(a, false))
    }
    api(HttpMethod.Get, "/v1/yo/ausencias", e) {
        val (emp, _) = empleado()
        val (desde, hasta) = rango()
        val estado = q("estado")
        val lista = e.ausencias.lista.values.filter { it.empleadoId == emp.dto.id && !(it.hasta < desde || it.desde > hasta) && (estado == null || it.estado == estado) }
        json(RespuestaAusencias.serializer(), RespuestaAusencias(desde.toString(), hasta.toString(), lista.map { e.ausenciaDto(it) }, festivosEntre(desde, hasta)))
    }
    api(HttpMethod.Get, "/v1/yo/ausencias/{id}", e) {
        val (emp, _) = empleado()
        val a = e.ausencias.lista[ruta("id")]?.takeIf { it.empleadoId == emp.dto.id } ?: noEncontrado("ausencia")
        json(DetalleAusencia.serializer(), DetalleAusencia(e.ausenciaDto(a), e.solicitudDto(a, false)))
    }

    // ---- El patrón ----
    api(HttpMethod.Get, "/v1/aprobaciones/pendientes", e) {
        val (u, empresa) = usuario()
        val lista = e.ausencias.lista.values.filter { it.empresaId == empresa.id && it.estado == "pendiente" }.sortedBy { it.creadoMs }
        json(RespuestaPendientes.serializer(), RespuestaPendientes(lista.map { e.solicitudDto(it, u.membresias[empresa.id] == Rol.DUENO) }, lista.size))
    }
    api(HttpMethod.Get, "/v1/solicitudes/{id}", e) {
        val (_, empresa) = usuario()
        val a = e.ausencias.lista.values.firstOrNull { it.solicitudId == ruta("id") && it.empresaId == empresa.id } ?: noEncontrado("solicitud")
        json(Solicitud.serializer(), e.solicitudDto(a, true))
    }
    api(HttpMethod.Post, "/v1/solicitudes/{id}/decidir", e) {
        val (u, empresa) = usuario()
        val a = e.ausencias.lista.values.firstOrNull { it.solicitudId == ruta("id") && it.empresaId == empresa.id } ?: noEncontrado("solicitud")
        val c = cuerpo(CuerpoDecidir.serializer())
        validar(c.decision in setOf("aprobar", "rechazar"), "decision", "La decisión es aprobar o rechazar.")
        if (u.membresias[empresa.id] != Rol.DUENO) throw Falla(403, "no_es_aprobador", "No te toca decidir esta solicitud.")
        if (a.estado != "pendiente") throw Falla(409, "solicitud_cerrada", "La solicitud ya se resolvió.")
        if (c.nivel != null && c.nivel != 1) throw Falla(409, "nivel_cambio", "La solicitud cambió de nivel.")
        if (c.decision == "rechazar" && c.comentario.isNullOrBlank()) throw Falla(422, "comentario_obligatorio", "Escribe por qué la rechazas.")
        if (c.decision == "aprobar") {
            e.revisarRango(e.cuentas.empleados.getValue(a.empleadoId), a.desde, a.hasta, excluir = a.id)
        }
        e.decidir(a, u, c.decision, c.comentario?.trim())
        json(Solicitud.serializer(), e.solicitudDto(a, true))
    }
    api(HttpMethod.Get, "/v1/ausencias", e) {
        val (_, empresa) = usuario()
        val (desde, hasta) = rango()
        // Uno o varios estados separados por comas ("pendiente,aprobada").
        val estados = q("estado")?.split(",")
        val lista = e.ausencias.lista.values.filter { it.empresaId == empresa.id && !(it.hasta < desde || it.desde > hasta) && (estados == null || it.estado in estados) }
        json(RespuestaAusencias.serializer(), RespuestaAusencias(desde.toString(), hasta.toString(), lista.map { e.ausenciaDto(it) }, festivosEntre(desde, hasta)))
    }
    api(HttpMethod.Get, "/v1/ausencias/{id}", e) {
        val (_, empresa) = usuario()
        val a = e.ausencias.lista[ruta("id")]?.takeIf { it.empresaId == empresa.id } ?: noEncontrado("ausencia")
        json(DetalleAusencia.serializer(), DetalleAusencia(e.ausenciaDto(a), e.solicitudDto(a, true)))
    }
}
