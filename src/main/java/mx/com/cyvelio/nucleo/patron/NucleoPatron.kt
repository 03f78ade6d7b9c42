/*
 * Coordinates the employer-side account flow on top of a session manager, an API client and a
 * fingerprint-access helper that share one session. Registration requests, per-session invitations
 * and the employee remembered for each session are stored as JSON in the secure store under fixed
 * keys. Every read and write of those keys goes through the candado mutex on the io dispatcher.
 * Every sign-in path ends in reemplazarSesion, which saves the new session, closes the previous
 * refresh token and drops invitations that belong to another account or company. Cached entries
 * are tied to the active session's clave, so switching sessions hides older entries without
 * deleting them.
 */
package mx.com.cyvelio.nucleo.patron

import io.ktor.client.engine.HttpClientEngine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.almacen.AlmacenSeguro
import mx.com.cyvelio.nucleo.api.TiemposRed
import mx.com.cyvelio.nucleo.api.VersionApp
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.cripto.sha256Hex
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.reloj.RelojOficial
import mx.com.cyvelio.nucleo.rostro.MotorRostros
import mx.com.cyvelio.nucleo.rostro.RecorteReferencia
import mx.com.cyvelio.nucleo.rostro.SinMotorRostros

/**
 * El rol patrón completo: sesión, registro, huella, rostro de referencia y las invitaciones
 * guardadas en el almacén.
 */
