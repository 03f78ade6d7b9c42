/*
 * Stand-in for the app's backend server, which can't be had here: working time. Days and weeks are
 * computed from the stored check-ins and the employee's schedule (worked, meal, late, overtime,
 * absences, missing exits), weeks carry a hash of their events that the employee signs to confirm
 * them, clarifications and adjustments go on the company's hash chain. The owner's views (today's
 * board, alerts and their review, weekly totals, attendance, org chart) come from the same data.
 */
package mx.com.cyvelio.servidor

import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import mx.com.cyvelio.nucleo.api.AplicacionAjuste
import mx.com.cyvelio.nucleo.api.ChecadaDiaYo
import mx.com.cyvelio.nucleo.api.ConfirmacionYo
import mx.com.cyvelio.nucleo.api.DiaSemanaYo
import mx.com.cyvelio.nucleo.api.EmpleadoAjuste
import mx.com.cyvelio.nucleo.api.ItemAclaracion
import mx.com.cyvelio.nucleo.api.ItemAjuste
import mx.com.cyvelio.nucleo.api.ObjetivoAjuste
import mx.com.cyvelio.nucleo.api.PersonaRef
import mx.com.cyvelio.nucleo.api.RechazoRostro
import mx.com.cyvelio.nucleo.api.RespuestaAclaracion
import mx.com.cyvelio.nucleo.api.RespuestaAjusteDada
import mx.com.cyvelio.nucleo.api.RespuestaAjustes
import mx.com.cyvelio.nucleo.api.RespuestaConfirmacion
import mx.com.cyvelio.nucleo.api.RespuestaMisSemanas
import mx.com.cyvelio.nucleo.api.ResumenSemanaYo
import mx.com.cyvelio.nucleo.api.SemanaYo
import mx.com.cyvelio.nucleo.api.SolicitudAclarar
import mx.com.cyvelio.nucleo.api.SolicitudConfirmarSemana
import mx.com.cyvelio.nucleo.api.SolicitudResponderAjuste
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.api.TotalesSemana
import mx.com.cyvelio.nucleo.cadena.JsonCanonico
import mx.com.cyvelio.nucleo.cadena.bytesFirmaConfirmacion
import mx.com.cyvelio.nucleo.cadena.bytesFirmaRespuestaAjuste
import mx.com.cyvelio.nucleo.patron.AlertaJornada
import mx.com.cyvelio.nucleo.patron.DiaAsistencia
import mx.com.cyvelio.nucleo.patron.DuenoOrganigrama
import mx.com.cyvelio.nucleo.patron.EmpleadoRef
import mx.com.cyvelio.nucleo.patron.EmpleadoTablero
import mx.com.cyvelio.nucleo.patron.IdNombre
import mx.com.cyvelio.nucleo.patron.ItemChecada
import mx.com.cyvelio.nucleo.patron.NodoOrganigrama
import mx.com.cyvelio.nucleo.patron.RaizOrganigrama
import mx.com.cyvelio.nucleo.patron.RespuestaAlertas
import mx.com.cyvelio.nucleo.patron.RespuestaAsistencia
import mx.com.cyvelio.nucleo.patron.RespuestaOrganigrama
import mx.com.cyvelio.nucleo.patron.RespuestaRevision
import mx.com.cyvelio.nucleo.patron.RespuestaSemanas
import mx.com.cyvelio.nucleo.patron.RespuestaTablero
import mx.com.cyvelio.nucleo.patron.ResumenTablero
import mx.com.cyvelio.nucleo.patron.RevisionAlerta
import mx.com.cyvelio.nucleo.patron.SemanaEmpleado
import mx.com.cyvelio.nucleo.patron.SolicitudRevision
import mx.com.cyvelio.nucleo.patron.SucursalRef
import mx.com.cyvelio.nucleo.patron.UltimaChecadaTablero
import mx.com.cyvelio.nucleo.ui.modelos.patron.Validacion
import mx.com.cyvelio.nucleo.ui.modelos.semana.EstadoAclaracion
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloAjustes

internal class ConfirmacionS(val id: String, val empleadoId: String, val lunes: LocalDate, val seq: Long, val hash: String, val hashSemana: String, val trazoSha: String, val ms: Long, val idCliente: String?)
internal class AclaracionS(val id: String, val empleadoId: String, val lunes: LocalDate, val texto: String, val seq: Long, val hash: String, val ms: Long, val idCliente: String?) {
    var estado = "abierta"
}
internal class AjusteS(
    val id: String, val empleadoId: String, val seq: Long, val hash: String, val accion: String,
    val checadaId: String, val motivo: String, val ms: Long, val propuestoPor: PersonaRef,
) {
    var estado = "pendiente"
    var respuesta: RespuestaAjusteDada? = null
    var aplicacion: AplicacionAjuste? = null
}
internal class RevisionS(val id: String, val checadaId: String, val decision: String, val nota: String, val seq: Long, val hash: String, val ms: Long)

