/*
 * Stand-in for the app's backend server, which can't be had here: the accounts area. Owner
 * registration (the confirmation link goes to the log), sign-in with password or fingerprint key,
 * token refresh and logout for every kind of token, the business with its branches, schedules and
 * employees, employee invitations (the link goes to the log), face reference uploads and the
 * presigned-URL file store they use.
 */
package mx.com.cyvelio.servidor

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route
import java.net.URLEncoder
import java.security.PublicKey
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.put
import mx.com.cyvelio.nucleo.ConfigCompilada
import mx.com.cyvelio.nucleo.api.RespuestaSesion
import mx.com.cyvelio.nucleo.api.SolicitudRefresh
import mx.com.cyvelio.nucleo.cadena.JsonCanonico
import mx.com.cyvelio.nucleo.cadena.PROPOSITO_ACCESO_HUELLA
import mx.com.cyvelio.nucleo.cadena.PROPOSITO_REGISTRO_HUELLA
import mx.com.cyvelio.nucleo.patron.CuerpoEmpleado
import mx.com.cyvelio.nucleo.patron.CuerpoHorario
import mx.com.cyvelio.nucleo.patron.CuerpoSucursal
import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.patron.Empresa as EmpresaDto
import mx.com.cyvelio.nucleo.patron.FotoReferenciaResumen
import mx.com.cyvelio.nucleo.patron.Horario
import mx.com.cyvelio.nucleo.patron.Invitacion
import mx.com.cyvelio.nucleo.patron.MembresiaEmpresa
import mx.com.cyvelio.nucleo.patron.ReferenciaRostro
import mx.com.cyvelio.nucleo.patron.RespuestaAccesoHuella
import mx.com.cyvelio.nucleo.patron.RespuestaEsperaRegistro
import mx.com.cyvelio.nucleo.patron.RespuestaRegistroHuella
import mx.com.cyvelio.nucleo.patron.RespuestaRetoHuella
import mx.com.cyvelio.nucleo.patron.RespuestaSesionUsuario
import mx.com.cyvelio.nucleo.patron.RespuestaSolicitudRegistro
import mx.com.cyvelio.nucleo.patron.RespuestaUrlRostro
import mx.com.cyvelio.nucleo.patron.Rol
import mx.com.cyvelio.nucleo.patron.SolicitudBaja
import mx.com.cyvelio.nucleo.patron.SolicitudConfirmarRegistro
import mx.com.cyvelio.nucleo.patron.SolicitudConfirmarRostro
import mx.com.cyvelio.nucleo.patron.SolicitudEntrarHuella
import mx.com.cyvelio.nucleo.patron.SolicitudEsperaRegistro
import mx.com.cyvelio.nucleo.patron.SolicitudLogin
import mx.com.cyvelio.nucleo.patron.SolicitudRegistro
import mx.com.cyvelio.nucleo.patron.SolicitudRegistroHuella
import mx.com.cyvelio.nucleo.patron.SolicitudRetoHuella
import mx.com.cyvelio.nucleo.patron.SolicitudUrlRostro
import mx.com.cyvelio.nucleo.patron.Sucursal
import mx.com.cyvelio.nucleo.patron.Dispositivo as DispositivoDto
import kotlinx.serialization.json.buildJsonObject

internal class RegistroPendiente(val token: String, val espera: String, val solicitud: SolicitudRegistro, val password: String, val creadoMs: Long) {
    var usuarioId: String? = null
    var empresaId: String? = null
}

internal class SucursalS(val empresaId: String, var dto: Sucursal, var codigoKiosco: String)
internal class HorarioS(val empresaId: String, var dto: Horario)
internal class EmpleadoS(val empresaId: String, var dto: Empleado, val altaMs: Long, val pin: String) {
    /** Documento aceptado → su firma. */
    val aceptados = linkedMapOf<String, String>()
    var push: String? = null
}
internal class InvitacionS(val token: String, val empleadoId: String, val expiraMs: Long) { var usada = false }
internal class HuellaS(val id: String, val usuarioId: String, val llave: PublicKey, val creadoMs: Long) { var activa = true }
internal class SubidaS(val empleadoId: String, val clave: String, val sha256: String)
internal class RostroS(val id: String, val empleadoId: String, val version: Int, val sha256: String, val subidaMs: Long, val clave: String)