class NucleoPatron internal constructor(
    urlApi: String,
    motor: HttpClientEngine,
    reloj: RelojOficial,
    internal val almacen: AlmacenSeguro,
    private val io: CoroutineDispatcher,
    private val ahoraMs: () -> Long,
    tiempos: TiemposRed = TiemposRed(),
    private val rostros: MotorRostros = SinMotorRostros,
    proveedorHuella: ProveedorHuella = SinHuella,
    esKiosco: () -> Boolean = { false },
    versionApp: VersionApp = VersionApp(null),
) {
    // The order of construction matters: api reads tokens through sesion, and huella calls api, so
    // each one must exist before the next is built.
    val sesion = GestorSesionPatron(almacen, ahoraMs)
    val api = ClientePatron(urlApi, motor, reloj, sesion, tiempos, versionApp)
    /** Acceso con la huella del dispositivo. */
    val huella = AccesoHuella(api, almacen, proveedorHuella, io, esKiosco)
    // Serializa las lecturas y escrituras del almacén.
    private val candado = Mutex()
    /** Si hay motor de rostros para validar la foto de referencia. */
    val validaFotoReferencia: Boolean get() = rostros.disponible

    /**
     * Recorta la foto a la cara y la sube; devuelve los metadatos de la referencia.
     *
     * @throws FotoReferenciaInvalida si el motor rechaza la foto.
     */
    suspend fun subirFotoReferencia(empleadoId: String, jpeg: ByteArray): ReferenciaRostro {
        // A rejected photo stops the upload before any network call. A Listo result replaces the
        // original bytes, so the hash and size below describe the cropped image, not the photo
        // that was passed in.
        val recorte = when (val r = rostros.recortarReferencia(jpeg)) {
            is RecorteReferencia.Listo -> r.jpeg
            is RecorteReferencia.Invalido -> throw FotoReferenciaInvalida(r.motivo)
            // Sin motor se sube la foto tal cual.
            RecorteReferencia.NoDisponible -> jpeg
        }

        // The same hash goes to the upload-URL request and to the confirmation, so the server can
        // match both calls to the bytes sent by subirRostro in between. A call that throws leaves
        // the later steps undone.
        val hash = sha256Hex(recorte)
        val subida = api.urlSubidaRostro(empleadoId, SolicitudUrlRostro(recorte.size, hash))
        api.subirRostro(subida, recorte)
        return api.confirmarRostro(empleadoId, SolicitudConfirmarRostro(subida.subidaId, hash))
    }

    val estado: StateFlow<EstadoSesionPatron> get() = sesion.estado
    // This returns null for any state other than Activa, so callers cannot tell a missing session
    // from one in another state.
    fun activa(): EstadoSesionPatron.Activa? = sesion.estado.value as? EstadoSesionPatron.Activa

    /** Pide el registro de la cuenta y lo recuerda hasta confirmarlo. */
    suspend fun solicitarRegistro(solicitud: SolicitudRegistro): RespuestaSolicitudRegistro {
        val r = api.solicitarRegistro(solicitud)
        // Se guarda el pedido para confirmarlo o consultar su espera después.
        modificar(CLAVE_REGISTRO, RegistroSolicitado.serializer()) {
            // The time is captured when the request is saved, and registroSolicitado later
            // measures the 24-hour validity from pedidoMs.
            RegistroSolicitado(solicitud.email, solicitud.nombre, ahoraMs(), r.espera)
        }
        return r
    }

    /**
     * Consulta la espera del registro pedido, sin cancelarse a medias. Si ya entró, guarda la
     * sesión y olvida el pedido; si el servidor ya no conoce la espera (400/404), la descarta.
     */
    suspend fun consultarEsperaRegistro(): ResultadoEsperaRegistro {
        // The request counts as missing when it is absent, unreadable or older than
        // VIGENCIA_REGISTRO_MS, because registroSolicitado filters it first.
        val pedido = registroSolicitado() ?: return ResultadoEsperaRegistro.SinEspera
        val espera = pedido.espera ?: return ResultadoEsperaRegistro.SinEspera
        // The block runs as NonCancellable, so a response that has already arrived is always
        // followed by saving the session and clearing the request, even if the caller is
        // cancelled.
        return withContext(NonCancellable) {
            val respuesta = try {
                api.esperarRegistro(espera)
            } catch (e: ErrorNucleo.Api) {
                // Only 400 and 404 drop the wait. The espera is cleared only if the stored one
                // still matches, so a newer request saved in the meantime survives.
                if (e.status != 400 && e.status != 404) throw e
                modificar(CLAVE_REGISTRO, RegistroSolicitado.serializer()) { actual ->
                    actual?.takeIf { it.espera == espera }?.copy(espera = null) ?: actual
                }
                return@withContext ResultadoEsperaRegistro.SinEspera
            }
            // A response with no session means the registration is still waiting; the stored
            // request is kept for the next poll.
            val usuario = respuesta.sesion() ?: return@withContext ResultadoEsperaRegistro.Pendiente
            // The server's email wins over the stored one; the name always comes from the request.
            reemplazarSesion(usuario, respuesta.email ?: pedido.email, pedido.nombre)
            modificar(CLAVE_REGISTRO, RegistroSolicitado.serializer()) { null }
            ResultadoEsperaRegistro.Entro(usuario)
        }
    }

    /** Confirma el registro con el token del enlace. El correo y el nombre salen del pedido guardado. */
    suspend fun confirmarRegistro(token: String): RespuestaSesionUsuario {
        val respuesta = api.confirmarRegistro(token)
        val pedido = registroSolicitado()
        // With no valid stored request, the session is saved with an empty email and no name.
        val correo = pedido?.email ?: ""
        reemplazarSesion(respuesta, correo, pedido?.nombre)
        modificar(CLAVE_REGISTRO, RegistroSolicitado.serializer()) { null }
        return respuesta
    }

    /** El correo del registro pedido y todavía vigente. */
    suspend fun correoRegistroSolicitado(): String? = registroSolicitado()?.email

    private suspend fun registroSolicitado(): RegistroSolicitado? {
        val guardado = candado.withLock {
            withContext(io) { leer(CLAVE_REGISTRO, RegistroSolicitado.serializer()) }
        } ?: return null
        // The range is inclusive and rejects negative gaps. Saved at 0, the request is still valid
        // at 86_400_000 and expired at 86_400_001. A pedidoMs later than the current clock is also
        // treated as expired.
        val vigente = ahoraMs() - guardado.pedidoMs in 0..VIGENCIA_REGISTRO_MS
        return guardado.takeIf { vigente }
    }

    /** Inicia sesión con correo y contraseña. */
    suspend fun iniciarSesion(email: String, password: String, empresaId: String? = null): RespuestaSesionUsuario {
        // Sin empresa explícita se reusa la de la sesión guardada del mismo correo.
        val recordada = sesion.actual()?.takeIf { it.email == email }
        // An explicit empresaId wins over the one remembered for the same email; a different email
        // reuses nothing.
        val respuesta = api.login(SolicitudLogin(email, password, empresaId ?: recordada?.empresaId))
        reemplazarSesion(respuesta, email, recordada?.nombre)
        return respuesta
    }

    /** Entra con la credencial de Google y guarda la sesión. */
    suspend fun entrarConGoogle(solicitud: SolicitudGoogle): RespuestaAccesoGoogle {
        val respuesta = api.entrarConGoogle(solicitud)
        reemplazarSesion(respuesta.sesion(), respuesta.email, respuesta.nombre)
        return respuesta
    }

    /** Entra con la huella del dispositivo; si entra, guarda la sesión. */
    suspend fun entrarConHuella(empresaId: String? = null): ResultadoEntrarHuella {
        val resultado = huella.entrar(empresaId)
        if (resultado is ResultadoEntrarHuella.Entro) {
            val r = resultado.respuesta
            reemplazarSesion(r.sesion(), r.email, r.nombre)
        }
        return resultado
    }

    /**
     * Cierra la sesión: entrega el refresh_token al servidor para que lo invalide y borra
     * el contexto local.
     */
    suspend fun cerrarSesion() {
        // The server call happens only when a refresh token exists; local data is then forgotten
        // in either case.
        sesion.refreshActual()?.let { api.cerrarSesion(it) }
        olvidarSesion()
    }

    /** Borra el contexto local de una sesión que el servidor ya dio por muerta. */
    suspend fun olvidarSesion() {
        // runCatching discards storage failures, so forgetting the session never throws because of
        // the invitation cache.
        sesion.olvidar()
        // Las invitaciones son de la sesión: se borran con ella.
        candado.withLock { withContext(io) { runCatching { almacen.guardar(CLAVE_INVITACIONES, null) } } }
    }

    private suspend fun reemplazarSesion(r: RespuestaSesionUsuario, email: String, nombre: String?) {
        // The previous session is read before guardarInicio; after that call, actual() would
        // return the new one.
        val previa = sesion.actual()
        sesion.guardarInicio(r, email, nombre)
        // El refresh token de la sesión anterior se invalida en el servidor.
        if (previa != null) {
            // The old refresh token is sent to the server only after the new session is stored.
            previa.refreshToken?.let { api.cerrarSesion(it) }
        }
        // Otra cuenta o empresa no hereda las invitaciones de esta.
        if (previa != null && (previa.email != email || previa.empresaId != r.empresaId)) {
            candado.withLock { withContext(io) { runCatching { almacen.guardar(CLAVE_INVITACIONES, null) } } }
        }
        // huella receives the company entry that matches the session's empresaId, or null when the
        // list has none.
        huella.alIniciarSesion(email, r.empresas.firstOrNull { it.empresaId == r.empresaId })
    }

    /**
     * Invitación vigente para autorizar un kiosco del empleado.
     *
     * Se reusa la guardada mientras le quede más de [MARGEN_INVITACION_MS] de vigencia;
     * `nueva` obliga a pedir otra.
     */
    suspend fun invitacion(empleadoId: String, nueva: Boolean = false): Invitacion {
        // A stored invitation is returned without a network call unless nueva is set.
        if (!nueva) invitacionGuardada(empleadoId)?.let { return it }
        val ahora = ahoraMs()
        val fresca = api.invitar(empleadoId)
        // The timestamp is taken before api.invitar, so generadaMs never falls after the server
        // created the invitation.
        modificar(CLAVE_INVITACIONES, CacheInvitaciones.serializer()) {
            // Las entradas de otra sesión no se heredan.
            val previas = it?.takeIf { c -> c.sesion == claveSesion() }?.invitaciones.orEmpty()
            // Expired entries are dropped while rewriting, and the new entry replaces any earlier
            // one for the same employee.
            CacheInvitaciones(claveSesion(), previas.vigentes() + (empleadoId to InvitacionGuardada(fresca, ahora)))
        }
        return fresca
    }

    /** La invitación de un empleado ya guardada y vigente, sin tocar la red. */
    suspend fun invitacionGuardada(empleadoId: String): Invitacion? = invitacionesGuardadas()[empleadoId]

    /**
     * Todas las invitaciones guardadas y todavía vigentes, indexadas por empleado, con un solo
     * lock y una sola lectura. Solo lectura: no purga el caché.
     */
    suspend fun invitacionesGuardadas(): Map<String, Invitacion> =
        candado.withLock {
            withContext(io) {
                // A cache written under another session key reads as empty rather than being
                // deleted.
                leer(CLAVE_INVITACIONES, CacheInvitaciones.serializer())
                    ?.takeIf { it.sesion == claveSesion() }?.invitaciones?.vigentes()?.mapValues { it.value.invitacion }
                    .orEmpty()
            }
        }

    /**
     * Olvida la invitación de cada empleado que ya tiene un dispositivo creado después de
     * generarla (con [TOLERANCIA_RELOJ_MS] de margen).
     */
    suspend fun olvidarInvitacionesUsadas(dispositivos: List<Dispositivo>) {
        // Maps each employee to their newest device time. A missing or unparseable creadoEn counts
        // as Long.MAX_VALUE, which always discards that employee's invitation.
        val alta = dispositivos
            .mapNotNull { d -> d.empleadoId?.let { it to (d.creadoEn?.let(IsoUtc::parsear) ?: Long.MAX_VALUE) } }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.max() }
        modificar(CLAVE_INVITACIONES, CacheInvitaciones.serializer()) {
            // An absent cache is written back as null, which leaves the key empty.
            if (it == null) return@modificar null
            // An invitation is kept only if the newest device is older than the invitation minus
            // the tolerance. With generadaMs 100_000, a device at 94_000 keeps it, a device at
            // 96_000 discards it, and an employee with no device keeps it.
            it.copy(invitaciones = it.invitaciones.filter { (empleado, guardada) ->
                (alta[empleado] ?: Long.MIN_VALUE) < guardada.generadaMs - TOLERANCIA_RELOJ_MS
            })
        }
    }

    /** Olvida una sola invitación. El resto del caché queda intacto. */
    suspend fun olvidarInvitacion(empleadoId: String) {
        modificar(CLAVE_INVITACIONES, CacheInvitaciones.serializer()) {
            if (it == null) return@modificar null
            // Only this employee's key is removed; the session key and the other entries are kept.
            it.copy(invitaciones = it.invitaciones - empleadoId)
        }
    }

    /** El empleado asignado a esta sesión, si se recordó alguno. */
    suspend fun miEmpleadoId(): String? = candado.withLock {
        // Uses the active session key, so each session sees only its own employee.
        withContext(io) { leer(CLAVE_MI_EMPLEADO, CacheMiEmpleado.serializer())?.empleados?.get(claveSesion()) }
    }

    /** Se acuerda o se olvida (con `null`) — por [claveSesion], cada sesión tiene el suyo. */
    suspend fun recordarMiEmpleado(empleadoId: String?) {
        modificar(CLAVE_MI_EMPLEADO, CacheMiEmpleado.serializer()) {
            val atadas = it?.empleados.orEmpty()
            // null removes this session's entry; any other value replaces it. Entries of other
            // sessions are kept.
            CacheMiEmpleado(if (empleadoId == null) atadas - claveSesion() else atadas + (claveSesion() to empleadoId))
        }
    }

    // Every state without an Activa session shares the same orEmpty key.
    private fun claveSesion(): String = activa()?.clave.orEmpty()

    // An unparseable expiraEn counts as 0 and is never valid. An invitation expiring at now +
    // 3_600_001 is valid; one expiring at now + 3_600_000 is not.
    private fun InvitacionGuardada.vigente(): Boolean =
        (IsoUtc.parsear(invitacion.expiraEn) ?: 0L) > ahoraMs() + MARGEN_INVITACION_MS

    private fun Map<String, InvitacionGuardada>.vigentes(): Map<String, InvitacionGuardada> =
        filterValues { it.vigente() }

    // Read, change and write happen under one lock, so concurrent changes cannot overwrite each
    // other. A null result from cambio deletes the key. Failures come back in the Result, which
    // callers ignore. cambio must not lock candado, because Mutex is not reentrant.
    private suspend fun <T> modificar(clave: String, serializer: KSerializer<T>, cambio: (T?) -> T?): Result<Unit> =
        candado.withLock {
            withContext(io) {
                runCatching<Unit> {
                    val nuevo = cambio(leer(clave, serializer))
                    almacen.guardar(clave, nuevo?.let { jsonNucleo.encodeToString(serializer, it) })
                }
            }
        }

    // Does not lock; callers must already hold candado. A failed read or decode returns null, so a
    // corrupt entry acts as absent.
    internal fun <T> leer(clave: String, serializer: KSerializer<T>): T? {
        return runCatching {
            almacen.leer(clave)?.let { jsonNucleo.decodeFromString(serializer, it) }
            // Un caché ilegible se trata como ausente.
        }.getOrNull()
    }

    // sesion holds the claveSesion in force when the entries were written; readers ignore the
    // whole map when it differs.
    @Serializable
    private data class CacheInvitaciones(
        val sesion: String,
        val invitaciones: Map<String, InvitacionGuardada>,
    )

    // Maps a session key to the employee remembered for that session.
    @Serializable
    private data class CacheMiEmpleado(val empleados: Map<String, String>)

    // generadaMs is measured on the local clock, while the invitation's own expiraEn comes from
    // the server.
    @Serializable
    private data class InvitacionGuardada(
        val invitacion: Invitacion,
        @SerialName("generada_ms") val generadaMs: Long,
    )

    /** El registro pedido y aún sin confirmar, recordado entre procesos. */
    @Serializable
    private data class RegistroSolicitado(
        val email: String,
        val nombre: String,
        @SerialName("pedido_ms") val pedidoMs: Long,
        val espera: String? = null,
    )

    // The margin is one hour, the tolerance five seconds and the validity 24 hours, all in
    // milliseconds.
    private companion object {
        const val CLAVE_INVITACIONES = "patron.invitaciones"
        const val CLAVE_MI_EMPLEADO = "patron.mi_empleado"
        const val CLAVE_REGISTRO = "patron.registro_solicitado"
        const val MARGEN_INVITACION_MS = 3_600_000L
        const val TOLERANCIA_RELOJ_MS = 5_000L
        const val VIGENCIA_REGISTRO_MS = 24 * 3_600_000L
    }
}
