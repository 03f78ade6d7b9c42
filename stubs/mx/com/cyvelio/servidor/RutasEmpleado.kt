/*
 * Stand-in for the app's backend server, which can't be had here: the employee's phone. Invitation
 * lookup and device activation (the public key is kept), the legal documents and their signed
 * acceptance, signed check-ins (verified with the device key, checked for sequence, flagged and
 * numbered on the company's hash chain), push tokens, the face reference and face rejections.
 */
package mx.com.cyvelio.servidor

import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route
import java.time.Instant
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import mx.com.cyvelio.nucleo.api.ChecadaCuerpo
import mx.com.cyvelio.nucleo.api.ChecadaServidor
import mx.com.cyvelio.nucleo.api.ClienteApi
import mx.com.cyvelio.nucleo.api.ConsentimientoRostro
import mx.com.cyvelio.nucleo.api.ConsultaInvitacion
import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.api.EmpleadoBreve
import mx.com.cyvelio.nucleo.api.EmpleadoYo
import mx.com.cyvelio.nucleo.api.EmpresaBreve
import mx.com.cyvelio.nucleo.api.LoteChecadas
import mx.com.cyvelio.nucleo.api.LoteRechazos
import mx.com.cyvelio.nucleo.api.NombreBreve
import mx.com.cyvelio.nucleo.api.RechazoRostro
import mx.com.cyvelio.nucleo.api.ReferenciaDispositivo
import mx.com.cyvelio.nucleo.api.RespuestaActivacion
import mx.com.cyvelio.nucleo.api.RespuestaLote
import mx.com.cyvelio.nucleo.api.RespuestaRechazos
import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.api.ResultadoEvento
import mx.com.cyvelio.nucleo.api.ResultadoRechazo
import mx.com.cyvelio.nucleo.api.RostroYo
import mx.com.cyvelio.nucleo.api.SolicitudAceptacion
import mx.com.cyvelio.nucleo.api.SolicitudActivacion
import mx.com.cyvelio.nucleo.api.SolicitudConsultaInvitacion
import mx.com.cyvelio.nucleo.api.SolicitudPush
import mx.com.cyvelio.nucleo.api.SucursalYo
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.api.UltimaChecada
import mx.com.cyvelio.nucleo.api.Yo
import mx.com.cyvelio.nucleo.cadena.PayloadFirma
import mx.com.cyvelio.nucleo.cadena.bytesFirmaAceptacion
import mx.com.cyvelio.nucleo.cadena.payloadFirma
import mx.com.cyvelio.nucleo.checadas.SecuenciaChecadas
import mx.com.cyvelio.nucleo.reloj.RelojOficial

/** Los documentos legales vigentes que cada empleado acepta firmando. */
internal val documentos = listOf(
    DocumentoLegal(
        "doc-aviso-privacidad-1", "aviso_privacidad", 1,
        "# Aviso de privacidad\n\nTu empleador registra tus checadas (hora, ubicación aproximada y este " +
            "teléfono) para llevar el control de asistencia. Puedes pedir acceso, corrección o " +
            "cancelación de tus datos a tu empleador.",
    ),
    DocumentoLegal(
        "doc-consentimiento-biometrico-1", "consentimiento_biometrico", 1,
        "# Consentimiento biométrico\n\nAcepto que se compare mi rostro con mi foto de referencia al " +
            "checar. La comparación se hace en el dispositivo y no se guarda la imagen de la checada.",
    ),
)

internal val TipoChecada.clave: String get() = name.lowercase()

/** Una checada registrada. */
internal class ChecadaS(
    val id: String, val seq: Long, val hash: String, val idCliente: String,
    val empresaId: String, val empleadoId: String, val dispositivoId: String,
    val tipo: TipoChecada, val origen: String, val sucursalId: String?,
    val ocurridoMs: Long, val horaDispositivo: String, val recibidoMs: Long,
    val lat: Double?, val lng: Double?, val precisionM: Int?, val banderas: List<String>,
) {
    var anulada = false
    var ajusteId: String? = null

    fun resultado(estado: String) = ResultadoEvento(
        idCliente, estado, id, tipo.clave, iso(ocurridoMs), seq, hash, hash.take(8), banderas,
    )
}

/** Las checadas que cuentan de [empleadoId], por hora. */
internal fun Estado.checadasDe(empleadoId: String) =
    jornada.checadas.filter { it.empleadoId == empleadoId && !it.anulada }.sortedBy { it.ocurridoMs }