/** Lo que guarda el área de jornada. */
internal class Jornadas {
    val checadas = mutableListOf<ChecadaS>()
    val confirmaciones = mutableListOf<ConfirmacionS>()
    val aclaraciones = mutableListOf<AclaracionS>()
    val ajustes = linkedMapOf<String, AjusteS>()
    val revisiones = hashMapOf<String, RevisionS>()
    /** (id_cliente, empresa, rechazo). */
    val rechazos = mutableListOf<Triple<String, String, RechazoRostro>>()
}

/** Un día calculado de un empleado; [inicio] y [fin] programados son instantes ISO-8601 (un turno nocturno termina al día siguiente). */
internal class DiaCalc(
    val fecha: LocalDate, val programado: Boolean, val inicio: String?, val fin: String?, val minProg: Int?,
    val primeraEntrada: Long?, val ultimaSalida: Long?, val trabajados: Int, val comida: Int, val retardo: Int,
    val extra: Int, val falta: Boolean, val sinSalida: Boolean, val abierta: Boolean, val banderas: List<String>,
    val todas: List<ChecadaS>, val finProgMs: Long?,
)

internal fun Estado.hoy(zona: ZoneId): LocalDate = Instant.ofEpochMilli(ahora()).atZone(zona).toLocalDate()

private fun minutos(ms: Long) = (ms / 60_000).toInt()

internal fun Estado.dia(emp: EmpleadoS, fecha: LocalDate): DiaCalc {
    val zona = zonaDe(emp)
    val ini = fecha.atStartOfDay(zona).toInstant().toEpochMilli()
    val fin = fecha.plusDays(1).atStartOfDay(zona).toInstant().toEpochMilli()
    val todas = jornada.checadas.filter { it.empleadoId == emp.dto.id && it.ocurridoMs in ini until fin }.sortedBy { it.ocurridoMs }
    val vigentes = todas.filter { !it.anulada }
    val horario = emp.dto.horarioId?.let { cuentas.horarios[it]?.dto }
    val dh = horario?.dias?.firstOrNull { it.dia == fecha.dayOfWeek.value }
    val alta = LocalDate.parse(emp.dto.fechaAlta ?: fecha.toString())
    val baja = emp.dto.fechaBaja?.let(LocalDate::parse)
    val programado = dh != null && fecha >= alta && (baja == null || fecha <= baja) && !descansoEn(emp, fecha)
    var trabajo = 0L
    var comida = 0L
    var desde: Long? = null
    var comidaDesde: Long? = null
    for (c in vigentes) when (c.tipo) {
        TipoChecada.ENTRADA -> if (desde == null) desde = c.ocurridoMs
        TipoChecada.INICIO_COMIDA -> {
            desde?.let { trabajo += c.ocurridoMs - it }
            desde = null
            comidaDesde = c.ocurridoMs
        }
        TipoChecada.FIN_COMIDA -> {
            comidaDesde?.let { comida += c.ocurridoMs - it }
            comidaDesde = null
            desde = c.ocurridoMs
        }
        TipoChecada.SALIDA -> {
            desde?.let { trabajo += c.ocurridoMs - it }
            comidaDesde?.let { comida += c.ocurridoMs - it }
            desde = null
            comidaDesde = null
        }
    }
    val hoy = hoy(zona)
    val abierta = desde != null || comidaDesde != null
    if (abierta && fecha == hoy) {
        desde?.let { trabajo += ahora() - it }
        comidaDesde?.let { comida += ahora() - it }
    }
    val iniProg = dh?.let { hora(it.inicio) }
    val finProg = dh?.let { hora(it.fin) }
    val span = if (iniProg != null && finProg != null) (finProg - iniProg).let { if (it <= 0) it + 1440 else it } else null
    val minProg = span?.let { it - if (horario!!.comidaSinGoce) dh!!.comidaMin else 0 }
    val primera = vigentes.firstOrNull { it.tipo == TipoChecada.ENTRADA }?.ocurridoMs
    val trab = minutos(trabajo)
    val retardo = if (programado && primera != null && iniProg != null) {
        val llegada = Instant.ofEpochMilli(primera).atZone(zona).let { it.hour * 60 + it.minute }
        (llegada - iniProg).takeIf { it > horario!!.toleranciaMin } ?: 0
    } else 0
    val iniProgMs = iniProg?.let { ini + it * 60_000L }
    val finProgMs = span?.let { iniProgMs!! + it * 60_000L }
    return DiaCalc(
        fecha, programado, iniProgMs?.let(::iso), finProgMs?.let(::iso), minProg?.takeIf { programado }, primera,
        vigentes.lastOrNull { it.tipo == TipoChecada.SALIDA }?.ocurridoMs, trab, minutos(comida), retardo,
        if (programado) (trab - (minProg ?: 0)).coerceAtLeast(0) else trab,
        programado && vigentes.isEmpty() && fecha < hoy, abierta && fecha < hoy, abierta && fecha == hoy,
        vigentes.flatMap { it.banderas }.distinct(), todas, finProgMs,
    )
}

