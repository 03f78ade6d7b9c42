/*
 * Runs the kiosk side of the program: pairing the tablet, check-ins that are signed and queued,
 * synchronization, a rotating QR code and leaving kiosk mode. Pairing, either with a six-digit
 * code or with an owner or supervisor account, sends the device public key and an optional
 * attestation bound to it, then saves the session and clears data left by any earlier pairing. A
 * check-in is signed and enqueued, and the employee's last check-in is recorded locally. An inline
 * sync is then tried, and its outcome looked up by client id; a rejection restores the previous
 * record. The current session's kiosk id gates the last-check-in record stored under
 * CLAVE_ULTIMAS, and the queue and its synchronizer are created lazily and shared by every
 * operation. Leaving requires revoking the kiosk with an account first and then wiping local
 * state.
 */
package mx.com.cyvelio.nucleo.kiosco

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.almacen.AlmacenSeguro
import mx.com.cyvelio.nucleo.almacen.leerOpcional
import mx.com.cyvelio.nucleo.api.AtestacionActivacion
import mx.com.cyvelio.nucleo.api.Problema
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.cadena.PayloadFirma
import mx.com.cyvelio.nucleo.cadena.hashSolicitudActivacion
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.checadas.SolicitudChecada
import mx.com.cyvelio.nucleo.cola.AlmacenFotos
import mx.com.cyvelio.nucleo.cola.EstadoCola
import mx.com.cyvelio.nucleo.cripto.FirmadorDispositivo
import mx.com.cyvelio.nucleo.cripto.aBase64
import mx.com.cyvelio.nucleo.cripto.base64ABytes
import mx.com.cyvelio.nucleo.patron.Rol
import mx.com.cyvelio.nucleo.patron.SolicitudLogin
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.rostro.MotorRostros
import mx.com.cyvelio.nucleo.rostro.SinMotorRostros
import mx.com.cyvelio.nucleo.sincronizacion.Desenlace
import mx.com.cyvelio.nucleo.sincronizacion.EstadoSincronizacion
import mx.com.cyvelio.nucleo.sincronizacion.MotivoDetencion
import mx.com.cyvelio.nucleo.sincronizacion.ProgramadorSincronizacion
import mx.com.cyvelio.nucleo.sincronizacion.ProveedorIntegridad
import mx.com.cyvelio.nucleo.sincronizacion.ResumenSincronizacion

/**
 * La fachada del kiosco: emparejamiento, checadas firmadas que pasan por la cola,
 * sincronización con el servidor y salida del modo kiosco.
 */