/** Qué tipos puede checar después de [ultima] en [ms]; tras 16 h sin salida se empieza de nuevo. */
internal fun permitidos(ultima: ChecadaS?, ms: Long): List<TipoChecada> = when {
    ultima == null || ultima.tipo == TipoChecada.SALIDA || ms - ultima.ocurridoMs > SecuenciaChecadas.VIGENCIA_ULTIMA_MS -> listOf(TipoChecada.ENTRADA)
    ultima.tipo == TipoChecada.INICIO_COMIDA -> listOf(TipoChecada.FIN_COMIDA, TipoChecada.SALIDA)
    else -> listOf(TipoChecada.INICIO_COMIDA, TipoChecada.SALIDA)
}

private fun metros(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * r * asin(sqrt(a))
}

/**
 * Registra una checada firmada: verifica la firma con la llave de [d], calcula la hora oficial,
 * revisa la secuencia, pone las banderas y la encadena. Un rechazo sale como [Falla].
 */
internal fun Estado.registrarChecada(
    p: PayloadFirma, firma: String, d: Dispositivo, emp: EmpleadoS,
    origen: String, sucursalId: String?, extra: List<String> = emptyList(),
): ResultadoEvento {
    jornada.checadas.firstOrNull { it.empleadoId == emp.dto.id && it.idCliente == p.idCliente }
        ?.let { return it.resultado("duplicada") }
    if (!firmaValida(d.llave, p.bytesFirma(), firma)) throw Falla(422, "firma_invalida", "La firma de la checada no es válida.")
    if (emp.dto.estado != "activo") throw Falla(409, "empleado_baja", "El empleado está dado de baja.")
    val ahora = ahora()
    val banderas = linkedSetOf<String>().apply { addAll(extra) }
    val horaDisp = msDe(p.horaDispositivo) ?: throw Falla(400, "validacion", "hora_dispositivo no es ISO-8601 UTC.")
    val sync = msDe(p.horaServidorSync)
    val ocurrido = if (sync != null && p.monotonicoSyncMs != null && p.idArranqueSync == p.idArranque) {
        sync + (p.relojMonotonicoMs - p.monotonicoSyncMs)
    } else {
        if (sync != null) banderas += "reinicio_sin_sync"
        horaDisp
    }
    if (abs(horaDisp - ocurrido) > RelojOficial.TOLERANCIA_MS || ocurrido > ahora + RelojOficial.TOLERANCIA_MS) banderas += "hora_inconsistente"
    if (ahora - ocurrido > 72 * 3_600_000L) banderas += "checada_tardia"

    val previas = checadasDe(emp.dto.id)
    val ultima = previas.lastOrNull { it.ocurridoMs <= ocurrido }
    val permitidas = permitidos(ultima, ocurrido)
    if (p.tipo !in permitidas) {
        // Una checada que esperó en la cola ya no se puede repetir: se guarda para revisión.
        if (ahora - ocurrido > 600_000 || previas.any { it.ocurridoMs > ocurrido }) banderas += "fuera_de_secuencia"
        else throw Falla(
            409, "checada_fuera_de_secuencia",
            "Tu última checada fue ${ultima?.tipo?.texto?.lowercase() ?: "ninguna"}; ahora toca " +
                permitidas.joinToString(" o ") { it.texto.lowercase() } + ".",
        )
    }

    val sucursal = (sucursalId ?: emp.dto.sucursalId)?.let { cuentas.sucursales[it]?.dto }
    val lat = p.latMicro?.let { it / 1e6 }
    val lng = p.lngMicro?.let { it / 1e6 }
    if (origen == "app") {
        if (sucursal != null && (lat == null || lng == null || metros(lat, lng, sucursal.lat, sucursal.lng) > sucursal.radioM + (p.precisionM ?: 0).coerceAtMost(100))) {
            banderas += "fuera_geocerca"
        }
        if ((p.precisionM ?: 0) > 100) banderas += "precision_baja"
        if (emp.dto.soloKiosco) banderas += "fuera_de_kiosco"
        if (!d.usado) banderas += "dispositivo_nuevo"
    }
    if (p.ubicacionSimulada) banderas += "ubicacion_simulada"
    val horario = emp.dto.horarioId?.let { cuentas.horarios[it]?.dto }
    val dia = Instant.ofEpochMilli(ocurrido).atZone(zonaDe(emp)).dayOfWeek.value
    if (p.tipo == TipoChecada.ENTRADA && horario != null && horario.dias.none { it.dia == dia }) banderas += "dia_descanso"

    val id = nuevoId()
    val (seq, hash) = encadenar(emp.empresaId, buildJsonObject {
        put("clase", "checada")
        put("id", id)
        put("id_cliente", p.idCliente)
        put("empleado_id", emp.dto.id)
        put("tipo", p.tipo.clave)
        put("ocurrido_en", iso(ocurrido))
        put("firma", firma)
    })
    d.usado = true
    val c = ChecadaS(
        id, seq, hash, p.idCliente, emp.empresaId, emp.dto.id, d.id, p.tipo, origen, sucursal?.id,
        ocurrido, p.horaDispositivo, ahora, lat, lng, p.precisionM, banderas.toList(),
    )
    jornada.checadas += c
    return c.resultado("registrada")
}