/** Lo que guarda el área de cuentas. */
internal class Cuentas {
    val registros = linkedMapOf<String, RegistroPendiente>()
    val sucursales = linkedMapOf<String, SucursalS>()
    val horarios = linkedMapOf<String, HorarioS>()
    val empleados = linkedMapOf<String, EmpleadoS>()
    val invitaciones = linkedMapOf<String, InvitacionS>()
    val huellas = linkedMapOf<String, HuellaS>()
    val retos = hashMapOf<String, Pair<String, Long>>()
    val subidas = hashMapOf<String, SubidaS>()
    /** Referencia vigente por empleado. */
    val rostros = hashMapOf<String, RostroS>()
}

internal const val MAX_FOTO = 1 shl 20
internal const val VIGENCIA_REGISTRO_MS = 24 * 3_600_000L
internal const val VIGENCIA_INVITACION_MS = 7 * 24 * 3_600_000L

internal fun enlace(ruta: String, token: String) = "https://${ConfigCompilada.HOST_ENLACES}/$ruta?t=$token"

internal fun Estado.empleadoDe(empresa: Empresa, id: String): EmpleadoS =
    cuentas.empleados[id.lowercase()]?.takeIf { it.empresaId == empresa.id } ?: noEncontrado("empleado")

internal fun Estado.sucursalesDe(empresaId: String) = cuentas.sucursales.values.filter { it.empresaId == empresaId }

internal fun Estado.zonaDe(emp: EmpleadoS): ZoneId =
    ZoneId.of(emp.dto.sucursalId?.let { cuentas.sucursales[it]?.dto?.zonaHoraria } ?: empresas.getValue(emp.empresaId).zona)

/** La sesión de usuario que ven el patrón y el kiosco; el refresh va solo al canal app. */
internal fun Peticion.sesionUsuario(u: Usuario, empresaId: String?): RespuestaSesionUsuario {
    val empresa = empresaId?.takeIf { it in u.membresias } ?: u.membresias.keys.first()
    val (acceso, refresh) = estado.emitir(Sujeto.DeUsuario(u.id, empresa))
    return RespuestaSesionUsuario(
        acceso = acceso, expiraEnS = Estado.VIGENCIA_ACCESO_S,
        refreshToken = refresh.takeIf { call.request.headers["X-Cliente"] == "app" },
        empresaId = empresa, rol = u.membresias[empresa],
        empresas = u.membresias.map { (id, rol) -> MembresiaEmpresa(id, rol, estado.empresas.getValue(id).nombre) },
    )
}

private fun validarZona(zona: String) = validar(runCatching { ZoneId.of(zona) }.isSuccess, "zona_horaria", "Zona horaria desconocida.")

private fun validarHorario(c: CuerpoHorario) {
    validar(c.nombre.isNotBlank(), "nombre", "Escribe el nombre del horario.")
    validar(c.toleranciaMin in 0..240, "tolerancia_min", "La tolerancia va de 0 a 240 minutos.")
    validar(c.dias.map { it.dia }.toSet().size == c.dias.size, "dias", "Un día aparece dos veces.")
    for (d in c.dias) {
        validar(d.dia in 1..7, "dias", "El día va de 1 (lunes) a 7 (domingo).")
        validar(hora(d.inicio) != null && hora(d.fin) != null, "dias", "Las horas van como HH:MM.")
        validar(d.comidaMin in 0..240, "dias", "La comida va de 0 a 240 minutos.")
    }
}

private fun validarSucursal(c: CuerpoSucursal) {
    validar(c.nombre.isNotBlank(), "nombre", "Escribe el nombre de la sucursal.")
    validar(c.lat in -90.0..90.0 && c.lng in -180.0..180.0, "lat", "Coordenadas fuera de rango.")
    validar(c.radioM in 20..5000, "radio_m", "El radio va de 20 a 5000 metros.")
    validarZona(c.zonaHoraria)
}