internal fun lunesDe(f: LocalDate): LocalDate = f.with(DayOfWeek.MONDAY)

internal fun lunesValido(texto: String?): LocalDate {
    val f = runCatching { LocalDate.parse(texto) }.getOrNull()
    validar(f != null && f.dayOfWeek == DayOfWeek.MONDAY, "semana_inicio", "La semana se indica con su lunes (AAAA-MM-DD).")
    return f!!
}

/** Una semana calculada. */
internal class SemanaCalc(
    val emp: EmpleadoS, val lunes: LocalDate, val dias: List<DiaCalc>, val totales: TotalesSemana, val estado: String,
    val hash: String, val eventos: Int, val terminada: Boolean, val venceMs: Long, val confirmacion: ConfirmacionS?,
    val ajustes: List<AjusteS>, val aclaraciones: List<AclaracionS>,
) {
    val motivo: String? = when {
        !terminada -> "semana_en_curso"
        estado == "confirmada" -> "ya_confirmada"
        ajustes.any { it.estado == "pendiente" } -> "ajustes_pendientes"
        eventos == 0 -> "sin_registros"
        else -> null
    }
}

internal fun Estado.semana(emp: EmpleadoS, lunes: LocalDate): SemanaCalc {
    val zona = zonaDe(emp)
    val dias = (0L..6L).map { dia(emp, lunes.plusDays(it)) }
    val checadas = dias.flatMap { it.todas }
    val ids = checadas.map { it.id }.toSet()
    val ajustes = jornada.ajustes.values.filter { it.checadaId in ids }
    val trabajados = dias.sumOf { it.trabajados }
    val extra = dias.sumOf { it.extra }
    val totales = TotalesSemana(
        minutosTrabajados = trabajados, minutosExtra = extra, diasTrabajados = dias.count { it.trabajados > 0 },
        retardos = dias.count { it.retardo > 0 }, faltas = dias.count { it.falta }, sinSalidas = dias.count { it.sinSalida },
        minutosComida = dias.sumOf { it.comida }, minutosSobreMaximo = (trabajados - MAXIMO_SEMANAL_MIN).coerceAtLeast(0),
        minutosDobles = extra.coerceAtMost(EXTRA_DOBLE_MIN), minutosTriples = (extra - EXTRA_DOBLE_MIN).coerceAtLeast(0),
    )
    val hash = sha256Hex(JsonCanonico.bytes(buildJsonObject {
        put("empleado_id", emp.dto.id)
        put("semana_inicio", lunes.toString())
        put("checadas", JsonArray(checadas.sortedBy { it.seq }.map { JsonPrimitive(it.hash + if (it.anulada) ":anulada" else "") }))
        put("ajustes", JsonArray(ajustes.map { JsonPrimitive(it.id + ":" + it.estado) }))
    }))
    val domingo = lunes.plusDays(6)
    val terminada = hoy(zona) > domingo
    val vence = domingo.plusDays(8).atStartOfDay(zona).toInstant().toEpochMilli()
    val conf = jornada.confirmaciones.lastOrNull { it.empleadoId == emp.dto.id && it.lunes == lunes }
    val aclaraciones = jornada.aclaraciones.filter { it.empleadoId == emp.dto.id && it.lunes == lunes }
    val estado = when {
        conf != null && conf.hashSemana == hash -> "confirmada"
        aclaraciones.any { it.estado == "abierta" } -> "en_aclaracion"
        terminada && ahora() > vence -> "sin_respuesta"
        else -> "pendiente"
    }
    return SemanaCalc(emp, lunes, dias, totales, estado, hash, checadas.count { !it.anulada }, terminada, vence, conf, ajustes, aclaraciones)
}

