/*
 * Stand-in for the app's backend server, which can't be had here: the kiosk tablet. Pairing with
 * a branch's 6-digit code (shown in the log as the web panel would show it) or with the owner's
 * credentials, revocation, the kiosk's own info, the employee's last check-in and what comes next,
 * signed check-ins (one or in batches) identified by PIN (with lock-out) or by face, the branch's
 * face set and face rejections.
 */
package mx.com.cyvelio.servidor

import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route
import java.util.Base64
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import mx.com.cyvelio.nucleo.api.ConsentimientoKiosco
import mx.com.cyvelio.nucleo.api.EmpresaBreve
import mx.com.cyvelio.nucleo.api.LoteRechazos
import mx.com.cyvelio.nucleo.api.ParametrosIdentificacion
import mx.com.cyvelio.nucleo.api.ReferenciaDispositivo
import mx.com.cyvelio.nucleo.api.RespuestaRechazos
import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.api.RostroEmpleadoKiosco
import mx.com.cyvelio.nucleo.api.RostrosKiosco
import mx.com.cyvelio.nucleo.kiosco.ChecadaKioscoCuerpo
import mx.com.cyvelio.nucleo.kiosco.ClienteKiosco
import mx.com.cyvelio.nucleo.kiosco.FormatoQr
import mx.com.cyvelio.nucleo.kiosco.InfoKiosco
import mx.com.cyvelio.nucleo.kiosco.KioscoRef
import mx.com.cyvelio.nucleo.kiosco.LoteKiosco
import mx.com.cyvelio.nucleo.kiosco.RespuestaEmparejar
import mx.com.cyvelio.nucleo.kiosco.RespuestaLoteKiosco
import mx.com.cyvelio.nucleo.kiosco.RespuestaUltimaKiosco
import mx.com.cyvelio.nucleo.kiosco.ResultadoEventoKiosco
import mx.com.cyvelio.nucleo.kiosco.SolicitudEmparejar
import mx.com.cyvelio.nucleo.kiosco.SolicitudEmparejarConCuenta
import mx.com.cyvelio.nucleo.kiosco.SucursalKiosco
import mx.com.cyvelio.nucleo.kiosco.UltimaChecadaKiosco

internal class KioscoS(val id: String, val empresaId: String, val sucursalId: String, val nombre: String?, val dispositivoId: String, val secretoQr: ByteArray)

internal class Kioscos {
    val lista = linkedMapOf<String, KioscoS>()
    /** Empleado → (PIN fallidos seguidos, bloqueado hasta). */
    val pines = hashMapOf<String, Pair<Int, Long>>()
}

private const val INTENTOS_PIN = 5
private const val BLOQUEO_PIN_MS = 15 * 60_000L

private fun Estado.sucursalKiosco(k: KioscoS) = cuentas.sucursales.getValue(k.sucursalId).dto.let {
    SucursalKiosco(it.id, it.nombre, it.zonaHoraria, it.lat, it.lng, it.radioM)
}

private fun Estado.empresaBreve(id: String) = empresas.getValue(id).let { EmpresaBreve(it.id, it.nombre) }

/** Da de alta un kiosco en [s] con la llave del dispositivo y abre su sesión. */
private fun Estado.emparejar(s: SucursalS, llaveB64: String, nombre: String?): RespuestaEmparejar {
    val llave = llaveDe(llaveB64)
    val d = Dispositivo(nuevoId(), s.empresaId, llave, null, nuevoId(), ahora())
    val k = KioscoS(d.kioscoId!!, s.empresaId, s.dto.id, nombre?.trim()?.ifEmpty { null } ?: "Kiosco ${s.dto.nombre}", d.id, ByteArray(32).also { java.security.SecureRandom().nextBytes(it) })
    dispositivos[d.id] = d
    kioscos.lista[k.id] = k
    val (acceso, refresh) = emitir(Sujeto.DeDispositivo(d.id))
    return RespuestaEmparejar(
        acceso, Estado.VIGENCIA_ACCESO_S, refresh, d.id, KioscoRef(k.id, k.nombre), Base64.getEncoder().encodeToString(k.secretoQr),
        FormatoQr(), sucursalKiosco(k), empresaBreve(k.empresaId),
    )
}