public class NucleoKiosco internal constructor(
    public val sesion: GestorSesionKiosco,
    public val api: ClienteKiosco,
    private val firmador: FirmadorDispositivo,
    private val almacen: AlmacenSeguro,
    private val crearCola: () -> ColaKiosco,
    private val fotos: AlmacenFotos,
    private val integridad: ProveedorIntegridad,
    private val programador: ProgramadorSincronizacion,
    private val io: CoroutineDispatcher,
    private val ahoraOficialMs: () -> Long,
    private val ahoraTelefonoMs: () -> Long,
    private val construir: (SolicitudChecada, empleadoId: String, uuid: String) -> PayloadFirma,
    private val sincronizadorDe: (ColaKiosco) -> SincronizadorKiosco,
    /** Cuánto espera [checar] el envío en línea; null espera sin tope. */
    private val esperaEnLineaMs: Long?,
    motorRostros: MotorRostros = SinMotorRostros,
) {
    /**
     * Shares the API client, session, store and clock with the rest of the class, and receives a
     * lambda that produces a fresh random UUID string on every call.
     */
    public val rostros: RostrosKiosco = RostrosKiosco(api, sesion, almacen, motorRostros, io, ahoraTelefonoMs) {
        Uuid.random().toString()
    }

    /**
     * Uses the same face engine as rostros; pairing and leaving both call olvidar on it so no
     * photos carry over.
     */
    public val fotosRegistradas: FotosRegistradasKiosco = FotosRegistradasKiosco(api, motorRostros)

    /** La cola y su sincronizador se crean al primer uso. */
    public val cola: ColaKiosco by lazy(crearCola)
    /**
     * Because the synchronizer is built from cola, the first access to it also forces the queue to
     * be created.
     */
    public val sincronizador: SincronizadorKiosco by lazy { sincronizadorDe(cola) }

    /** El estado operativo publicado por [GestorSesionKiosco]. */
    public val estado: StateFlow<EstadoKiosco> get() = sesion.estado

    /**
     * Reading this getter touches sincronizador, so it creates the queue and synchronizer if they
     * do not exist yet.
     */
    public val estadoSincronizacion: StateFlow<EstadoSincronizacion> get() = sincronizador.estado

    /**
     * Reads the current value without suspending; every state other than Activo, including revoked
     * or unavailable, gives false.
     */
    public val activo: Boolean get() = sesion.estado.value is EstadoKiosco.Activo

    /**
     * Inicia sesión con una cuenta de dueño o supervisor para configurar el kiosco. Si la
     * sesión abre en un negocio donde la cuenta no tiene ese rol, se repite en el primer
     * negocio donde sí lo tiene.
     */
    public suspend fun entrarParaConfigurar(
        email: String,
        password: String,
        empresaId: String? = null,
    ): CuentaConfiguracion {
        // Rejects the call before any network request if the tablet is already a kiosk or the
        // state is NoDisponible.
        check(!activo && estado.value !is EstadoKiosco.NoDisponible) { "La tablet ya es un kiosco" }
        val usuario = api.iniciarSesionCuenta(SolicitudLogin(email.trim().lowercase(), password, empresaId))
        // Keeps only the businesses where the account is owner or supervisor; this list is
        // returned to the caller and also picks the retry business.
        val gestionables = usuario.empresas.filter { it.rol == Rol.DUENO || it.rol == Rol.SUPERVISOR }
        if (gestionables.isEmpty()) {
            // The account session just opened is closed before throwing, so no refresh token is
            // left alive for an account that cannot configure.
            usuario.refreshToken?.let { api.cerrarSesionCuenta(it) }
            throw ErrorNucleo.Api(
                Problema(
                    status = 403,
                    codigo = SIN_PERMISO_KIOSCO,
                    detail = "Solo el dueño o un supervisor del negocio pueden configurar el kiosco.",
                ),
            )
        }
        // The login landed in a business where the role is not manageable; for example, employee
        // in A but supervisor in B gives gestionables [B], so the session is closed and the login
        // is repeated with B's id.
        if (usuario.rol != Rol.DUENO && usuario.rol != Rol.SUPERVISOR) {
            usuario.refreshToken?.let { api.cerrarSesionCuenta(it) }
            return entrarParaConfigurar(email, password, gestionables.first().empresaId)
        }
        // If the branch list fails, the account session is closed and the error rethrown;
        // cancellation is rethrown first without trying to log out.
        val sucursales = try {
            api.sucursalesCuenta(usuario.acceso)
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            usuario.refreshToken?.let { api.cerrarSesionCuenta(it) }
            throw error
        }
        // The caller keeps the refresh token and must later call emparejarConCuenta or
        // cancelarConfiguracion, which are what close this account session.
        return CuentaConfiguracion(
            usuario.acceso,
            usuario.refreshToken,
            usuario.empresaId,
            usuario.rol,
            gestionables,
            sucursales,
        )
    }

    /**
     * Empareja la tablet con una sucursal usando la cuenta de configuración y después cierra
     * esa sesión de cuenta.
     */
    public suspend fun emparejarConCuenta(
        cuenta: CuentaConfiguracion,
        sucursalId: String,
        nombre: String? = null,
    ): EstadoKiosco.Activo {
        check(!activo && estado.value !is EstadoKiosco.NoDisponible) { "La tablet ya es un kiosco" }
        // The branch id is lowercased before hashing and sending, so the attestation hash and the
        // request always carry the same key and branch text.
        val llave = llavePublica()
        val sucursal = sucursalId.lowercase()
        val hash = hashSolicitudActivacion(llave, sucursal)
        val atestacion = atestacion(hash)
        // A name that is blank after trimming is sent as null.
        val respuesta = api.emparejarConCuenta(
            cuenta.acceso,
            SolicitudEmparejarConCuenta(sucursal, llave, nombre?.trim()?.takeIf { it.isNotEmpty() }, atestacion),
        )
        // The pairing is stored before the account logout; if the logout throws, the kiosk stays
        // paired and the error still reaches the caller.
        guardarEmparejamiento(respuesta)
        cuenta.refresh?.let { api.cerrarSesionCuenta(it) }
        // The cast relies on guardarEmparejamiento having left the session in the Activo state.
        return estado.value as EstadoKiosco.Activo
    }

    /**
     * Only closes the account session; nothing local changes.
     */
    public suspend fun cancelarConfiguracion(cuenta: CuentaConfiguracion) {
        cuenta.refresh?.let { api.cerrarSesionCuenta(it) }
    }

    /**
     * Empareja la tablet con un código de 6 dígitos: manda la llave pública de este
     * dispositivo y la atestación, si la hay, y guarda el emparejamiento.
     */
    public suspend fun emparejar(codigo: String): EstadoKiosco.Activo {
        // The format is checked before the state check, so "12345" fails with 400 codigo_invalido
        // even on an active tablet, while " 012345 " trims to a valid code.
        val codigoLimpio = codigo.trim()
        if (!CODIGO.matches(codigoLimpio)) {
            throw ErrorNucleo.Api(
                Problema(status = 400, codigo = "codigo_invalido", detail = "El código es de 6 dígitos"),
            )
        }
        // Same guard as the account pairing path, applied after the code format has been accepted.
        check(!activo && estado.value !is EstadoKiosco.NoDisponible) { "La tablet ya es un kiosco" }
        val llave = llavePublica()
        // Here the hash binds the public key to the trimmed code, so the attestation covers
        // exactly what is sent.
        val hash = hashSolicitudActivacion(llave, codigoLimpio)
        val atestacion = atestacion(hash)
        val respuesta = api.emparejar(SolicitudEmparejar(codigo = codigoLimpio, llavePublica = llave, atestacion = atestacion))
        guardarEmparejamiento(respuesta)
        return estado.value as EstadoKiosco.Activo
    }

    /** Atestación opcional: si tarda más de 10 s o falla, se empareja sin ella. */
    private suspend fun atestacion(hash: ByteArray): AtestacionActivacion? =
        try {
            // withTimeoutOrNull yields null after 10,000 ms; any other exception also yields null,
            // while cancellation is rethrown so the caller's cancel still stops the pairing.
            withTimeoutOrNull(10_000L) { integridad.atestacionActivacion(hash) }
        } catch (e: CancellationException) {
            throw e
        } catch (ignorada: Exception) {
            null
        }

    /** La llave pública del dispositivo en base64; una falla del firmador es [ErrorNucleo.Llave]. */
    private suspend fun llavePublica(): String =
        try {
            // The key is read in SPKI form and base64-encoded; both pairing paths use this string
            // for the hash and the request.
            aBase64(firmador.llavePublicaSpki())
        } catch (e: CancellationException) {
            throw e
        } catch (causa: Exception) {
            // Any signer failure other than cancellation reaches callers as ErrorNucleo.Llave with
            // the original cause attached.
            throw ErrorNucleo.Llave(causa)
        }

    /**
     * The session is saved first so the queue step receives the new kiosk id; the employee list,
     * stored last check-ins, faces and registered photos all belong to the previous pairing and
     * are cleared.
     */
    private suspend fun guardarEmparejamiento(respuesta: RespuestaEmparejar) {
        sesion.guardarEmparejamiento(respuesta)
        withContext(io) {
            // Una activación nunca hereda checadas capturadas antes con otra identidad lógica.
            cola.rechazarDeOtroKiosco(respuesta.kiosco.id)
            // Saving null under a key clears the cached employees and the last-check-in record.
            almacen.guardar(CLAVE_EMPLEADOS, null)
            almacen.guardar(CLAVE_ULTIMAS, null)
        }
        // Faces and registered photos are reset outside the io block, after the queue and store
        // work.
        rostros.borrar()
        fotosRegistradas.olvidar()
    }

    /** Consulta el kiosco en el servidor y actualiza con eso la sesión guardada. */
    public suspend fun comprobar(): InfoKiosco {
        // If the request fails, the error propagates and the saved session is left as it was.
        val info = api.info()
        sesion.actualizar(info)
        return info
    }

    /**
     * El QR vigente del kiosco, calculado localmente con el secreto guardado; null si no hay
     * kiosco activo o el secreto no se puede leer.
     */
    public fun qr(ahoraMs: Long = ahoraOficialMs()): QrKiosco? {
        // Needs a non-revoked session that still has a refresh token; otherwise no QR is shown.
        val guardada = sesion.actual()?.takeUnless { it.revocado || it.refreshToken == null } ?: return null
        // An undecodable secret gives null instead of throwing, so a damaged session only hides
        // the QR.
        val secreto = runCatching { base64ABytes(guardada.secretoQr) }.getOrNull() ?: return null
        // A step length of zero or less falls back to 30 seconds.
        val pasoS = guardada.qr.pasoS.takeIf { it > 0 } ?: TokenQr.PASO_S
        val paso = TokenQr.paso(ahoraMs, pasoS)
        val token = TokenQr.token(secreto, paso, guardada.qr.caracteres)
        // The remaining time is the end of step paso minus now; with pasoS 30, paso 3 and ahoraMs
        // 95,000, the step ends at 120,000 ms, so 25,000 ms remain.
        return QrKiosco(
            TokenQr.texto(guardada.qr.prefijo, guardada.kiosco.id, token),
            paso,
            // Milisegundos que le quedan a este paso.
            (1L + paso) * pasoS * 1000L - ahoraMs,
        )
    }

    /**
     * La última checada conocida del empleado. Si el servidor respondió y no quedan checadas
     * suyas pendientes en la cola, vale la del servidor; si no, la más reciente entre la
     * guardada en este kiosco y la del servidor.
     */
    public suspend fun ultimaRegistrada(
        empleadoId: String,
        esperaMs: Long?,
    ): Pair<TipoChecada, Long>? {
        // The local record is read first and needs no network.
        val delDisco = ultimaEnEsteKiosco(empleadoId)
        val delServidor = try {
            // A null esperaMs waits for the server without limit; a timeout or failure leaves
            // delServidor null, while cancellation still propagates.
            if (esperaMs == null) api.ultima(empleadoId) else withTimeoutOrNull(esperaMs) { api.ultima(empleadoId) }
        } catch (e: CancellationException) {
            throw e
        } catch (ignorada: Exception) {
            null
        }
        // A server check-in with an unparseable timestamp is treated as no server check-in.
        val ultimaServidor = delServidor?.ultimaChecada?.let { u -> IsoUtc.parsear(u.ocurridoEn)?.let { u.tipo to it } }
        // The server answer is used on its own only when it responded and the queue holds nothing
        // pending for this employee, even if that answer has no last check-in.
        if (delServidor != null) {
            val hayPendientes = withContext(io) { cola.hayPendientesDe(empleadoId) }
            if (!hayPendientes) return ultimaServidor
        }
        // Otherwise the newer of the two wins; disk (ENTRADA, 1000) and server (SALIDA, 900)
        // returns the disk entry, and with neither it returns null.
        return listOfNotNull(delDisco, ultimaServidor).maxByOrNull { it.second }
    }

    /** Firma la checada, la guarda en la cola e intenta enviarla en el momento. */
    public suspend fun checar(s: SolicitudChecadaKiosco): ResultadoChecar {
        // A missing or revoked session stops the check-in before anything is signed or queued.
        val guardada = sesion.actual()?.takeUnless { it.revocado } ?: throw ErrorNucleo.KioscoRevocado()
        // This random id ties together the signed payload, the queue entry and the outcome lookup
        // below.
        val idCliente = Uuid.random().toString()
        val cuerpo =
            SolicitudChecada(
                s.tipo,
                s.ubicacion,
                null,
                null,
                s.pruebaVidaOk,
            )
        // The employee id is lowercased inside the signed payload, while the local last-check-in
        // record keeps the id as given.
        val payload = construir(cuerpo, s.empleado.id.lowercase(), idCliente)
        val firma = try {
            // The exact payload bytes are signed; a signer failure becomes ErrorNucleo.Llave and
            // nothing is enqueued.
            firmador.firmar(payload.bytesFirma())
        } catch (e: CancellationException) {
            throw e
        } catch (causa: Exception) {
            throw ErrorNucleo.Llave(causa)
        }

        // Enqueuing, reading the previous record and writing the new one happen in one io block;
        // the previous record is captured so a rejection can restore it.
        val previa = withContext(io) {
            cola.encolar(
                ChecadaKioscoGuardada(
                    kioscoId = guardada.kiosco.id,
                    nombreCorto = s.empleado.nombreCorto,
                    cuerpo = ChecadaKioscoCuerpo.de(
                        payload,
                        aBase64(firma),
                        s.similitud?.let { RostroChecadaKiosco(it, s.segunda) },
                    ),
                ),
                ahoraTelefonoMs(),
            )
            // Read before recordarUltima overwrites it; null when the employee had no record for
            // this kiosk.
            val anterior = leerUltimas()?.porEmpleado?.get(s.empleado.id)
            // Se recuerda la checada desde que queda guardada; si el servidor la rechaza,
            // se vuelve a la anterior.
            recordarUltima(s.empleado.id, s.tipo)
            anterior
        }
        // The inline sync is bounded by esperaEnLineaMs; a timeout or failure leaves resumen null,
        // and the check-in stays safe in the queue.
        val resumen = try {
            if (esperaEnLineaMs == null) {
                sincronizador.sincronizar(true)
            } else {
                withTimeoutOrNull(esperaEnLineaMs) { sincronizador.sincronizar(true) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (ignorada: Exception) {
            null
        }
        // The outcome is looked up by client id whether or not the sync finished; no outcome means
        // the check-in is still only stored.
        val desenlace = sincronizador.desenlace(idCliente)
        val resultado: ResultadoChecar = when (desenlace) {
            is Desenlace.Registrada -> ResultadoChecar.Registrada(idCliente, s.tipo, desenlace.resultado)
            is Desenlace.Rechazada -> ResultadoChecar.Rechazada(
                idCliente = idCliente,
                tipo = s.tipo,
                status = desenlace.rechazo.status,
                codigo = desenlace.rechazo.codigo,
                detalle = desenlace.rechazo.detalle,
            )
            // When the sync timed out or failed, there is no resumen, so the reason given is
            // SIN_CONEXION.
            null -> ResultadoChecar.Guardada(
                idCliente = idCliente,
                tipo = s.tipo,
                horaDispositivo = payload.horaDispositivo,
                motivo = resumen?.detenidaPor ?: MotivoDetencion.SIN_CONEXION,
            )
        }
        // On rejection the previous record is put back; if there was none, the employee's entry is
        // removed because recordarUltima with null deletes it.
        if (resultado is ResultadoChecar.Rechazada) {
            withContext(io) { recordarUltima(s.empleado.id, previa) }
            return resultado
        }
        // Background work is scheduled only while this check-in is still in the queue.
        val enCola = withContext(io) { cola.porId(idCliente) }
        // Lo que sigue en la cola se envía en segundo plano.
        if (enCola != null) programador.programar()
        return resultado
    }

    /** Cada checada guardada en la cola. */
    public fun observarCola(): Flow<List<ElementoColaKiosco>> = cola.observar(io)

    /** Sincroniza la cola y, si el kiosco sigue activo, los rostros. */
    public suspend fun sincronizar(forzar: Boolean = true): ResumenSincronizacion {
        // Faces are synced only after a queue sync that did not stop and with the kiosk still
        // active; the threshold passed is 3,600,000 ms, one hour.
        val resumen = sincronizador.sincronizar(forzar)
        if (resumen.detenidaPor != null || !activo) return resumen
        rostros.enviarRechazos()
        rostros.sincronizarSiHaceFalta(RostrosKiosco.VIGENCIA_FONDO_MS)
        return resumen
    }

    /** Vuelve a encolar una checada por rostro que el servidor rechazó con 402. */
    public suspend fun reintentarRechazada(idCliente: String): Boolean {
        // Returns false for an unknown id or for any entry that is not a rejected, face-based
        // check-in with status 402.
        val reactivada = withContext(io) {
            val elemento = cola.porId(idCliente) ?: return@withContext false
            val error = elemento.error
            if (elemento.estado == EstadoCola.RECHAZADA &&
                error?.status == 402 &&
                elemento.checada.cuerpo.porRostro
            ) {
                cola.reintentarRechazada(idCliente)
                true
            } else {
                false
            }
        }
        // Scheduling happens only after a reactivation, outside the io block.
        if (reactivada) programador.programar()
        return reactivada
    }

    /** Quita de la cola una checada rechazada y borra su foto. */
    public suspend fun descartarRechazada(idCliente: String) {
        // Only rejected entries are removed; unknown ids and entries in other states are left
        // alone.
        withContext(io) {
            val elemento = cola.porId(idCliente) ?: return@withContext
            if (elemento.estado != EstadoCola.RECHAZADA) return@withContext
            cola.eliminar(idCliente)
            // The stored photo, if any, is deleted after its queue entry is removed.
            elemento.fotoRuta?.let(fotos::borrar)
        }
    }

    /** La última checada que este kiosco recuerda del empleado. */
    public suspend fun ultimaEnEsteKiosco(empleadoId: String): Pair<TipoChecada, Long>? =
        withContext(io) {
            // The timestamp comes from the official clock used by recordarUltima.
            leerUltimas()?.porEmpleado?.get(empleadoId)?.let { it.tipo to it.ms }
        }

    /** Las últimas guardadas, solo si son del kiosco emparejado ahora. */
    private fun leerUltimas(): Ultimas? {
        // With no paired kiosk there is no record to read.
        val kioscoId = sesion.actual()?.kiosco?.id ?: return null
        val texto = almacen.leerOpcional(CLAVE_ULTIMAS) ?: return null
        // Corrupt JSON gives null, and a record saved by another kiosk id is ignored, so older
        // data never leaks into a new pairing.
        return runCatching { jsonNucleo.decodeFromString(Ultimas.serializer(), texto) }
            .getOrNull()
            ?.takeIf { it.kioscoId == kioscoId }
    }

    /**
     * Stamps the record with the official clock, not the phone clock.
     */
    private fun recordarUltima(empleadoId: String, tipo: TipoChecada) {
        recordarUltima(empleadoId, Ultima(tipo, ahoraOficialMs()))
    }

    /** Guarda la última del empleado; con null la olvida. */
    private fun recordarUltima(empleadoId: String, ultima: Ultima?) {
        // The whole map is rewritten on every change, and a storage failure is ignored, so only
        // the last-check-in hint is lost and the check-in stays queued.
        val kioscoId = sesion.actual()?.kiosco?.id ?: return
        val porEmpleado = leerUltimas()?.porEmpleado ?: emptyMap()
        val ultimas = Ultimas(
            kioscoId,
            if (ultima == null) porEmpleado - empleadoId else porEmpleado + (empleadoId to ultima),
        )
        runCatching {
            almacen.guardar(CLAVE_ULTIMAS, jsonNucleo.encodeToString(Ultimas.serializer(), ultimas))
        }
    }

    /**
     * The exit methods use this list's size as the count of unsent check-ins.
     */
    public suspend fun sinEnviar(): List<SinEnviarKiosco> =
        withContext(io) { cola.sinEnviar() }

    /**
     * Inicia sesión con una cuenta del negocio del kiosco para sacar la tablet del modo kiosco.
     * Un supervisor tiene que tener a su cargo la sucursal del kiosco. Ante cualquier falla se
     * cierra la sesión de cuenta recién abierta.
     */
    public suspend fun entrarParaSalir(email: String, password: String): CuentaSalida {
        // The login is scoped to the business of the current kiosk.
        val guardada = sesion.actual()?.takeUnless { it.revocado } ?: throw ErrorNucleo.KioscoRevocado()
        val usuario = api.iniciarSesionCuenta(SolicitudLogin(email.trim().lowercase(), password, guardada.empresa.id))
        try {
            // Ids are compared without case; a missing business id on the account also counts as
            // another business.
            if (usuario.empresaId?.lowercase() != guardada.empresa.id.lowercase()) {
                throw ErrorNucleo.Api(
                    Problema(
                        status = 403,
                        codigo = CUENTA_DE_OTRO_NEGOCIO,
                        detail = "Esta cuenta no es de " + guardada.empresa.nombre + ".",
                    ),
                )
            }
            // A null role or any role other than owner or supervisor is refused.
            val rol = usuario.rol?.takeIf { it == Rol.DUENO || it == Rol.SUPERVISOR } ?: throw sinPermisoSalir()
            if (rol == Rol.SUPERVISOR) {
                // A supervisor must have the kiosk's branch among their branches, compared without
                // case; an owner needs no such check.
                val sucursales = api.sucursalesCuenta(usuario.acceso)
                if (!sucursales.any { it.id.equals(guardada.sucursal.id, ignoreCase = true) }) throw sinPermisoSalir()
            }
            return CuentaSalida(usuario.acceso, usuario.refreshToken, rol)
        } catch (error: Throwable) {
            // The catch covers Throwable, including cancellation, and the logout runs under
            // NonCancellable so the new session is closed even when the caller is cancelled.
            usuario.refreshToken?.let {
                withContext(NonCancellable) { api.cerrarSesionCuenta(it) }
            }
            throw error
        }
    }

    /**
     * Builds the same 403 problem for both refusal cases in entrarParaSalir.
     */
    private fun sinPermisoSalir(): ErrorNucleo.Api =
        ErrorNucleo.Api(
            Problema(
                status = 403,
                codigo = SIN_PERMISO_SALIR,
                detail = "Solo el dueño o un supervisor de esta sucursal pueden sacar la tablet del modo kiosco.",
            ),
        )

    /**
     * Only closes the account session; the kiosk stays as it is.
     */
    public suspend fun cancelarSalida(cuenta: CuentaSalida) {
        cuenta.refresh?.let { api.cerrarSesionCuenta(it) }
    }

    /**
     * Revoca el kiosco en el servidor con la cuenta y sale del modo kiosco, borrando a lo sumo
     * [confirmarBorrado] checadas sin enviar. Si las pendientes cambian mientras tanto, se
     * vuelven a contar.
     */
    public suspend fun salirConCuenta(cuenta: CuentaSalida, confirmarBorrado: Int = 0) {
        // A first count happens before the server is touched, so 3 pending with confirmarBorrado 2
        // throws without revoking.
        val guardada = sesion.actual() ?: throw ErrorNucleo.SinKiosco()
        val pendientes = sinEnviar().size
        if (pendientes > confirmarBorrado) throw ErrorNucleo.KioscoConPendientes(pendientes)
        api.revocarConCuenta(cuenta.acceso, guardada.kiosco.id)
        cuenta.refresh?.let { api.cerrarSesionCuenta(it) }
        // salir refuses while the state is Activo, so the local revocation has to come before it.
        sesion.marcarRevocado()
        // salir demands the exact count, so the loop passes the fresh count; with limit 5 and 2
        // pending, if one is sent meanwhile salir sees 1 and throws, and the loop recounts and
        // retries.
        while (true) {
            val quedan = sinEnviar().size
            if (quedan > confirmarBorrado) throw ErrorNucleo.KioscoConPendientes(quedan)
            try {
                salir(quedan)
                return
            } catch (error: ErrorNucleo.KioscoConPendientes) {
                if (error.cantidad > confirmarBorrado) throw error
            }
        }
    }

    /**
     * Borra todo lo del kiosco de esta tablet. Con checadas sin enviar, exige que
     * [confirmarBorrado] sea exactamente su cantidad.
     */
    public suspend fun salir(confirmarBorrado: Int = 0) {
        // An active kiosk cannot be wiped here; salirConCuenta marks the session revoked before
        // calling this.
        if (estado.value is EstadoKiosco.Activo) {
            throw IllegalStateException("El kiosco sigue activo: desactívalo desde el panel")
        }
        val pendientes = sinEnviar().size
        // With 2 pending, only confirmarBorrado 2 passes; with none pending, any value is
        // accepted.
        if (pendientes > 0 && confirmarBorrado != pendientes) throw ErrorNucleo.KioscoConPendientes(pendientes)
        // Faces, photos and the session are cleared before the io work, and the queue is emptied
        // last.
        rostros.borrar()
        fotosRegistradas.olvidar()
        sesion.olvidar()
        withContext(io) {
            // Every item returned by emptying the queue is passed to the photo store for deletion.
            cola.vaciar().forEach(fotos::borrar)
            almacen.guardar(CLAVE_EMPLEADOS, null)
            almacen.guardar(CLAVE_ULTIMAS, null)
            // The device key is deleted last, after the queue, employee list and last-check-in
            // record are gone.
            firmador.borrar()
        }
    }

    public companion object {
        /**
         * The last three codes are the ones set in the 403 problems thrown by the login methods.
         */
        public const val CLAVE_EMPLEADOS: String = "kiosco.empleados"
        public const val CLAVE_ULTIMAS: String = "kiosco.ultimas"
        public const val CUENTA_DE_OTRO_NEGOCIO: String = "cuenta_de_otro_negocio"
        public const val SIN_PERMISO_KIOSCO: String = "sin_permiso_kiosco"
        public const val SIN_PERMISO_SALIR: String = "sin_permiso_salir_kiosco"

        /**
         * Accepts exactly six ASCII digits, with no spaces or signs.
         */
        private val CODIGO = Regex("^[0-9]{6}$")
    }

    /**
     * ms is the official-clock time when the check-in was recorded, and it is what
     * ultimaRegistrada compares against the server's time.
     */
    @Serializable
    private data class Ultima(
        val tipo: TipoChecada,
        val ms: Long,
    )

    /** Las últimas checadas por empleado, ligadas al kiosco que las registró. */
    @Serializable
    private data class Ultimas(
        @SerialName("kiosco_id") val kioscoId: String,
        val porEmpleado: Map<String, Ultima>,
    )
}