/** "HH:MM" → minutos del día. */
internal fun hora(t: String): Int? = Regex("""^(\d{1,2}):(\d{2})$""").matchEntire(t.trim())
    ?.destructured?.let { (h, m) -> (h.toInt() * 60 + m.toInt()).takeIf { h.toInt() < 24 && m.toInt() < 60 } }

internal fun Route.rutasCuenta(e: Estado) {
    // ---- Registro del dueño ----
    api(HttpMethod.Post, "/v1/auth/registro/solicitar", e) {
        val s = cuerpo(SolicitudRegistro.serializer())
        val email = s.email.trim().lowercase()
        validar(s.nombre.isNotBlank(), "nombre", "Escribe tu nombre.")
        validar(s.nombreNegocio.isNotBlank(), "nombre_negocio", "Escribe el nombre del negocio.")
        validar(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email), "email", "El correo no es válido.")
        validar(s.password.length >= 8, "password", "La contraseña debe tener al menos 8 caracteres.")
        s.zonaHoraria?.let(::validarZona)
        if (e.usuarioPorEmail(email) != null) throw Falla(409, "email_registrado", "Ese correo ya tiene cuenta.")
        val r = RegistroPendiente("reg_" + aleatorio(), "esp_" + aleatorio(), s.copy(email = email, password = ""), hashPassword(s.password), e.ahora())
        e.cuentas.registros[r.token] = r
        e.log("Correo para $email: confirma tu registro en ${enlace("confirmar-registro", r.token)}")
        json(RespuestaSolicitudRegistro.serializer(), RespuestaSolicitudRegistro("revisa_tu_correo", VIGENCIA_REGISTRO_MS / 1000, r.espera))
    }
    api(HttpMethod.Post, "/v1/auth/registro/confirmar", e) {
        val token = cuerpo(SolicitudConfirmarRegistro.serializer()).token
        val r = e.cuentas.registros[token]?.takeIf { e.ahora() - it.creadoMs <= VIGENCIA_REGISTRO_MS }
            ?: throw Falla(404, "token_invalido", "El enlace venció o no es válido.")
        val u = r.usuarioId?.let { e.usuarios[it] } ?: run {
            if (e.usuarioPorEmail(r.solicitud.email) != null) throw Falla(409, "email_registrado", "Ese correo ya tiene cuenta.")
            val u = Usuario(nuevoId(), r.solicitud.email, r.solicitud.nombre.trim(), r.password)
            val empresa = Empresa(nuevoId(), r.solicitud.nombreNegocio.trim(), r.solicitud.zonaHoraria ?: "America/Mexico_City", u.id)
            e.usuarios[u.id] = u
            e.empresas[empresa.id] = empresa
            u.membresias[empresa.id] = Rol.DUENO
            r.usuarioId = u.id
            r.empresaId = empresa.id
            u
        }
        json(RespuestaSesionUsuario.serializer(), sesionUsuario(u, r.empresaId))
    }
    api(HttpMethod.Post, "/v1/auth/registro/espera", e) {
        val espera = cuerpo(SolicitudEsperaRegistro.serializer()).espera
        val r = e.cuentas.registros.values.firstOrNull { it.espera == espera && e.ahora() - it.creadoMs <= VIGENCIA_REGISTRO_MS }
            ?: throw Falla(404, "espera_desconocida", "No hay un registro esperando con ese dato.")
        val u = r.usuarioId?.let { e.usuarios[it] }
            ?: return@api json(RespuestaEsperaRegistro.serializer(), RespuestaEsperaRegistro("pendiente", email = r.solicitud.email))
        val s = sesionUsuario(u, r.empresaId)
        json(RespuestaEsperaRegistro.serializer(), RespuestaEsperaRegistro("confirmado", s.acceso, s.expiraEnS, s.refreshToken, s.empresaId, s.rol, s.empresas, u.email))
    }
    api(HttpMethod.Post, "/v1/auth/login", e) {
        val s = cuerpo(SolicitudLogin.serializer())
        val u = e.usuarioPorEmail(s.email)?.takeIf { passwordCorrecto(s.password, it.password) }
            ?: throw Falla(401, "credenciales_invalidas", "Correo o contraseña incorrectos.")
        json(RespuestaSesionUsuario.serializer(), sesionUsuario(u, s.empresaId))
    }
    api(HttpMethod.Post, "/v1/auth/google", e) {
        // This stub answers every Google sign-in with a 503 and never reads the request body,
        // unlike the app's server, which accepts Google accounts at this route.
        throw Falla(503, "google_no_disponible", "Este servidor no puede verificar cuentas de Google.")
    }
    api(HttpMethod.Post, "/v1/auth/refresh", e) {
        val viejo = cuerpo(SolicitudRefresh.serializer()).refreshToken
        val s = e.refrescos.remove(viejo) ?: throw Falla(401, "refresh_invalido", "La sesión venció.")
        when (s) {
            is Sujeto.DeUsuario -> {
                val u = e.usuarios.getValue(s.usuarioId)
                json(RespuestaSesionUsuario.serializer(), sesionUsuario(u, s.empresaId))
            }
            is Sujeto.DeDispositivo -> {
                val d = e.dispositivos[s.dispositivoId]?.takeIf { it.activo } ?: throw Falla(401, "refresh_invalido", "El dispositivo ya no está autorizado.")
                val (acceso, refresh) = e.emitir(Sujeto.DeDispositivo(d.id))
                json(RespuestaSesion.serializer(), RespuestaSesion(acceso, Estado.VIGENCIA_ACCESO_S, refresh))
            }
        }
    }
    api(HttpMethod.Post, "/v1/auth/logout", e) {
        e.refrescos.remove(cuerpo(SolicitudRefresh.serializer()).refreshToken)
        vacia()
    }

    // ---- Huella ----
    api(HttpMethod.Post, "/v1/auth/huella", e) {
        val (u, _) = usuario()
        val s = cuerpo(SolicitudRegistroHuella.serializer())
        val llave = llaveDe(s.llavePublica)
        val datos = JsonCanonico.bytes(buildJsonObject {
            put("llave_publica_sha256", sha256Hex(java.util.Base64.getDecoder().decode(s.llavePublica)))
            put("proposito", PROPOSITO_REGISTRO_HUELLA)
        })
        if (!firmaValida(llave, datos, s.firma)) throw Falla(422, "firma_invalida", "La firma de la huella no es válida.")
        s.reemplaza?.let { id -> e.cuentas.huellas[id]?.takeIf { it.usuarioId == u.id }?.activa = false }
        if (e.cuentas.huellas.values.count { it.usuarioId == u.id && it.activa } >= 10) throw Falla(409, "demasiadas_huellas", "Ya hay 10 teléfonos con huella.")
        val h = HuellaS(nuevoId(), u.id, llave, e.ahora())
        e.cuentas.huellas[h.id] = h
        json(RespuestaRegistroHuella.serializer(), RespuestaRegistroHuella(h.id, iso(h.creadoMs)))
    }
    api(HttpMethod.Delete, "/v1/auth/huella/{id}", e) {
        val (u, _) = usuario()
        val h = e.cuentas.huellas[ruta("id")]?.takeIf { it.usuarioId == u.id && it.activa } ?: noEncontrado("huella")
        h.activa = false
        vacia()
    }
    api(HttpMethod.Post, "/v1/auth/huella/reto", e) {
        val id = cuerpo(SolicitudRetoHuella.serializer()).credencialId
        e.cuentas.huellas[id]?.takeIf { it.activa } ?: throw Falla(403, "huella_revocada", "La huella ya no está activa.")
        val reto = aleatorio(32)
        val vence = e.ahora() + 120_000
        e.cuentas.retos[reto] = id to vence
        json(RespuestaRetoHuella.serializer(), RespuestaRetoHuella(reto, iso(vence), 120))
    }
    api(HttpMethod.Post, "/v1/auth/huella/entrar", e) {
        val s = cuerpo(SolicitudEntrarHuella.serializer())
        val h = e.cuentas.huellas[s.credencialId]?.takeIf { it.activa } ?: throw Falla(403, "huella_revocada", "La huella ya no está activa.")
        val (cred, vence) = e.cuentas.retos.remove(s.reto) ?: throw Falla(401, "reto_invalido", "El reto venció.")
        if (cred != h.id || vence < e.ahora()) throw Falla(401, "reto_invalido", "El reto venció.")
        val datos = JsonCanonico.bytes(buildJsonObject {
            put("credencial_id", h.id)
            put("proposito", PROPOSITO_ACCESO_HUELLA)
            put("reto", s.reto)
        })
        if (!firmaValida(h.llave, datos, s.firma)) throw Falla(401, "huella_invalida", "La firma de la huella no es válida.")
        val u = e.usuarios.getValue(h.usuarioId)
        val r = sesionUsuario(u, s.empresaId)
        json(RespuestaAccesoHuella.serializer(), RespuestaAccesoHuella(r.acceso, r.expiraEnS, r.refreshToken, r.empresaId, r.rol, r.empresas, u.email, u.nombre))
    }

    // ---- Empresa, sucursales, horarios ----
    api(HttpMethod.Get, "/v1/empresa", e) {
        val (_, emp) = usuario()
        json(EmpresaDto.serializer(), EmpresaDto(emp.id, emp.nombre, emp.zona, emp.estadoCobro))
    }
    api(HttpMethod.Get, "/v1/sucursales", e) {
        val (_, emp) = usuario()
        json(ListSerializer(Sucursal.serializer()), e.sucursalesDe(emp.id).map { it.dto })
    }
    api(HttpMethod.Post, "/v1/sucursales", e) {
        val (_, emp) = usuario()
        val c = cuerpo(CuerpoSucursal.serializer()).also(::validarSucursal)
        val s = SucursalS(emp.id, Sucursal(nuevoId(), c.nombre.trim(), null, c.lat, c.lng, c.radioM, zonaHoraria = c.zonaHoraria), digitos(6))
        e.cuentas.sucursales[s.dto.id] = s
        e.log("Panel web de ${emp.nombre}: código para emparejar un kiosco en «${s.dto.nombre}»: ${s.codigoKiosco}")
        json(Sucursal.serializer(), s.dto, 201)
    }
    api(HttpMethod.Patch, "/v1/sucursales/{id}", e) {
        val (_, emp) = usuario()
        val s = e.cuentas.sucursales[ruta("id").lowercase()]?.takeIf { it.empresaId == emp.id } ?: noEncontrado("sucursal")
        val c = cuerpo(CuerpoSucursal.serializer()).also(::validarSucursal)
        s.dto = s.dto.copy(nombre = c.nombre.trim(), lat = c.lat, lng = c.lng, radioM = c.radioM, zonaHoraria = c.zonaHoraria)
        json(Sucursal.serializer(), s.dto)
    }
    api(HttpMethod.Get, "/v1/horarios", e) {
        val (_, emp) = usuario()
        json(ListSerializer(Horario.serializer()), e.cuentas.horarios.values.filter { it.empresaId == emp.id }.map { it.dto })
    }
    api(HttpMethod.Post, "/v1/horarios", e) {
        val (_, emp) = usuario()
        val c = cuerpo(CuerpoHorario.serializer()).also(::validarHorario)
        val h = HorarioS(emp.id, Horario(nuevoId(), c.nombre.trim(), c.toleranciaMin, c.comidaSinGoce, c.dias.sortedBy { it.dia }))
        e.cuentas.horarios[h.dto.id] = h
        json(Horario.serializer(), h.dto, 201)
    }
    api(HttpMethod.Patch, "/v1/horarios/{id}", e) {
        val (_, emp) = usuario()
        val h = e.cuentas.horarios[ruta("id").lowercase()]?.takeIf { it.empresaId == emp.id } ?: noEncontrado("horario")
        val c = cuerpo(CuerpoHorario.serializer()).also(::validarHorario)
        h.dto = Horario(h.dto.id, c.nombre.trim(), c.toleranciaMin, c.comidaSinGoce, c.dias.sortedBy { it.dia })
        json(Horario.serializer(), h.dto)
    }

    // ---- Empleados ----
    api(HttpMethod.Get, "/v1/empleados", e) {
        val (_, emp) = usuario()
        val estado = q("estado")
        val lista = e.cuentas.empleados.values.filter { it.empresaId == emp.id && (estado == null || it.dto.estado == estado) }
        json(ListSerializer(Empleado.serializer()), lista.map { e.conFoto(it) })
    }
    api(HttpMethod.Post, "/v1/empleados", e) {
        val (_, emp) = usuario()
        val c = cuerpo(CuerpoEmpleado.serializer())
        validar(c.nombre.isNotBlank(), "nombre", "Escribe el nombre.")
        c.sucursalId?.let { id -> validar(e.cuentas.sucursales[id]?.empresaId == emp.id, "sucursal_id", "La sucursal no existe.") }
        c.horarioId?.let { id -> validar(e.cuentas.horarios[id]?.empresaId == emp.id, "horario_id", "El horario no existe.") }
        val numero = (e.cuentas.empleados.values.count { it.empresaId == emp.id } + 1).toString()
        val hoy = Instant.ofEpochMilli(e.ahora()).atZone(ZoneId.of(emp.zona)).toLocalDate().toString()
        val dto = Empleado(
            id = nuevoId(), numero = numero, nombre = c.nombre.trim(), telefono = c.telefono?.trim()?.ifEmpty { null },
            sucursalId = c.sucursalId, horarioId = c.horarioId, fechaAlta = hoy, estado = "activo",
            tienePinKiosco = true, soloKiosco = c.soloKiosco,
        )
        val s = EmpleadoS(emp.id, dto, e.ahora(), digitos(4))
        e.cuentas.empleados[dto.id] = s
        e.log("Panel web de ${emp.nombre}: PIN de kiosco de ${dto.nombre} (núm. $numero): ${s.pin}")
        json(Empleado.serializer(), dto, 201)
    }
    api(HttpMethod.Post, "/v1/empleados/{id}/invitar", e) {
        val (_, emp) = usuario()
        val s = e.empleadoDe(emp, ruta("id"))
        if (s.dto.estado != "activo") throw Falla(409, "empleado_baja", "La persona está dada de baja.")
        if (s.dto.soloKiosco) throw Falla(409, "empleado_solo_kiosco", "Esta persona checa solo en el kiosco.")
        e.cuentas.invitaciones.values.filter { it.empleadoId == s.dto.id }.forEach { it.usada = true }
        val inv = InvitacionS("inv_" + aleatorio(), s.dto.id, e.ahora() + VIGENCIA_INVITACION_MS)
        e.cuentas.invitaciones[inv.token] = inv
        val liga = enlace("activar", inv.token)
        val texto = URLEncoder.encode("Hola ${s.dto.nombre}, activa la app de asistencia de ${emp.nombre}: $liga", "UTF-8")
        val tel = s.dto.telefono?.filter(Char::isDigit)?.let { if (it.length == 10) "52$it" else it }.orEmpty()
        e.log("Invitación para ${s.dto.nombre}${s.dto.telefono?.let { " ($it)" } ?: ""}: $liga")
        json(Invitacion.serializer(), Invitacion(liga, "https://wa.me/$tel?text=$texto", iso(inv.expiraMs)))
    }
    api(HttpMethod.Post, "/v1/empleados/{id}/baja", e) {
        val (_, emp) = usuario()
        val s = e.empleadoDe(emp, ruta("id"))
        val fecha = cuerpo(SolicitudBaja.serializer()).fechaBaja
            ?: Instant.ofEpochMilli(e.ahora()).atZone(ZoneId.of(emp.zona)).toLocalDate().toString()
        validar(runCatching { java.time.LocalDate.parse(fecha) }.isSuccess, "fecha_baja", "La fecha va como AAAA-MM-DD.")
        s.dto = s.dto.copy(estado = "baja", fechaBaja = fecha)
        e.dispositivos.values.filter { it.empleadoId == s.dto.id }.forEach { it.activo = false }
        vacia()
    }
    api(HttpMethod.Get, "/v1/dispositivos", e) {
        val (_, emp) = usuario()
        val activo = q("estado") != "revocado"
        val lista = e.dispositivos.values.filter { it.empresaId == emp.id && it.empleadoId != null && it.activo == activo }
        json(ListSerializer(DispositivoDto.serializer()), lista.map { DispositivoDto(it.empleadoId, iso(it.creadoMs)) })
    }

    // ---- Foto de referencia ----
    api(HttpMethod.Post, "/v1/empleados/{id}/rostro/url-subida", e) {
        val (_, emp) = usuario()
        val s = e.empleadoDe(emp, ruta("id"))
        val c = cuerpo(SolicitudUrlRostro.serializer())
        if (s.dto.estado != "activo") throw Falla(409, "empleado_baja", "La persona está dada de baja.")
        if (c.bytes > MAX_FOTO) throw Falla(413, "foto_demasiado_grande", "La foto pesa más de 1 MiB.")
        validar(Regex("^[0-9a-f]{64}$").matches(c.sha256.lowercase()), "sha256", "El sha256 va en hexadecimal.")
        val id = nuevoId()
        val vence = e.ahora() + 900_000
        val clave = "rostros/${s.dto.id}/$id.jpg"
        e.cuentas.subidas[id] = SubidaS(s.dto.id, clave, c.sha256.lowercase())
        json(RespuestaUrlRostro.serializer(), RespuestaUrlRostro(id, e.urlFirmada(base, clave, vence), "PUT", mapOf("Content-Type" to "image/jpeg"), iso(vence)))
    }
    api(HttpMethod.Post, "/v1/empleados/{id}/rostro", e) {
        val (_, emp) = usuario()
        val s = e.empleadoDe(emp, ruta("id"))
        val c = cuerpo(SolicitudConfirmarRostro.serializer())
        val subida = e.cuentas.subidas[c.subidaId]?.takeIf { it.empleadoId == s.dto.id } ?: noEncontrado("subida")
        val clave = subida.clave
        val bytes = e.archivos[clave] ?: throw Falla(422, "foto_invalida", "la foto no llegó")
        if (sha256Hex(bytes) != c.sha256.lowercase() || subida.sha256 != c.sha256.lowercase()) throw Falla(422, "foto_invalida", "la foto no coincide con su huella")
        if (bytes.size < 3 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) throw Falla(422, "foto_invalida", "no es un JPEG")
        val previa = e.cuentas.rostros[s.dto.id]
        if (previa?.sha256 == c.sha256.lowercase()) throw Falla(409, "foto_sin_cambios", "Es la misma foto.")
        val r = RostroS(nuevoId(), s.dto.id, (previa?.version ?: 0) + 1, c.sha256.lowercase(), e.ahora(), clave)
        e.cuentas.rostros[s.dto.id] = r
        e.cuentas.subidas.remove(c.subidaId)
        json(ReferenciaRostro.serializer(), ReferenciaRostro(r.id, r.version, r.sha256, iso(r.subidaMs)))
    }

    // ---- Almacén de archivos por URL prefirmada ----
    api(HttpMethod.Put, "/archivos/{clave...}", e) {
        val clave = call.parameters.getAll("clave").orEmpty().joinToString("/")
        if (!e.firmaArchivoValida(clave, q("expira"), q("firma"))) throw Falla(403, "firma_url_invalida", "La URL venció o no es válida.")
        if (bytes.size > 5 * MAX_FOTO) throw Falla(413, "archivo_demasiado_grande", "El archivo pesa demasiado.")
        e.archivos[clave] = bytes
        Respuesta(200, "")
    }
    api(HttpMethod.Get, "/archivos/{clave...}", e) {
        val clave = call.parameters.getAll("clave").orEmpty().joinToString("/")
        if (!e.firmaArchivoValida(clave, q("expira"), q("firma"))) throw Falla(403, "firma_url_invalida", "La URL venció o no es válida.")
        val b = e.archivos[clave] ?: noEncontrado("archivo")
        Respuesta(200, null, b, ContentType.Image.JPEG)
    }
}

/** El empleado tal como lo ve el patrón, con el resumen de su foto. */
internal fun Estado.conFoto(s: EmpleadoS): Empleado {
    val r = cuentas.rostros[s.dto.id]
    val consentimiento = s.aceptados.keys.any { id -> documentos.any { it.id == id && it.tipo == "consentimiento_biometrico" } }
    return s.dto.copy(
        fotoReferencia = r?.let { FotoReferenciaResumen(it.version, iso(it.subidaMs)) },
        consentimientoBiometrico = consentimiento,
    )
}