/** El kiosco del bearer. */
private fun Peticion.kiosco(): Pair<KioscoS, Dispositivo> {
    val d = dispositivo()
    val k = d.kioscoId?.let { estado.kioscos.lista[it] } ?: throw Falla(403, "sin_permiso", "Esta ruta es de un kiosco.")
    return k to d
}

private fun Estado.empleadoKiosco(k: KioscoS, id: String): EmpleadoS =
    cuentas.empleados[id.lowercase()]?.takeIf { it.empresaId == k.empresaId }
        ?: throw Falla(404, "empleado_no_encontrado", "La persona no está en este negocio.")

/** Una checada del kiosco: identifica por PIN (con bloqueo) o por rostro, y la registra. */
private fun Estado.checadaKiosco(k: KioscoS, d: Dispositivo, c: ChecadaKioscoCuerpo): ResultadoEventoKiosco {
    val emp = empleadoKiosco(k, c.empleadoId)
    jornada.checadas.firstOrNull { it.empleadoId == emp.dto.id && it.idCliente == c.idCliente }
        ?.let { return it.resultado("duplicada").comoKiosco() }
    if (c.porRostro) {
        val ref = cuentas.rostros[emp.dto.id] ?: throw Falla(422, "sin_foto_referencia", "La persona no tiene foto de referencia.")
        val similitud = c.rostro?.similitud ?: 0f
        if (similitud < ParametrosIdentificacion.UMBRAL_KIOSCO) throw Falla(422, "rostro_no_coincide", "El rostro no coincide con la referencia ${ref.version}.")
    } else {
        val (fallos, hasta) = kioscos.pines[emp.dto.id] ?: (0 to 0L)
        if (hasta > ahora()) throw pinBloqueado(hasta)
        if (c.pin != emp.pin) {
            val n = fallos + 1
            if (n >= INTENTOS_PIN) {
                kioscos.pines[emp.dto.id] = 0 to ahora() + BLOQUEO_PIN_MS
                throw pinBloqueado(ahora() + BLOQUEO_PIN_MS)
            }
            kioscos.pines[emp.dto.id] = n to 0L
            throw Falla(422, "pin_incorrecto", "El PIN no es correcto.", mapOf("intentos_restantes" to JsonPrimitive(INTENTOS_PIN - n)))
        }
        kioscos.pines.remove(emp.dto.id)
    }
    return registrarChecada(c.payloadFirma(), c.firma, d, emp, "kiosco", k.sucursalId).comoKiosco()
}

private fun Estado.pinBloqueado(hasta: Long) = Falla(
    423, "pin_bloqueado", "Demasiados PIN incorrectos; espera unos minutos.",
    mapOf("bloqueado_hasta" to JsonPrimitive(iso(hasta)), "reintentar_en_s" to JsonPrimitive((hasta - ahora()) / 1000)),
)

private fun mx.com.cyvelio.nucleo.api.ResultadoEvento.comoKiosco() =
    ResultadoEventoKiosco(idCliente, estado, id, tipo, ocurridoEn, seq, hash, hashCorto, banderas, status, codigo, detalle)

private fun Falla.comoEventoKiosco(idCliente: String) = ResultadoEventoKiosco(
    idCliente, "rechazada", status = status, codigo = codigo, detalle = message,
    bloqueadoHasta = extras["bloqueado_hasta"]?.jsonPrimitive?.content,
    reintentarEnS = extras["reintentar_en_s"]?.jsonPrimitive?.longOrNull,
    intentosRestantes = extras["intentos_restantes"]?.jsonPrimitive?.content?.toIntOrNull(),
)