/** Un rechazo de una checada del lote como resultado por evento. */
internal fun Falla.comoEvento(idCliente: String) =
    ResultadoEvento(idCliente, "rechazada", status = status, codigo = codigo, detalle = message)

private fun ResultadoEvento.comoChecada() = comoResultado()!!

/** El empleado del dispositivo del bearer. */
internal fun Peticion.empleado(): Pair<EmpleadoS, Dispositivo> {
    val d = dispositivo()
    val emp = d.empleadoId?.let { estado.cuentas.empleados[it] } ?: throw Falla(403, "sin_permiso", "Esta ruta es del teléfono de un empleado.")
    return emp to d
}

private fun Estado.invitacion(token: String): InvitacionS =
    cuentas.invitaciones[token]?.takeIf { !it.usada && it.expiraMs > ahora() }
        ?: throw Falla(404, "invitacion_invalida", "La invitación venció, ya se usó o no existe.")

internal fun Estado.pendientesDe(emp: EmpleadoS) = documentos.filter { it.id !in emp.aceptados }

internal fun Route.rutasEmpleado(e: Estado) {
    api(HttpMethod.Post, "/v1/empleados/activar/consultar", e) {
        val inv = e.invitacion(cuerpo(SolicitudConsultaInvitacion.serializer()).tokenInvitacion)
        val emp = e.cuentas.empleados.getValue(inv.empleadoId)
        json(ConsultaInvitacion.serializer(), ConsultaInvitacion(NombreBreve(e.empresas.getValue(emp.empresaId).nombre), NombreBreve(emp.dto.nombre), iso(inv.expiraMs)))
    }
    api(HttpMethod.Post, "/v1/empleados/activar", e) {
        val s = cuerpo(SolicitudActivacion.serializer())
        val inv = e.invitacion(s.tokenInvitacion)
        val emp = e.cuentas.empleados.getValue(inv.empleadoId)
        if (emp.dto.estado != "activo") throw Falla(409, "empleado_baja", "La persona está dada de baja.")
        if (emp.dto.soloKiosco) throw Falla(409, "empleado_solo_kiosco", "Esta persona checa solo en el kiosco.")
        val llave = llaveDe(s.llavePublica)
        // Un empleado, un teléfono: el anterior deja de estar autorizado.
        e.dispositivos.values.filter { it.empleadoId == emp.dto.id }.forEach { it.activo = false }
        val d = Dispositivo(nuevoId(), emp.empresaId, llave, emp.dto.id, null, e.ahora())
        e.dispositivos[d.id] = d
        inv.usada = true
        val (acceso, refresh) = e.emitir(Sujeto.DeDispositivo(d.id))
        val empresa = e.empresas.getValue(emp.empresaId)
        json(
            RespuestaActivacion.serializer(),
            RespuestaActivacion(acceso, refresh, d.id, EmpleadoBreve(emp.dto.id, emp.dto.nombre), EmpresaBreve(empresa.id, empresa.nombre), e.pendientesDe(emp)),
        )
    }
    api(HttpMethod.Get, "/v1/yo", e) {
        val (emp, _) = empleado()
        val empresa = e.empresas.getValue(emp.empresaId)
        val sucursales = e.sucursalesDe(emp.empresaId).filter { emp.dto.sucursalId == null || it.dto.id == emp.dto.sucursalId }
            .map { with(it.dto) { SucursalYo(id, nombre, lat, lng, radioM, segundoFactor, zonaHoraria) } }
        val ultima = e.checadasDe(emp.dto.id).lastOrNull()?.let { UltimaChecada(it.tipo.clave, iso(it.ocurridoMs)) }
        json(
            Yo.serializer(),
            Yo(EmpleadoYo(emp.dto.id, emp.dto.nombre, emp.dto.numero, emp.dto.sucursalId), EmpresaBreve(empresa.id, empresa.nombre), sucursales, ultima, e.pendientesDe(emp)),
        )
    }
    api(HttpMethod.Post, "/v1/yo/aceptaciones", e) {
        val (emp, d) = empleado()
        val s = cuerpo(SolicitudAceptacion.serializer())
        val doc = documentos.firstOrNull { it.id == s.documentoId } ?: noEncontrado("documento")
        if (!firmaValida(d.llave, bytesFirmaAceptacion(doc.id, emp.dto.id, doc.contenidoMd), s.firma)) {
            throw Falla(422, "firma_invalida", "La firma de la aceptación no es válida.")
        }
        emp.aceptados[doc.id] = s.firma
        vacia()
    }
    api(HttpMethod.Get, "/v1/yo/checadas", e) {
        val (emp, _) = empleado()
        val desde = msDe(q("desde")) ?: Long.MIN_VALUE
        val hasta = msDe(q("hasta")) ?: Long.MAX_VALUE
        val lista = e.jornada.checadas.filter { it.empleadoId == emp.dto.id && !it.anulada && it.ocurridoMs in desde..hasta }.sortedBy { it.seq }
        json(
            ListSerializer(ChecadaServidor.serializer()),
            lista.map { ChecadaServidor(it.id, it.seq, it.tipo.clave, it.origen, it.sucursalId, iso(it.ocurridoMs), it.banderas, it.hash) },
        )
    }
    api(HttpMethod.Post, "/v1/checadas", e) {
        val (emp, d) = empleado()
        val c = cuerpo(ChecadaCuerpo.serializer())
        val r = e.registrarChecada(c.payloadFirma(emp.dto.id), c.firma, d, emp, "app", null)
        json(ResultadoChecada.serializer(), r.comoChecada(), if (r.estado == "registrada") 201 else 200)
    }
    api(HttpMethod.Post, "/v1/checadas/lote", e) {
        val (emp, d) = empleado()
        val lote = cuerpo(LoteChecadas.serializer()).eventos
        validar(lote.size in 1..ClienteApi.MAX_LOTE, "eventos", "El lote lleva de 1 a 100 eventos.")
        val resultados = lote.map { c ->
            try {
                e.registrarChecada(c.payloadFirma(emp.dto.id), c.firma, d, emp, "app", null)
            } catch (f: Falla) {
                f.comoEvento(c.idCliente)
            }
        }
        json(RespuestaLote.serializer(), RespuestaLote(resultados))
    }
    api(HttpMethod.Post, "/v1/yo/push", e) {
        val (emp, _) = empleado()
        emp.push = cuerpo(SolicitudPush.serializer()).token
        vacia()
    }
    api(HttpMethod.Delete, "/v1/yo/push", e) {
        val (emp, _) = empleado()
        emp.push = null
        vacia()
    }
    api(HttpMethod.Get, "/v1/yo/rostro", e) {
        val (emp, _) = empleado()
        val doc = documentos.first { it.tipo == "consentimiento_biometrico" }
        json(
            RostroYo.serializer(),
            RostroYo(e.referenciaDe(emp.dto.id, base), ConsentimientoRostro(doc.id, doc.version, doc.id in emp.aceptados)),
        )
    }
    api(HttpMethod.Post, "/v1/yo/rostro/rechazos", e) {
        val (emp, _) = empleado()
        json(RespuestaRechazos.serializer(), e.guardarRechazos(cuerpo(LoteRechazos.serializer()).rechazos, emp.empresaId) { emp.dto.id })
    }
}

/** La referencia facial vigente de [empleadoId] con una URL firmada de 15 minutos. */
internal fun Estado.referenciaDe(empleadoId: String, base: String): ReferenciaDispositivo? =
    cuentas.rostros[empleadoId]?.let { r ->
        val vence = ahora() + 900_000
        ReferenciaDispositivo(r.id, r.version, r.sha256, iso(r.subidaMs), urlFirmada(base, r.clave, vence), iso(vence))
    }

/** Guarda los rechazos faciales (una vez por id_cliente). */
internal fun Estado.guardarRechazos(lista: List<RechazoRostro>, empresaId: String, empleado: (RechazoRostro) -> String?): RespuestaRechazos {
    validar(lista.size in 1..50, "rechazos", "Se envían de 1 a 50 rechazos.")
    return RespuestaRechazos(lista.map { r ->
        val nuevo = jornada.rechazos.none { it.first == r.idCliente }
        if (nuevo) jornada.rechazos += Triple(r.idCliente, empresaId, r.copy(empleadoId = empleado(r)))
        ResultadoRechazo(r.idCliente, if (nuevo) "registrado" else "duplicado")
    })
}