private const val MAXIMO_SEMANAL_MIN = 48 * 60
private const val EXTRA_DOBLE_MIN = 9 * 60

private fun Estado.itemAjuste(a: AjusteS): ItemAjuste {
    val c = jornada.checadas.first { it.id == a.checadaId }
    val emp = cuentas.empleados.getValue(a.empleadoId).dto
    return ItemAjuste(
        id = a.id, seq = a.seq, hashCorto = a.hash.take(8), empleado = EmpleadoAjuste(emp.id, emp.nombre, emp.numero),
        accion = a.accion, tipoChecada = c.tipo.clave, motivo = a.motivo, propuestoEn = iso(a.ms), propuestoPor = a.propuestoPor,
        objetivo = ObjetivoAjuste(c.tipo.clave, iso(c.ocurridoMs)), estado = a.estado, cuenta = a.aplicacion != null,
        respuesta = a.respuesta, aplicacion = a.aplicacion, puedeResponder = a.estado == "pendiente",
    )
}

private fun aclaracion(a: AclaracionS) = ItemAclaracion(a.id, a.seq, a.lunes.toString(), a.texto, iso(a.ms), a.estado)

private fun DiaCalc.comoDiaYo() = DiaSemanaYo(
    fecha.toString(), programado, inicio, fin, minProg, primeraEntrada?.let(::iso), ultimaSalida?.let(::iso),
    trabajados, comida, retardo, extra, falta, sinSalida, abierta, banderas,
    todas.map { ChecadaDiaYo(it.id, it.tipo.clave, iso(it.ocurridoMs), it.ajusteId, anulada = it.anulada) },
)

private fun SemanaCalc.resumen() = ResumenSemanaYo(
    lunes.toString(), lunes.plusDays(6).toString(), estado, totales.minutosTrabajados, totales.minutosExtra,
    totales.retardos, totales.faltas, totales.sinSalidas, totales.diasTrabajados, !terminada, iso(venceMs),
    eventos > 0, terminada && estado in setOf("pendiente", "sin_respuesta") && eventos > 0,
)

private fun Estado.ref(emp: EmpleadoS) = with(emp.dto) { EmpleadoRef(id, nombre, numero, sucursalId, estado) }

private fun Estado.itemChecada(c: ChecadaS): ItemChecada {
    val r = jornada.revisiones[c.id]
    return ItemChecada(
        c.id, c.seq, ref(cuentas.empleados.getValue(c.empleadoId)), c.tipo.clave, c.origen, iso(c.ocurridoMs), c.horaDispositivo,
        iso(c.recibidoMs), c.sucursalId?.let { SucursalRef(it, cuentas.sucursales[it]?.dto?.nombre) }, c.lat, c.lng, c.precisionM,
        c.banderas, if (r == null) c.banderas else emptyList(), c.hash.take(8), "sin_foto",
        r?.let { RevisionAlerta(it.id, it.decision, it.nota, iso(it.ms)) },
    )
}

/** Alertas de jornada de la semana: sobre el máximo semanal, extra semanal y diaria sobre tope. */
private fun Estado.alertasJornada(s: SemanaCalc): List<AlertaJornada> = buildList {
    val r = ref(s.emp)
    val domingo = s.lunes.plusDays(6).toString()
    if (s.totales.minutosTrabajados > MAXIMO_SEMANAL_MIN) add(AlertaJornada("semana_sobre_maximo", r, domingo, s.lunes.toString(), s.totales.minutosTrabajados, MAXIMO_SEMANAL_MIN))
    if (s.totales.minutosExtra > EXTRA_DOBLE_MIN) add(AlertaJornada("extra_sobre_tope", r, domingo, s.lunes.toString(), s.totales.minutosExtra, EXTRA_DOBLE_MIN))
    s.dias.filter { it.extra > 180 }.forEach { add(AlertaJornada("extra_diaria_sobre_tope", r, it.fecha.toString(), s.lunes.toString(), it.extra, 180)) }
}

private fun Estado.empleadosDe(empresaId: String, sucursalId: String?) =
    cuentas.empleados.values.filter { it.empresaId == empresaId && (sucursalId == null || it.dto.sucursalId == sucursalId) }