internal fun Route.rutasKiosco(e: Estado) {
    api(HttpMethod.Post, "/v1/kioscos/emparejar", e) {
        val s = cuerpo(SolicitudEmparejar.serializer())
        val sucursal = e.cuentas.sucursales.values.firstOrNull { s.codigo.length == 6 && it.codigoKiosco == s.codigo }
            ?: throw Falla(422, "codigo_invalido", "El código no es válido.")
        val r = e.emparejar(sucursal, s.llavePublica, null)
        // El código es de un solo uso: el panel muestra otro.
        sucursal.codigoKiosco = digitos(6)
        e.log("Panel web de ${e.empresas.getValue(sucursal.empresaId).nombre}: nuevo código para emparejar un kiosco en «${sucursal.dto.nombre}»: ${sucursal.codigoKiosco}")
        json(RespuestaEmparejar.serializer(), r, 201)
    }
    api(HttpMethod.Post, "/v1/kioscos/emparejar-con-cuenta", e) {
        val (_, empresa) = usuario()
        val s = cuerpo(SolicitudEmparejarConCuenta.serializer())
        val sucursal = e.cuentas.sucursales[s.sucursalId.lowercase()]?.takeIf { it.empresaId == empresa.id } ?: noEncontrado("sucursal")
        json(RespuestaEmparejar.serializer(), e.emparejar(sucursal, s.llavePublica, s.nombre), 201)
    }
    api(HttpMethod.Post, "/v1/kioscos/{id}/revocar", e) {
        val (_, empresa) = usuario()
        val k = e.kioscos.lista[ruta("id").lowercase()]?.takeIf { it.empresaId == empresa.id } ?: noEncontrado("kiosco")
        e.dispositivos[k.dispositivoId]?.activo = false
        vacia()
    }
    api(HttpMethod.Get, "/v1/kiosco", e) {
        val (k, d) = kiosco()
        json(InfoKiosco.serializer(), InfoKiosco(KioscoRef(k.id, k.nombre), d.id, e.sucursalKiosco(k), e.empresaBreve(k.empresaId)))
    }
    api(HttpMethod.Get, "/v1/kiosco/empleados/{id}/ultima", e) {
        val (k, _) = kiosco()
        val emp = e.empleadoKiosco(k, ruta("id"))
        if (emp.dto.estado != "activo") throw Falla(409, "empleado_baja", "La persona está dada de baja.")
        val ultima = e.checadasDe(emp.dto.id).lastOrNull()
        json(
            RespuestaUltimaKiosco.serializer(),
            RespuestaUltimaKiosco(ultima?.let { UltimaChecadaKiosco(it.tipo, iso(it.ocurridoMs)) }, permitidos(ultima, e.ahora())),
        )
    }
    api(HttpMethod.Post, "/v1/kiosco/checadas", e) {
        val (k, d) = kiosco()
        val r = e.checadaKiosco(k, d, cuerpo(ChecadaKioscoCuerpo.serializer()))
        json(ResultadoChecada.serializer(), r.comoResultado()!!, if (r.estado == "registrada") 201 else 200)
    }
    api(HttpMethod.Post, "/v1/kiosco/checadas/lote", e) {
        val (k, d) = kiosco()
        val lote = cuerpo(LoteKiosco.serializer()).eventos
        validar(lote.size in 1..ClienteKiosco.MAX_LOTE, "eventos", "El lote lleva de 1 a 100 eventos.")
        val resultados = lote.map { c ->
            try {
                e.checadaKiosco(k, d, c)
            } catch (f: Falla) {
                f.comoEventoKiosco(c.idCliente)
            }
        }
        json(RespuestaLoteKiosco.serializer(), RespuestaLoteKiosco(resultados))
    }
    api(HttpMethod.Get, "/v1/kiosco/rostros", e) {
        val (k, _) = kiosco()
        val doc = documentos.first { it.tipo == "consentimiento_biometrico" }
        val empleados = e.cuentas.empleados.values.filter { it.empresaId == k.empresaId && it.dto.estado == "activo" && it.dto.sucursalId in setOf(null, k.sucursalId) }
        json(
            RostrosKiosco.serializer(),
            RostrosKiosco(
                consentimiento = ConsentimientoKiosco(doc.id, doc.version, doc.contenidoMd, sha256Hex(doc.contenidoMd.encodeToByteArray())),
                empleados = empleados.map {
                    RostroEmpleadoKiosco(it.dto.id, it.dto.nombre.split(' ').first(), it.dto.numero, e.referenciaDe(it.dto.id, base), doc.id in it.aceptados)
                },
            ),
        )
    }
    api(HttpMethod.Post, "/v1/kiosco/rostro/rechazos", e) {
        val (k, _) = kiosco()
        json(RespuestaRechazos.serializer(), e.guardarRechazos(cuerpo(LoteRechazos.serializer()).rechazos, k.empresaId) { it.empleadoId })
    }
    api(HttpMethod.Get, "/v1/kiosco/empleados/{id}/foto-referencia", e) {
        val (k, _) = kiosco()
        val emp = e.empleadoKiosco(k, ruta("id"))
        json(ReferenciaDispositivo.serializer(), e.referenciaDe(emp.dto.id, base) ?: noEncontrado("foto de referencia"))
    }
}