internal fun Route.rutasJornada(e: Estado) {
    // ---- Semanas del empleado ----
    api(HttpMethod.Get, "/v1/yo/semanas", e) {
        val (emp, _) = empleado()
        val limite = (q("limite")?.toIntOrNull() ?: 8).coerceIn(1, 53)
        val zona = e.zonaDe(emp)
        val alta = lunesDe(LocalDate.parse(emp.dto.fechaAlta!!))
        val semanas = (0L until limite).map { lunesDe(e.hoy(zona)).minusWeeks(it) }.filter { it >= alta }
        json(RespuestaMisSemanas.serializer(), RespuestaMisSemanas(zona.id, semanas.map { e.semana(emp, it).resumen() }))
    }
    api(HttpMethod.Get, "/v1/yo/semanas/{lunes}", e) {
        val (emp, _) = empleado()
        val lunes = lunesValido(ruta("lunes"))
        if (lunes > e.hoy(e.zonaDe(emp))) throw Falla(422, "semana_futura", "Esa semana todavía no empieza.")
        val s = e.semana(emp, lunes)
        json(
            SemanaYo.serializer(),
            SemanaYo(
                lunes.toString(), lunes.plusDays(6).toString(), e.zonaDe(emp).id, s.estado, s.hash, s.eventos, s.terminada,
                iso(s.venceMs), s.motivo == null, s.motivo, s.estado != "confirmada", s.totales, s.dias.map { it.comoDiaYo() },
                s.confirmacion?.let { ConfirmacionYo(it.id, it.seq, iso(it.ms), it.hashSemana, it.trazoSha, it.hashSemana == s.hash) },
                s.ajustes.map { e.itemAjuste(it) }, s.ajustes.count { it.estado == "pendiente" }, s.aclaraciones.map(::aclaracion),
            ),
        )
    }
    api(HttpMethod.Post, "/v1/yo/semanas/{lunes}/confirmar", e) {
        val (emp, d) = empleado()
        val lunes = lunesValido(ruta("lunes"))
        val c = cuerpo(SolicitudConfirmarSemana.serializer())
        c.idCliente?.let { id ->
            e.jornada.confirmaciones.firstOrNull { it.empleadoId == emp.dto.id && it.idCliente == id }
                ?.let { return@api json(RespuestaConfirmacion.serializer(), RespuestaConfirmacion(it.seq, it.hash.take(8))) }
        }
        if (lunes > e.hoy(e.zonaDe(emp))) throw Falla(422, "semana_futura", "Esa semana todavía no empieza.")
        val s = e.semana(emp, lunes)
        when (s.motivo) {
            "semana_en_curso" -> throw Falla(422, "semana_en_curso", "La semana todavía no termina.")
            "ya_confirmada" -> throw Falla(409, "semana_ya_confirmada", "Ya confirmaste esta semana.")
            "ajustes_pendientes" -> throw Falla(409, "ajustes_pendientes", "Hay ajustes por responder.")
            "sin_registros" -> throw Falla(422, "semana_sin_registros", "La semana no tiene registros.")
        }
        if (c.hashSemana != s.hash) throw Falla(409, "semana_cambio", "La semana cambió; revísala de nuevo.")
        val trazo = runCatching { Base64.getDecoder().decode(c.firmaTrazo) }.getOrNull()
        if (trazo == null || trazo.size < 8 || !trazo.copyOf(8).contentEquals(PNG)) throw Falla(422, "firma_trazo_invalida", "La firma dibujada no es un PNG.")
        if (trazo.size > 512 * 1024) throw Falla(413, "firma_trazo_demasiado_grande", "La firma dibujada pesa demasiado.")
        if (!firmaValida(d.llave, bytesFirmaConfirmacion(emp.dto.id, lunes.toString(), s.hash), c.firma)) {
            throw Falla(422, "firma_invalida", "La firma de la confirmación no es válida.")
        }
        val id = nuevoId()
        val (seq, hash) = e.encadenar(emp.empresaId, buildJsonObject {
            put("clase", "confirmacion")
            put("id", id)
            put("empleado_id", emp.dto.id)
            put("semana_inicio", lunes.toString())
            put("hash_semana", s.hash)
            put("firma", c.firma)
        })
        e.jornada.confirmaciones += ConfirmacionS(id, emp.dto.id, lunes, seq, hash, s.hash, sha256Hex(trazo), e.ahora(), c.idCliente)
        e.jornada.aclaraciones.filter { it.empleadoId == emp.dto.id && it.lunes == lunes }.forEach { it.estado = "cerrada" }
        json(RespuestaConfirmacion.serializer(), RespuestaConfirmacion(seq, hash.take(8)), 201)
    }
    api(HttpMethod.Post, "/v1/yo/semanas/{lunes}/aclarar", e) {
        val (emp, _) = empleado()
        val lunes = lunesValido(ruta("lunes"))
        val c = cuerpo(SolicitudAclarar.serializer())
        val previa = c.idCliente?.let { id -> e.jornada.aclaraciones.firstOrNull { it.empleadoId == emp.dto.id && it.idCliente == id } }
        val a = previa ?: run {
            validar(c.texto.trim().length in 1..EstadoAclaracion.MAX_ACLARACION, "texto", "Escribe de 1 a 1000 caracteres.")
            if (lunes > e.hoy(e.zonaDe(emp))) throw Falla(422, "semana_futura", "Esa semana todavía no empieza.")
            val id = nuevoId()
            val (seq, hash) = e.encadenar(emp.empresaId, buildJsonObject {
                put("clase", "aclaracion")
                put("id", id)
                put("empleado_id", emp.dto.id)
                put("semana_inicio", lunes.toString())
                put("texto", c.texto.trim())
            })
            AclaracionS(id, emp.dto.id, lunes, c.texto.trim(), seq, hash, e.ahora(), c.idCliente).also { e.jornada.aclaraciones += it }
        }
        json(RespuestaAclaracion.serializer(), RespuestaAclaracion(a.id, a.seq, a.lunes.toString(), a.texto, a.estado, iso(a.ms), a.hash.take(8)), if (previa == null) 201 else 200)
    }

    // ---- Ajustes ----
    api(HttpMethod.Get, "/v1/yo/ajustes", e) {
        val (emp, _) = empleado()
        val estado = q("estado")
        val todos = e.jornada.ajustes.values.filter { it.empleadoId == emp.dto.id && (estado == null || it.estado == estado) }.sortedByDescending { it.seq }
        val desde = q("cursor")?.toIntOrNull() ?: 0
        val limite = (q("limite")?.toIntOrNull() ?: 50).coerceIn(1, 100)
        val pagina = todos.drop(desde).take(limite)
        json(RespuestaAjustes.serializer(), RespuestaAjustes(pagina.map { e.itemAjuste(it) }, (desde + limite).takeIf { it < todos.size }?.toString()))
    }
    api(HttpMethod.Post, "/v1/yo/ajustes/{id}/responder", e) {
        val (emp, d) = empleado()
        val a = e.jornada.ajustes[ruta("id")]?.takeIf { it.empleadoId == emp.dto.id } ?: noEncontrado("ajuste")
        val c = cuerpo(SolicitudResponderAjuste.serializer())
        validar(c.decision in setOf("aceptar", "rechazar"), "decision", "La decisión es aceptar o rechazar.")
        validar(c.comentario == null || c.comentario.length in 1..ModeloAjustes.MAX_COMENTARIO, "comentario", "El comentario va de 1 a 500 caracteres.")
        if (a.estado != "pendiente") throw Falla(409, "ajuste_ya_respondido", "Ya respondiste este ajuste.")
        if (!firmaValida(d.llave, bytesFirmaRespuestaAjuste(a.id, emp.dto.id, c.decision, c.comentario), c.firma)) {
            throw Falla(422, "firma_invalida", "La firma de la respuesta no es válida.")
        }
        val (seq, hash) = e.encadenar(emp.empresaId, buildJsonObject {
            put("clase", "respuesta_ajuste")
            put("ajuste_id", a.id)
            put("decision", c.decision)
            put("comentario", c.comentario)
            put("firma", c.firma)
        })
        a.respuesta = RespuestaAjusteDada(hash.take(8) + "-" + seq, c.decision, c.comentario, iso(e.ahora()))
        if (c.decision == "aceptar") {
            a.estado = "aceptado"
            val checada = e.jornada.checadas.first { it.id == a.checadaId }
            checada.anulada = true
            checada.ajusteId = a.id
            a.aplicacion = AplicacionAjuste(nuevoId(), a.motivo, iso(e.ahora()), a.propuestoPor)
        } else {
            a.estado = "rechazado"
        }
        json(ItemAjuste.serializer(), e.itemAjuste(a))
    }

    // ---- Vistas del patrón ----
    api(HttpMethod.Get, "/v1/tablero/hoy", e) {
        val (_, empresa) = usuario()
        val sucursal = q("sucursal_id")
        val zona = ZoneId.of(sucursal?.let { e.cuentas.sucursales[it]?.dto?.zonaHoraria } ?: empresa.zona)
        val hoy = e.hoy(zona)
        val activos = e.empleadosDe(empresa.id, sucursal).filter { it.dto.estado == "activo" }
        val filas = activos.map { emp ->
            val d = e.dia(emp, hoy)
            val ultima = d.todas.lastOrNull { !it.anulada }
            val estado = when (ultima?.tipo) {
                TipoChecada.ENTRADA, TipoChecada.FIN_COMIDA -> "en_jornada"
                TipoChecada.INICIO_COMIDA -> "en_comida"
                TipoChecada.SALIDA -> "salio"
                null -> if (!d.programado) "descanso" else if ((d.finProgMs ?: Long.MAX_VALUE) < e.ahora()) "falta" else "sin_llegar"
            }
            EmpleadoTablero(
                e.ref(emp), hoy.toString(), estado, d.programado, d.inicio, d.fin, d.primeraEntrada?.let(::iso),
                d.ultimaSalida?.let(::iso), d.trabajados, d.retardo, estado == "falta", d.sinSalida,
                d.primeraEntrada?.takeIf { estado == "en_jornada" || estado == "en_comida" }?.let(::iso),
                ultima?.let { UltimaChecadaTablero(it.tipo.clave, iso(it.ocurridoMs)) }, d.banderas,
            )
        }
        val ids = activos.map { it.dto.id }.toSet()
        val abiertas = e.jornada.checadas.filter { it.empleadoId in ids && it.banderas.isNotEmpty() && it.id !in e.jornada.revisiones }
        val resumen = ResumenTablero(
            programados = filas.count { it.programado }, llegaron = filas.count { it.primeraEntrada != null },
            faltan = filas.count { it.programado && it.primeraEntrada == null && !it.falta }, retardos = filas.count { it.minutosRetardo > 0 },
            enJornada = filas.count { it.estado == "en_jornada" }, enComida = filas.count { it.estado == "en_comida" },
            salieron = filas.count { it.estado == "salio" }, faltas = filas.count { it.falta },
            sinFotoReferencia = activos.count { it.dto.id !in e.cuentas.rostros }, alertasAbiertas = abiertas.size,
        )
        val inicioHoy = hoy.atStartOfDay(zona).toInstant().toEpochMilli()
        json(
            RespuestaTablero.serializer(),
            RespuestaTablero(
                hoy.toString(), zona.id, iso(e.ahora()), resumen, filas,
                abiertas.filter { it.ocurridoMs >= inicioHoy }.sortedByDescending { it.ocurridoMs }.map { e.itemChecada(it) },
                activos.flatMap { emp -> e.alertasJornada(e.semana(emp, lunesDe(hoy))) }.filter { it.fecha == hoy.toString() },
            ),
        )
    }
    api(HttpMethod.Get, "/v1/alertas", e) {
        val (_, empresa) = usuario()
        val revisadas = when (q("estado")) {
            "abierta" -> false
            "revisada" -> true
            else -> throw Falla(400, "validacion", "estado es abierta o revisada.")
        }
        val desde = msDe(q("desde")) ?: 0L
        val todas = e.jornada.checadas
            .filter { it.empresaId == empresa.id && it.banderas.isNotEmpty() && it.ocurridoMs >= desde && (it.id in e.jornada.revisiones) == revisadas }
            .sortedByDescending { it.ocurridoMs }
        val inicio = q("cursor")?.toIntOrNull() ?: 0
        val limite = (q("limite")?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val jornadaAlertas = if (revisadas || inicio > 0) emptyList() else {
            val semanas = generateSequence(lunesDe(LocalDate.ofInstant(Instant.ofEpochMilli(desde.coerceAtLeast(e.ahora() - 60 * 86_400_000L)), ZoneId.of(empresa.zona)))) { it.plusWeeks(1) }
                .takeWhile { it <= e.hoy(ZoneId.of(empresa.zona)) }.toList()
            e.empleadosDe(empresa.id, null).flatMap { emp -> semanas.flatMap { e.alertasJornada(e.semana(emp, it)) } }
        }
        json(
            RespuestaAlertas.serializer(),
            RespuestaAlertas(todas.drop(inicio).take(limite).map { e.itemChecada(it) }, jornadaAlertas, (inicio + limite).takeIf { it < todas.size }?.toString()),
        )
    }
    api(HttpMethod.Post, "/v1/alertas/{id}/revisar", e) {
        val (u, empresa) = usuario()
        val c = e.jornada.checadas.firstOrNull { it.id == ruta("id") && it.empresaId == empresa.id } ?: noEncontrado("alerta")
        val s = cuerpo(SolicitudRevision.serializer())
        validar(s.decision in setOf("aceptar", "rechazar"), "decision", "La decisión es aceptar o rechazar.")
        validar(s.nota.trim().length in 1..Validacion.NOTA_MAXIMA, "nota", "Escribe una nota de 1 a 500 caracteres.")
        if (c.id in e.jornada.revisiones) throw Falla(409, "alerta_ya_revisada", "Esta alerta ya se revisó.")
        val id = nuevoId()
        val (seq, hash) = e.encadenar(empresa.id, buildJsonObject {
            put("clase", "revision")
            put("id", id)
            put("evento_ref_id", c.id)
            put("decision", s.decision)
            put("nota", s.nota.trim())
            put("usuario_id", u.id)
        })
        val r = RevisionS(id, c.id, s.decision, s.nota.trim(), seq, hash, e.ahora())
        e.jornada.revisiones[c.id] = r
        if (s.decision == "rechazar") {
            // Rechazar una checada propone anularla; el empleado acepta o rechaza el ajuste.
            val ajusteId = nuevoId()
            val (aSeq, aHash) = e.encadenar(empresa.id, buildJsonObject {
                put("clase", "ajuste")
                put("id", ajusteId)
                put("accion", "anular")
                put("checada_id", c.id)
                put("motivo", r.nota)
            })
            e.jornada.ajustes[ajusteId] = AjusteS(ajusteId, c.empleadoId, aSeq, aHash, "anular", c.id, r.nota, e.ahora(), PersonaRef(u.id, u.nombre))
        }
        json(RespuestaRevision.serializer(), RespuestaRevision(id, c.id, r.decision, r.nota, seq, iso(r.ms), hash.take(8)))
    }
    api(HttpMethod.Get, "/v1/semanas", e) {
        val (_, empresa) = usuario()
        val lunes = lunesValido(q("semana_inicio"))
        val lista = e.empleadosDe(empresa.id, q("sucursal_id")).filter { emp ->
            LocalDate.parse(emp.dto.fechaAlta!!) <= lunes.plusDays(6) && emp.dto.fechaBaja?.let { LocalDate.parse(it) >= lunes } != false
        }
        json(RespuestaSemanas.serializer(), RespuestaSemanas(lista.map { emp ->
            val s = e.semana(emp, lunes)
            with(s.totales) {
                SemanaEmpleado(
                    e.ref(emp), true, lunes.toString(), lunes.plusDays(6).toString(), s.estado, minutosTrabajados, minutosExtra,
                    minutosSobreMaximo, MAXIMO_SEMANAL_MIN, minutosDobles, minutosTriples, retardos, faltas, sinSalidas, diasTrabajados, false,
                )
            }
        }))
    }
    api(HttpMethod.Get, "/v1/empleados/{id}/asistencia", e) {
        val (_, empresa) = usuario()
        val emp = e.empleadoDe(empresa, ruta("id"))
        val desde = runCatching { LocalDate.parse(q("desde")) }.getOrNull()
        val hasta = runCatching { LocalDate.parse(q("hasta")) }.getOrNull()
        validar(desde != null && hasta != null && desde <= hasta && hasta.toEpochDay() - desde.toEpochDay() <= 92, "desde", "Rango de fechas inválido (hasta 93 días).")
        val dias = generateSequence(desde!!) { it.plusDays(1) }.takeWhile { it <= hasta!! }.map { e.dia(emp, it) }.map { d ->
            DiaAsistencia(
                d.fecha.toString(), d.programado, d.inicio, d.fin, d.minProg, d.primeraEntrada?.let(::iso), d.ultimaSalida?.let(::iso),
                d.trabajados, d.comida, d.retardo, d.extra, d.falta, d.sinSalida, d.abierta, d.banderas,
            )
        }.toList()
        json(RespuestaAsistencia.serializer(), RespuestaAsistencia(dias))
    }
    api(HttpMethod.Get, "/v1/organigrama", e) {
        val (_, empresa) = usuario()
        val conBajas = q("incluir_bajas") == "true"
        val nodos = e.empleadosDe(empresa.id, null).filter { conBajas || it.dto.estado == "activo" }.map {
            with(it.dto) { NodoOrganigrama(id, nombre, numero, estado, sucursalId, puestoTexto = puesto) }
        }
        val duenos = e.usuarios.values.filter { it.membresias[empresa.id] == mx.com.cyvelio.nucleo.patron.Rol.DUENO }.map { DuenoOrganigrama(it.nombre) }
        json(RespuestaOrganigrama.serializer(), RespuestaOrganigrama("empresa", RaizOrganigrama(IdNombre(empresa.id, empresa.nombre), duenos), null, nodos, nodos.size))
    }
}

private val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
