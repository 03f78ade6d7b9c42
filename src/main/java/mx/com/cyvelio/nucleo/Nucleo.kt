/*
 * Builds the app's core objects from the configuration and platform services, and exposes the
 * worker's session, API client, official clock, local queue, sync, pattern core and kiosk core.
 * Most parts share one secure store, HTTP engine and clock. The SQL driver, queue, photo store,
 * sync and check-in service are built lazily on first access, and the kiosk shares the driver and
 * photo store while keeping its own session and client. Kotlin runs property initializers and init
 * blocks top to bottom, so each object may only take fields declared above it, unless it reads
 * them inside a lambda that runs later.
 *
 * Activates this phone against the backend and adjusts local state to the account that comes back.
 * The token is read from the link or text first. If a previous session has pending items, they are
 * synced. Other accounts' unsent items block activation unless forced. A signed request is sent
 * and its response saved as the session. Only then are the queue, photos, remembered names, caches
 * and face brought in line with that account.
 *
 * Records the acceptance of legal documents and keeps small local caches that belong to one
 * employee. Acceptance takes this path: the active session, a signature from the device signer,
 * the API call, an optional consent call to the face engine, and then updates to the cached
 * accepted-documents list and the cached "yo" page. Each cache entry carries an employee id and is
 * ignored when it differs from the session's employee. Coroutine cancellation is always rethrown,
 * while other failures are either mapped to ErrorNucleo or turned into null.
 *
 * Signs a worker out by running every step that needs credentials before local state is dropped.
 * The active GestorSesion supplies the refresh token checked before the sync, the push
 * deregistration and the remote revocation. The second manager, sesionBaja, takes a session only
 * when the push deregistration has to be retried later. Local caches and face data are cleared
 * last on both branches.
 *
 * Finishes a pending push-token removal and registers the device's push token with the backend,
 * each path serialized by its own mutex. Removal works through its own session manager and API
 * client, built over the same storage and clock but kept apart from `api` and `sesion`. Both paths
 * rethrow coroutine cancellation and turn other failures into `false`. Removal also sorts errors
 * so that only transient ones leave it pending. Registration stores a hash of the device and
 * token, with a timestamp, to skip repeat sends within a day.
 *
 * Exposes the operations on weekly records, adjustments and the "yo" profile, forwarding each to
 * ClienteApi. Week confirmations and adjustment answers need a session employee, whose id goes
 * into the bytes signed with the platform signer; the Base64 signature then travels in the
 * request. The "yo" profile is cached per employee id, and every cache read is ignored unless it
 * belongs to the current session's employee.
 *
 * Acts as the single entry point to the attendance core, handing punches, queue observation,
 * retries and background sync to its collaborators. It also keeps a local copy of each employee's
 * punch history under one shared cache key. Server responses and newly registered punches are
 * merged into that copy only while the session still belongs to the employee captured earlier.
 * This keeps a logout or user switch during a network call from writing one employee's history
 * into another's copy. Sync runs in a fixed order: pending push deregistration, queue upload, then
 * face-enrollment work.
 *
 * Nucleo works over the injected platform services: it discards rejected check-ins and keeps
 * best-effort JSON caches in the secure store. Cache access goes through enCache, which runs each
 * block on the services' io dispatcher behind a single mutex. Cache failures never reach the
 * caller.
 *
 * Holds private serializable shapes for cached data: a string-keyed map of people, and a Yo paired
 * with an employee id.
 */
package mx.com.cyvelio.nucleo

import app.cash.sqldelight.db.SqlDriver
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.almacen.AlmacenPreferencias
import mx.com.cyvelio.nucleo.almacen.leerOpcional
import mx.com.cyvelio.nucleo.api.AtestacionActivacion
import mx.com.cyvelio.nucleo.api.ChecadaServidor
import mx.com.cyvelio.nucleo.api.ClienteApi
import mx.com.cyvelio.nucleo.api.ConsultaInvitacion
import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.api.HTTP_APP_DESACTUALIZADA
import mx.com.cyvelio.nucleo.api.ItemAjuste
import mx.com.cyvelio.nucleo.api.RespuestaAclaracion
import mx.com.cyvelio.nucleo.api.RespuestaActivacion
import mx.com.cyvelio.nucleo.api.RespuestaAjustes
import mx.com.cyvelio.nucleo.api.RespuestaConfirmacion
import mx.com.cyvelio.nucleo.api.RespuestaMisSemanas
import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.api.SemanaYo
import mx.com.cyvelio.nucleo.api.SolicitudAceptacion
import mx.com.cyvelio.nucleo.api.SolicitudAclarar
import mx.com.cyvelio.nucleo.api.SolicitudActivacion
import mx.com.cyvelio.nucleo.api.SolicitudConfirmarSemana
import mx.com.cyvelio.nucleo.api.SolicitudPush
import mx.com.cyvelio.nucleo.api.SolicitudResponderAjuste
import mx.com.cyvelio.nucleo.api.SucursalYo
import mx.com.cyvelio.nucleo.api.VersionApp
import mx.com.cyvelio.nucleo.api.Yo
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.ausencias.AusenciasEmpleado
import mx.com.cyvelio.nucleo.cadena.bytesFirmaAceptacion
import mx.com.cyvelio.nucleo.cadena.bytesFirmaConfirmacion
import mx.com.cyvelio.nucleo.cadena.bytesFirmaRespuestaAjuste
import mx.com.cyvelio.nucleo.cadena.hashSolicitudActivacion
import mx.com.cyvelio.nucleo.checadas.CopiaChecadas
import mx.com.cyvelio.nucleo.checadas.CopiaRegistros
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.checadas.ServicioChecadas
import mx.com.cyvelio.nucleo.checadas.SolicitudChecada
import mx.com.cyvelio.nucleo.cola.AlmacenFotos
import mx.com.cyvelio.nucleo.cola.ChecadaIlegible
import mx.com.cyvelio.nucleo.cola.ColaChecadas
import mx.com.cyvelio.nucleo.cola.ElementoCola
import mx.com.cyvelio.nucleo.cripto.NivelSeguridad
import mx.com.cyvelio.nucleo.cripto.aBase64
import mx.com.cyvelio.nucleo.cripto.sha256Hex
import mx.com.cyvelio.nucleo.geo.EstadoGeocerca
import mx.com.cyvelio.nucleo.geo.Geocerca
import mx.com.cyvelio.nucleo.geo.Ubicacion
import mx.com.cyvelio.nucleo.kiosco.ClienteKiosco
import mx.com.cyvelio.nucleo.kiosco.ColaKiosco
import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.kiosco.GestorSesionKiosco
import mx.com.cyvelio.nucleo.kiosco.NucleoKiosco
import mx.com.cyvelio.nucleo.kiosco.SincronizadorKiosco
import mx.com.cyvelio.nucleo.patron.NucleoPatron
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.reloj.RelojOficial
import mx.com.cyvelio.nucleo.rostro.RostroEmpleado
import mx.com.cyvelio.nucleo.sesion.EstadoSesion
import mx.com.cyvelio.nucleo.sesion.GestorSesion
import mx.com.cyvelio.nucleo.sincronizacion.EstadoSincronizacion
import mx.com.cyvelio.nucleo.sincronizacion.ResumenSincronizacion
import mx.com.cyvelio.nucleo.sincronizacion.Sincronizador

class Nucleo(
  val config: ConfigNucleo,
  private val servicios: ServiciosPlataforma,
) {
  val reloj = RelojOficial(servicios.reloj, servicios.preferencias)
  val version = VersionApp(config.app)
  val sesion = GestorSesion(servicios.almacenSeguro, ahoraMs = NucleoSesionReloj(servicios.reloj))
  /**
   * Takes reloj and sesion, so it must stay below both; declared above them, it would be handed
   * fields that are not yet set.
   */
  val api =
    ClienteApi(config.urlApi, servicios.motorHttp, reloj, sesion, config.tiemposRed, version)

  // Sesión y cliente aparte para la baja de avisos, con su propia clave de almacenamiento.
  private val sesionBaja =
    GestorSesion(
      servicios.almacenSeguro,
      clave = CLAVE_BAJA_PUSH,
      ahoraMs = NucleoSesionBajaReloj(servicios.reloj),
    )
  private val apiBaja =
    ClienteApi(config.urlApi, servicios.motorHttp, reloj, sesionBaja, config.tiemposRed, version)
  val ausencias = AusenciasEmpleado(api)
  val rostro =
    RostroEmpleado(
      api = api,
      sesion = sesion,
      almacen = servicios.almacenSeguro,
      motor = config.rostros,
      io = servicios.io,
      ahoraMs = NucleoRostroReloj(servicios.reloj),
      nuevoId = { Uuid.random().toString() },
    )

  // Driver y cola locales, diferidos al primer uso.
  private val driver: SqlDriver by lazy { servicios.crearDriver() }
  /**
   * The worker queue and the kiosk's ColaKiosco sit on this same lazy driver, so the database
   * opens once, on first access from either side.
   */
  val cola: ColaChecadas by lazy { ColaChecadas(driver, servicios.cifrador) }
  private val fotos: AlmacenFotos by lazy { AlmacenFotos(servicios.directorioFotos, servicios.cifrador) }
  /**
   * Reading estadoSincronizacion forces this to be built, and with it cola, driver and fotos.
   */
  val sincronizador: Sincronizador by lazy {
    Sincronizador(
      cola = cola,
      api = api,
      fotos = fotos,
      sesion = sesion,
      ahoraMs = NucleoSincronizadorReloj(servicios.reloj),
      io = servicios.io,
      integridad = config.integridad,
      politica = config.politicaReintentos,
      alRegistrar = NucleoAgregarRegistros(this),
    )
  }

  /**
   * The kiosk's construir lambda reaches this service, so the first kiosk check-in
   * builds the worker's service along with its sync, queue and driver, even if the worker never
   * checks in.
   */
  private val checadas: ServicioChecadas by lazy {
    ServicioChecadas(
      sesion = sesion,
      reloj = reloj,
      firmador = servicios.firmador,
      cola = cola,
      sincronizador = sincronizador,
      programador = servicios.programador,
      io = servicios.io,
      esperaEnLineaMs = config.esperaEnLineaMs,
    )
  }

  /**
   * kiosco is declared below, so the lambda reading kiosco.estado is valid only once Nucleo has
   * finished constructing; it must not be run from within the NucleoPatron constructor.
   */
  val patron =
    NucleoPatron(
      config.urlApi,
      servicios.motorHttp,
      reloj,
      servicios.almacenSeguro,
      servicios.io,
      NucleoPatronOficial(this),
      config.tiemposRed,
      config.rostros,
      config.huella,
      { kiosco.estado.value !is EstadoKiosco.SinConfigurar },
      version,
    )

  // Núcleo aparte del kiosco: sesión, cliente y cola local propios; reutiliza el programador de la
  // plataforma.
  val kiosco: NucleoKiosco = run {
    // A separate session manager over the same secure store keeps the kiosk's credentials apart
    // from the worker's.
    val sesionKiosco =
      GestorSesionKiosco(servicios.almacenSeguro, ahoraMs = NucleoKioscoReloj(servicios.reloj))
    val clienteKiosco =
      ClienteKiosco(config.urlApi, servicios.motorHttp, reloj, sesionKiosco, config.tiemposRed, version)
    // cola is passed as a factory, so ColaKiosco is only created when NucleoKiosco calls it.
    NucleoKiosco(
      sesion = sesionKiosco,
      api = clienteKiosco,
      // Llave propia del kiosco si la plataforma la ofrece; si no, la del trabajador.
      firmador = servicios.firmadorKiosco ?: servicios.firmador,
      almacen = servicios.almacenSeguro,
      crearCola = { ColaKiosco(driver, servicios.cifrador) },
      fotos = fotos,
      integridad = config.integridad,
      programador = servicios.programador,
      io = servicios.io,
      ahoraOficialMs = NucleoKioscoOficial(this),
      ahoraTelefonoMs = NucleoKioscoRelojTres(servicios.reloj),
      construir = { sol, empleadoId, idCliente ->
        // Reutiliza el checador del trabajador para armar cada checada del kiosco.
        checadas.construir(sol, empleadoId, idCliente)
      },
      sincronizadorDe = { cola ->
        SincronizadorKiosco(
          cola = cola,
          api = clienteKiosco,
          fotos = fotos,
          sesion = sesionKiosco,
          ahoraMs = NucleoKioscoRelojCinco(servicios.reloj),
          io = servicios.io,
          integridad = config.integridad,
          politica = config.politicaReintentos,
        )
      },
      esperaEnLineaMs = config.esperaEnLineaMs,
      motorRostros = config.rostros,
    )
  }

  /**
   * kiosco is already set when this block runs, because it sits above it; the lambda is only
   * stored here and runs on each trigger.
   */
  init {
    // Con el programador en proceso, cada disparo sincroniza el kiosco si está activo y, si no, la
    // sesión del trabajador.
    val proceso = servicios.programador as? ProgramadorEnProceso
    // With any other kind of scheduler, the cast gives null and nothing is connected.
    proceso?.conectar {
      // The kiosk takes priority: while kiosco.activo is true, a trigger syncs only the kiosk
      // queue and not the worker's.
      if (kiosco.activo) {
        kiosco.sincronizar(true)
      } else {
        sincronizar(true)
      }
    }
  }

  private val candadoBaja = Mutex()
  private val candadoPush = Mutex()
  // Un Mutex serializa el acceso a las claves de caché del almacén
  // seguro.
  private val candadoCache = Mutex()

  /**
   * Checadas pendientes en la cola local, desglosadas por persona. El nombre y la empresa salen del
   * caché de personas; la sesión vigente, si la hay, tiene prioridad. Si no se conoce a la persona,
   * nombre y empresa quedan en null.
   */
  suspend fun pendientesPorPersona(): List<PendientesPersona> =
    withContext(servicios.io) {
      // Runs on servicios.io because the queue reads the local database.
      val porEmpleado = cola.pendientesPorEmpleado()
      // With nothing pending, the cache and the session are never read.
      if (porEmpleado.isEmpty()) return@withContext emptyList()
      val cacheado = leerCache(CLAVE_PERSONAS, CachePersonas.serializer())
      // A null cache gives an empty map; the copy lets the session entry overwrite a name without
      // changing the cached object.
      val personas = cacheado?.personas.orEmpty().toMutableMap()
      // Una sesión en el equipo gana sobre el caché.
      sesion.actual()?.let { actual ->
        personas[actual.empleado.id] = Persona(actual.empleado.nombre, actual.empresa.nombre)
      }
      // Output order follows porEmpleado. Example: pending {7:3, 9:1}, cache knows only 9, session
      // is employee 7, so both get names. An employee in neither gets null name and company, with
      // their count kept.
      porEmpleado.map { (id, cantidad) ->
        PendientesPersona(id, personas[id]?.nombre, personas[id]?.empresa, cantidad)
      }
    }

  /**
   * Each read delegates to the current session's flow.
   */
  val estadoSesion: StateFlow<EstadoSesion> get() = sesion.estado
  /**
   * The first read creates the lazy sincronizador and opens the database.
   */
  val estadoSincronizacion: StateFlow<EstadoSincronizacion> get() = sincronizador.estado

  /**
   * Hora estimada por el reloj oficial si la hay; si no, la del reloj del equipo. En milisegundos
   * Unix. Nunca null.
   */
  fun ahoraOficialMs(): Long =
    reloj.horaEstimadaMs() ?: reloj.ahoraEpochMs()

  /**
   * Consulta una invitación por su token o enlace de compartir. Arroja
   * [ErrorNucleo.EnlaceInvalido] si del enlace no se obtiene un token.
   */
  suspend fun consultarInvitacion(enlaceOToken: String): ConsultaInvitacion =
    api.consultarInvitacion(Enlaces.tokenEscrito(enlaceOToken, config.enlaces) ?: throw ErrorNucleo.EnlaceInvalido())

  // --- Activación de celular ---------------------------------------------------------------------

  /** Activa este celular contra el backend con el token escrito en `enlaceOToken`. `forzar` omite la
   * comprobación de pendientes de otras cuentas. Con sesión previa y pendientes, intenta sincronizarlos
   * antes de activar. */
  suspend fun activar(
    enlaceOToken: String,
    forzar: Boolean,
    identidad: IdentidadInvitacion?,
  ): RespuestaActivacion {
    // Unreadable input fails with EnlaceInvalido before any session, queue or network work.
    val token = Enlaces.tokenEscrito(enlaceOToken, config.enlaces) ?: throw ErrorNucleo.EnlaceInvalido()

    // (1) Con sesión previa y pendientes: sincronizar (forzado) antes de activar. Best-effort.
    val previa = sesion.actual()
    // Only a previous session with a refresh token triggers the forced sync. Its pending count
    // is read on the io dispatcher.
    if (previa?.refreshToken != null) {
      val pend = withContext(servicios.io) { cola.pendientesDe(previa.empleado.id) }
      if (pend > 0L) {
        // Sync failures are swallowed so activation goes on. Cancellation is rethrown so
        // the coroutine still stops.
        try {
          sincronizador.sincronizar(true)
        } catch (e: CancellationException) {
          throw e
        } catch (_: Exception) {
        }
      }
    }

    // (2) Pendientes de otras cuentas (excepto las de la invitación) ⇒ decisión.
    if (!forzar) {
      // Counts from other accounts are summed, skipping those matching the invitation
      // identity. Counts of 3 and 2 from others plus 5 from the invited person give 5, which
      // throws PendientesSinEnviar(5).
      var otros = 0L
      for (p in pendientesPorPersona()) {
        if (identidad != null && p.esDe(identidad)) continue
        otros += p.cantidad
      }
      if (otros > 0L) throw ErrorNucleo.PendientesSinEnviar(otros)
    }

    // Key failures are wrapped in ErrorNucleo.Llave. Cancellation passes through unchanged.
    val llavePublica =
      try {
        servicios.firmador.llavePublicaSpki()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        throw ErrorNucleo.Llave(e)
      }
    val llavePublicaB64 = llavePublica.aBase64()
    // The hash covers both the Base64 public key and the token, and feeds the attestation sent
    // in the same request.
    val hash = hashSolicitudActivacion(llavePublicaB64, token)
    val respuesta =
      api.activar(
        SolicitudActivacion(
          tokenInvitacion = token,
          llavePublica = llavePublicaB64,
          plataforma = servicios.plataforma,
          atestacion = atestacionActivacion(hash),
        )
      )
    // The session is saved before any local cleanup, so an exception in later steps leaves the
    // new activation stored.
    sesion.guardarActivacion(respuesta)

    // With no previous session, previa?.empleado?.id is null and differs from the new id, so
    // caches and face are also cleared on a first activation.
    withContext(servicios.io) {
      // (3) Apartar pendientes de otras cuentas y borrar sus fotos.
      for (borrado in cola.apartarDeOtros(respuesta.empleado.id)) fotos.borrar(borrado.ruta)
      // (4) Reencolar las retenidas de esta cuenta.
      cola.reencolarTrasActivar(
        respuesta.empleado.id,
        servicios.reloj.ahoraEpochMs() - CASI_ENTREGADOS_MS,
      )
      // (5) Recordar el nombre de la persona activada y de su empresa.
      recordarPersona(respuesta.empleado.id, Persona(respuesta.empleado.nombre, respuesta.empresa.nombre))
      // (6) Caches: borrar solo al cambiar de cuenta.
      if (previa?.empleado?.id != respuesta.empleado.id) borrarCaches()
    }
    // Al cambiar de cuenta, borrar el rostro registrado.
    if (previa?.empleado?.id != respuesta.empleado.id) rostro.borrar()
    // Re-programa el siguiente disparo.
    servicios.programador.programar()
    return respuesta
  }

  // ======================================================================
  // Caché local de datos de persona
  // ======================================================================

  /**
   * Recuerda los datos de un empleado en el caché de personas. Antes de agregar la
   * entrada se conservan solo las personas de empleados con checadas pendientes.
   */
  private fun recordarPersona(empleadoId: String, p: Persona) {
    // Pending ids come from the queue, so the cached person map is trimmed before each write.
    // For example, with cache {A, B}, pending {B} and a save for C, the result is {B, C}; the
    // new person is kept even when it has no pending entry.
    val pendientes = cola.pendientesPorEmpleado().keys
    val anteriores = leerCache(CLAVE_PERSONAS, CachePersonas.serializer())?.personas.orEmpty()
    val podadas = anteriores.filterKeys { it in pendientes }
    // Map plus pair replaces any earlier entry for the same empleadoId, so each employee keeps
    // one record.
    guardarCache(CLAVE_PERSONAS, CachePersonas.serializer(), CachePersonas(podadas + (empleadoId to p)))
  }

  /**
   * Intenta obtener una atestación de activación con timeout corto. Si no responde a
   * tiempo o falla, devuelve null.
   */
  private suspend fun atestacionActivacion(hashSolicitud: ByteArray): AtestacionActivacion? =
    try {
      // After TIEMPO_ATESTACION_MS the block is cancelled and this returns null instead of
      // throwing.
      withTimeoutOrNull(TIEMPO_ATESTACION_MS) { config.integridad.atestacionActivacion(hashSolicitud) }
    } catch (cancelada: CancellationException) {
      // Rethrowing lets cancellation of the caller stop this coroutine instead of being
      // reported as a missing attestation.
      throw cancelada
    } catch (otra: Exception) {
      // Any other provider failure is treated like a timeout, so callers see only an
      // attestation or null.
      null
    }

  /**
   * Acepta un documento legal firmándolo con la llave del dispositivo. Requiere sesión.
   *
   * Si el documento aceptado es un `consentimiento_biometrico`, además se registra
   * el consentimiento en el motor de rostro (consentimientoAceptado).
   */
  suspend fun aceptarDocumento(documento: DocumentoLegal) {
    // Without a session nothing is signed or sent.
    val sesionActual = sesion.actual() ?: throw ErrorNucleo.SinSesion()
    val firma = try {
      // The signed bytes combine document id, session employee id and markdown content, so a
      // signature cannot be reused for another employee or text.
      servicios.firmador.firmar(bytesFirmaAceptacion(documento.id, sesionActual.empleado.id, documento.contenidoMd))
    } catch (cancelado: CancellationException) {
      throw cancelado
    } catch (otros: Exception) {
      // The signer's failure is kept as the cause inside ErrorNucleo.Llave.
      throw ErrorNucleo.Llave(otros)
    }

    // If the API call throws, the face engine and the caches stay unchanged.
    api.aceptar(SolicitudAceptacion(documentoId = documento.id, firma = firma.aBase64()))

    // La aceptación del consentimiento biométrico se registra también en el motor de rostro.
    if (documento.tipo == "consentimiento_biometrico") {
      // Only this exact tipo value triggers the consent call, and it passes the document's
      // version.
      rostro.consentimientoAceptado(documento.id, documento.version)
    }

    // Refleja la aceptación en el caché.
    enCache {
      // An entry saved for another employee counts as empty, so it is overwritten rather
      // than merged.
      val cacheActual = leerCache(CLAVE_DOCUMENTOS, CacheDocumentos.serializer())
        ?.takeIf { it.empleadoId == sesionActual.empleado.id }
      // Reemplaza el documento del mismo tipo por el recién aceptado.
      val sustituidos = (cacheActual?.documentos ?: emptyList())
        .filterNot { it.tipo == documento.tipo } + documento
      // With [aviso v1, terminos v1] cached, accepting terminos v2 saves [aviso v1, terminos
      // v2], which leaves at most one document per tipo. The cached "yo" page for the same
      // employee then drops the accepted id from its pending documents.
      guardarCache(CLAVE_DOCUMENTOS, CacheDocumentos.serializer(),
        CacheDocumentos(sesionActual.empleado.id, sustituidos))
      // Y la página "yo" cacheada deja de mostrar este documento como pendiente.
      leerCache(CLAVE_YO, CacheYo.serializer())
        ?.takeIf { it.empleadoId == sesionActual.empleado.id }
        ?.let { cacheada ->
          guardarCache(CLAVE_YO, CacheYo.serializer(), cacheada.copy(
            yo = cacheada.yo.copy(documentosPendientes =
              cacheada.yo.documentosPendientes.filterNot { it.id == documento.id })))
        }
    }
  }

  /**
   * Documentos aceptados por el empleado de la sesión actual, leídos del caché local;
   * vacíos si no hay sesión o caché.
   */
  suspend fun documentosAceptados(): List<DocumentoLegal> = withContext(servicios.io) {
      // The cache read runs on servicios.io, and with no session it returns empty without
      // reading.
      val sesionActual = sesion.actual() ?: return@withContext emptyList()
      // An entry saved for a different employee also yields an empty list.
      leerCache(CLAVE_DOCUMENTOS, CacheDocumentos.serializer())
        ?.takeIf { it.empleadoId == sesionActual.empleado.id }?.documentos
        ?: emptyList()
    }

  /**
   * Cierra la sesión.
   *
   * Si el empleado tiene checadas pendientes, primero se sincroniza (best
   * effort, con espera opcionalmente acotada por
   * `config.esperaAlCerrarSesionMs`) mientras aún hay credenciales. Luego se
   * envían los rechazos de rostro y se intenta dar de baja el registro de push.
   * Si esa baja falló por un error transitorio, la sesión se traspasa a
   * [sesionBaja] para reintentarla después; si no, se revoca el refresh token
   * en el servidor. Por último se olvida la sesión local y se borran las caches
   * y los datos de rostro.
   */
  suspend fun cerrarSesion() {
    // A null session or a missing refresh token skips the pending-queue check and goes
    // straight to face rejections.
    val s = sesion.actual()
    if (s?.refreshToken != null) {
      val pendientes = withContext(servicios.io) { cola.pendientesDe(s.empleado.id) }
      if (pendientes > 0) {
        try {
          // Best effort: un fallo de la sincronización no impide el cierre.
          val espera = config.esperaAlCerrarSesionMs
          if (espera == null) {
            sincronizador.sincronizar(true)
          } else {
            // withTimeoutOrNull returns null on expiry instead of throwing, so with a
            // 3000 ms limit the sync is abandoned after three seconds and sign-out
            // continues.
            withTimeoutOrNull(espera) {
              sincronizador.sincronizar(true)
            }
          }
        } catch (e: CancellationException) {
          // La cancelación se propaga.
          throw e
        } catch (e: Exception) {
          // Se ignora: el cierre continúa.
        }
      }
    }

    // Los rechazos de rostro se envían mientras la sesión sigue vigente.
    rostro.enviarRechazos()

    // La baja del push sólo se intenta si hay registro de push y refresh token.
    // Queda pendiente únicamente si la baja remota falló por un error transitorio.
    var pushPorBajar = servicios.preferencias.leer(PREF_PUSH) != null
    // Only the presence of the refresh token matters here, since api.borrarPush receives no
    // argument.
    val refrescoParaPush = if (pushPorBajar) sesion.refreshActual() else null
    if (refrescoParaPush != null) {
      try {
        api.borrarPush()
        pushPorBajar = false
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A non-transient failure clears the flag, so the session is revoked remotely
        // instead of being handed to sesionBaja.
        pushPorBajar = transitorio(e)
      }
      if (pushPorBajar) {
        // Se intenta también borrar el registro local del proveedor, con tiempo acotado.
        try {
          withTimeoutOrNull(TIEMPO_TOKEN_PUSH_MS) {
            config.push.borrar()
          }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          // Best effort: el fallo se ignora.
        }
      }
    } else {
      // Without a refresh token there is nothing to retry with, so no deregistration is left
      // pending.
      pushPorBajar = false
    }

    // El registro de push local se descarta en cualquier caso.
    servicios.preferencias.guardar(PREF_PUSH, null)
    // The session is reread after the remote calls rather than reusing s.
    val guardada = sesion.actual()
    if (pushPorBajar && guardada?.refreshToken != null) {
      // La baja del push quedó pendiente: la sesión pasa a la sesión de baja
      // para reintentarla y se programa el trabajo en segundo plano.
      sesionBaja.adoptar(guardada)
      // Both adoption and scheduling run before sesion.olvidar(), so the session has already
      // been handed over when the active one is forgotten.
      servicios.programador.programar()
    } else {
      // Revocación remota del refresh token restante.
      sesion.refreshActual()?.let { api.cerrarSesion(it) }
    }
    // Forgetting comes after every remote call because those calls depend on the active
    // session's credentials.
    sesion.olvidar()
    enCache { borrarCaches() }
    rostro.borrar()
  }

  /**
   * Indica si queda una baja de push pendiente: hay una sesión de baja guardada
   * o su estado es [EstadoSesion.NoDisponible].
   */
  val bajaPushPendiente: Boolean
    get() = sesionBaja.actual() != null ||
      sesionBaja.estado.value is EstadoSesion.NoDisponible

  /**
   * Intenta completar una baja de token de push que quedó pendiente: borra el registro de push en el backend, cierra la
   * sesión asociada y olvida la sesión guardada para la baja.
   *
   * @return `true` si ya no queda nada pendiente: o no había baja pendiente, o se completó. `false` si no hay sesión
   * guardada para la baja, o si el borrado en el backend falló por un error transitorio.
   */
  public suspend fun completarBajaPush(): Boolean {
    // The whole check-delete-close-forget sequence runs under `candadoBaja`, so concurrent callers
    // run one after another and each sees the state the previous one left.
    candadoBaja.withLock {
      if (!bajaPushPendiente) return true
      val guardada = sesionBaja.actual() ?: return false
      // Sin refreshToken no hay forma de autenticarse en el backend: se limpia solo localmente.
      if (guardada.refreshToken == null) {
        sesionBaja.olvidar()
        return true
      }
      try {
        // If the delete fails with a transient error, the call returns `false` before any local
        // state changes. Any other failure falls through and the close still completes. For
        // example, `ErrorNucleo.Api` with status 503 returns `false`, while status 404 continues
        // on to close and forget.
        apiBaja.borrarPush()
      } catch (c: CancellationException) {
        throw c
      } catch (e: Exception) {
        // Un fallo transitorio deja la baja pendiente para reintentar; uno definitivo no impide completar el cierre.
        if (transitorio(e)) return false
      }
      // When no refreshed session is available, the backend logout is skipped, but the saved
      // removal session is still forgotten and the call reports `true`.
      val s = sesionBaja.refreshActual()
      if (s != null) apiBaja.cerrarSesion(s)
      sesionBaja.olvidar()
      return true
    }
  }

  // Transitorio (conviene reintentar) vs definitivo (reintentar es inútil).
  private fun transitorio(e: Exception): Boolean = when (e) {
    is ErrorNucleo.SinConexion,
    is ErrorNucleo.AlmacenNoDisponible,
    -> true

    is ErrorNucleo.Api -> e.status >= 500 || e.status == 429 || e.status == 408 || e.status == HTTP_APP_DESACTUALIZADA

    else -> false
  }

  // =====================================================================
  // Push
  // =====================================================================

  /**
   * Registra el token de push del dispositivo en el backend.
   *
   * Devuelve `false` sin contactar al backend si no hay sesión con refresh, si no se obtuvo el token a tiempo o si el
   * token viene vacío o con espacios. Se omite el envío si el mismo token ya se registró para el mismo dispositivo hace
   * menos de un día, salvo que se pida [forzar]. Un fallo al registrar también da `false`.
   *
   * @param forzar ignora el registro previo y manda siempre el registro al backend.
   */
  public suspend fun registrarPush(forzar: Boolean = false): Boolean {
    // Sin sesión con refresh no hay cuenta sobre la cual registrar.
    val guardada = sesion.actual() ?: return false
    if (guardada.refreshToken == null) return false
    // Fuera del candado; el tope evita que un token nativo colgado bloquee el registro.
    val token = try {
      // When the timeout expires, `withTimeoutOrNull` returns null instead of throwing, and other
      // token-source exceptions are also mapped to null. Both cases then reach the blank check and
      // return `false`.
      withTimeoutOrNull(TIEMPO_TOKEN_PUSH_MS) { config.push.token() }
    } catch (c: CancellationException) {
      throw c
    } catch (_: Exception) {
      null
    }
    if (token.isNullOrBlank() || token.any { it.isWhitespace() }) return false
    // Huella del par dispositivo/token; el separador `|` evita que partes diferentes den la misma cadena.
    val dispositivoId = guardada.dispositivoId
    val huella = sha256Hex((dispositivoId + "|" + token).encodeToByteArray())
    // The lock covers read, compare, send and save, so a second concurrent call with the same
    // token only sees the record after the first call has saved it.
    candadoPush.withLock {
      // The stored value has the form `<huella>|<epochMs>`. A missing record or a malformed part
      // gives null and counts as not registered.
      val registrado = servicios.preferencias.leer(PREF_PUSH)?.split('|')
      val ahora = servicios.reloj.ahoraEpochMs()
      val huellaRegistrada = registrado?.getOrNull(0)
      // A record counts as recent only if the hash matches and the elapsed time falls in [0,
      // 86,400,000). For example, a record saved at 1,000 is still recent at 86,400,999, because
      // the elapsed time is 86,399,999. A clock that has moved backwards gives a negative elapsed
      // time, which forces a new send.
      val yaRegistrado = huellaRegistrada == huella && registrado?.getOrNull(1)?.toLongOrNull()
        ?.let { ahora - it in 0 until UN_DIA_MS } == true
      if (yaRegistrado && !forzar) return true
      return try {
        api.registrarPush(SolicitudPush(token = token, plataforma = config.push.plataforma))
        // The record is written only after the backend accepts the request, so a failed send keeps
        // the old record and the next call tries again. The timestamp saved is the one taken
        // before the request.
        servicios.preferencias.guardar(PREF_PUSH, "$huella|$ahora")
        true
      } catch (c: CancellationException) {
        throw c
      } catch (_: Exception) {
        false
      }
    }
  }

  /**
   * The limit is clamped to 1..53 before the call, so 0 becomes 1 and 100 becomes 53.
   */
  suspend fun misSemanas(limite: Int = 8): RespuestaMisSemanas =
    api.misSemanas(limite.coerceIn(1, 53))

  suspend fun miSemana(lunes: String): SemanaYo = api.miSemana(lunes)

  /** Confirma de recibida la semana firmando [hashSemana] con la llave. */
  suspend fun confirmarSemana(
    lunes: String,
    hashSemana: String,
    trazoPng: ByteArray,
    idCliente: String,
  ): RespuestaConfirmacion {
    // With no session or no employee, SinSesion is thrown before any signing or network call
    // happens.
    val emp = sesion.actual()?.empleado ?: throw ErrorNucleo.SinSesion()
    // The signed bytes combine the employee id, the Monday and the week hash, so the signature
    // holds only for that exact combination.
    val firma = firmar(bytesFirmaConfirmacion(emp.id, lunes, hashSemana))
    return api.confirmarSemana(
      lunes,
      SolicitudConfirmarSemana(
        hashSemana,
        firma.aBase64(),
        trazoPng.aBase64(),
        idCliente,
      ),
    )
  }

  /** Pide aclaración sobre la semana. */
  suspend fun aclararSemana(lunes: String, texto: String, idCliente: String): RespuestaAclaracion {
    // Only a session's presence is checked here, since no signature is made; the text is
    // trimmed before sending.
    sesion.actual() ?: throw ErrorNucleo.SinSesion()
    return api.aclararSemana(lunes, SolicitudAclarar(texto.trim(), idCliente))
  }

  // ── Ajustes ──────────────────────────────────────────────────────

  suspend fun misAjustes(porResponder: Boolean, cursor: String? = null): RespuestaAjustes =
    api.misAjustes(if (porResponder) "pendiente" else null, cursor)

  /** Responde a un ajuste con la [decision] firmada; el comentario, si lo hay, es de 1 a 500 caracteres. */
  suspend fun responderAjuste(
    ajusteId: String,
    decision: DecisionAjuste,
    comentario: String?,
    idCliente: String,
  ): ItemAjuste {
    val emp = sesion.actual()?.empleado ?: throw ErrorNucleo.SinSesion()
    // Null is accepted, but an empty string or one of 501 characters fails with
    // IllegalArgumentException, before any signing is attempted.
    require(comentario == null || comentario.length in 1..500) {
      "El comentario es de 1 a 500 caracteres"
    }
    val firma = firmar(
      bytesFirmaRespuestaAjuste(ajusteId, emp.id, decision.clave, comentario),
    )
    // The decision key and comment sent here are the same values that were signed.
    return api.responderAjuste(
      ajusteId,
      SolicitudResponderAjuste(
        decision = decision.clave,
        comentario = comentario,
        firma = firma.aBase64(),
        idCliente = idCliente,
      ),
    )
  }

  // ── Internos ─────────────────────────────────────────────────────

  private suspend fun firmar(bytes: ByteArray): ByteArray = try {
    servicios.firmador.firmar(bytes)
  } catch (e: CancellationException) {
    // Cancellation is rethrown unchanged so that coroutine cancellation is not reported as a
    // key error.
    throw e
  } catch (e: Exception) {
    // Any other signer failure is wrapped as ErrorNucleo.Llave, keeping the cause.
    throw ErrorNucleo.Llave(e)
  }

  // ── "Yo" con caché ───────────────────────────────────────────────

  /**
   * "Yo" en vivo. Si es del empleado de la sesión, se le quitan los documentos pendientes
   * que ya están en caché como aceptados por ese mismo empleado, y el resultado se guarda
   * en caché.
   */
  suspend fun yo(): Yo {
    // The profile is fetched before the session is checked; with no session or a different
    // employee, it is returned unfiltered and not cached.
    val yo = api.yo()
    val emp = sesion.actual()?.empleado
    if (emp != null && emp.id == yo.empleado.id) {
      return enCache {
        // Accepted documents cached for another employee count as none; with pending A and
        // B and A accepted, only B remains.
        val aceptados = leerCache(CLAVE_DOCUMENTOS, CacheDocumentos.serializer())
          ?.takeIf { it.empleadoId == emp.id }?.documentos.orEmpty()
          .map { it.id }.toSet()
        val pendientes = yo.documentosPendientes.filterNot { it.id in aceptados }
        val filtrado = yo.copy(documentosPendientes = pendientes)
        guardarCache(CLAVE_YO, CacheYo.serializer(), CacheYo(emp.id, filtrado))
        filtrado
      }
    }
    return yo
  }

  /** Lee el "yo" cacheado del empleado de la sesión; o null si no hay. */
  suspend fun yoGuardado(): Yo? = withContext(servicios.io) {
    // This runs on servicios.io and yields null when there is no session employee.
    val emp = sesion.actual()?.empleado ?: return@withContext null
    // A cached entry saved for a different employee yields null instead of that employee's
    // data.
    leerCache(CLAVE_YO, CacheYo.serializer())?.takeIf { it.empleadoId == emp.id }?.yo
  }

  /** Lee el nivel de seguridad de la llave del dispositivo. */
  suspend fun nivelSeguridadLlave(): NivelSeguridad = withContext(servicios.io) { servicios.firmador.nivelSeguridad() }

  /** Los ajustes locales del dispositivo. */
  val preferencias: AlmacenPreferencias
    get() = servicios.preferencias

  /**
   * Historial de checadas del rango, del servidor. Si hay empleado en
   * sesión, la respuesta se guarda también en la copia local.
   */
  suspend fun misChecadas(
    desdeMs: Long,
    hastaMs: Long,
  ): List<ChecadaServidor> {
    // The employee id is captured before the network call so it can be compared again once the
    // response arrives.
    val empleadoInicio = sesion.actual()?.empleado?.id
    val recientes = api.misChecadas(IsoUtc.formatear(desdeMs), IsoUtc.formatear(hastaMs))
    if (empleadoInicio != null) {
      enCache {
        // If the session ended or switched employee while the request was in flight, the
        // response is dropped instead of being stored under the wrong employee.
        if (sesion.actual()?.empleado?.id != empleadoInicio) return@enCache
        // When there is no stored copy, or the stored one belongs to someone else, an
        // empty copy for this employee is started; because the key is shared, saving it
        // replaces the other employee's copy.
        val registros = registrosGuardados(empleadoInicio) ?: CopiaRegistros(empleadoId = empleadoInicio)
        guardarCache(
          CLAVE_CHECADAS,
          CopiaRegistros.serializer(),
          registros.conRespuesta(desdeMs, hastaMs, recientes, ahoraOficialMs()),
        )
      }
    }
    // The server list is returned whether or not it was cached, including when nobody is in
    // session.
    return recientes
  }

  /**
   * Historial del rango desde la copia local.
   *
   * Devuelve `null` si no hay sesión o no se guarda una copia de este
   * empleado.
   */
  suspend fun misChecadasGuardadas(
    desdeMs: Long,
    hastaMs: Long,
  ): CopiaChecadas? =
    enCache {
      // With no session there is nothing to read; with a session, only a copy whose owner
      // matches is used.
      val empleadoId = sesion.actual()?.empleado?.id ?: return@enCache null
      registrosGuardados(empleadoId)?.de(desdeMs, hastaMs)
    }

  /**
   * Agrega a la copia guardada las checadas registradas, solo si la sesión
   * sigue siendo de ese empleado.
   */
  internal suspend fun agregarARegistrosGuardados(
    empleadoId: String,
    registradas: List<ResultadoChecada>,
  ) {
    enCache {
      // The same ownership guard applies here, because the caller captured empleadoId before
      // registering the punches.
      if (sesion.actual()?.empleado?.id != empleadoId) return@enCache
      guardarCache(
        CLAVE_CHECADAS,
        CopiaRegistros.serializer(),
        (registrosGuardados(empleadoId) ?: CopiaRegistros(empleadoId)).conRegistradas(registradas, ahoraOficialMs()),
      )
    }
  }

  /**
   * Every employee shares one cache entry, so a copy whose owner differs counts as absent: a
   * copy saved for "A" and read for "B" yields null.
   */
  private fun registrosGuardados(empleadoId: String): CopiaRegistros? =
    leerCache(CLAVE_CHECADAS, CopiaRegistros.serializer())?.takeIf {
      it.empleadoId == empleadoId
    }

  /**
   * Decide el estado de la geocerca del punto dado contra las sucursales
   * del empleado.
   */
  fun ubicar(
    sucursales: List<SucursalYo>,
    ubicacion: Ubicacion?,
  ): EstadoGeocerca = Geocerca.ubicar(sucursales, ubicacion)

  /** Registra la checada. */
  suspend fun checar(solicitud: SolicitudChecada): ResultadoChecar = checadas.checar(solicitud)

  /** Observa los elementos de la cola de checadas. */
  fun observarCola(): Flow<List<ElementoCola>> = cola.observar(servicios.io)

  /** Observa las checadas que no se pudieron leer del almacén local. */
  fun observarIlegibles(): Flow<List<ChecadaIlegible>> = cola.observarIlegibles(servicios.io)

  /**
   * Sube las checadas guardadas.
   *
   * Si quedó pendiente una baja de push, la completa primero. Con sesión
   * vigente, después envía los rechazos del rostro y lo prepara si hace
   * falta.
   */
  suspend fun sincronizar(forzar: Boolean = true): ResumenSincronizacion {
    // Deregistration is completed before the upload so it is never left behind by a sync that
    // stops early.
    if (bajaPushPendiente) completarBajaPush()
    val resumen = sincronizador.sincronizar(forzar)
    // A sync that was stopped returns its summary immediately and skips the face-enrollment
    // steps.
    if (resumen.detenidaPor != null) return resumen
    // Face steps need a refresh token; without one, the upload summary is still returned.
    if (sesion.actual()?.refreshToken == null) return resumen
    // Vigencia de seis horas para el registro facial.
    rostro.enviarRechazos()
    rostro.prepararSiHaceFalta(RostroEmpleado.VIGENCIA_FONDO_MS)
    return resumen
  }

  /**
   * Prepara el registro facial sin tocar las checadas pendientes.
   * Devuelve `false` si no hay sesión vigente.
   */
  suspend fun prepararRostro(vigenciaMs: Long = RostroEmpleado.VIGENCIA_INICIO_MS): Boolean {
    // Rejections are sent before preparing, and the result of the preparation is what gets
    // returned.
    if (sesion.actual()?.refreshToken == null) return false
    rostro.enviarRechazos()
    return rostro.prepararSiHaceFalta(vigenciaMs)
  }

  /** Programa la sincronización en segundo plano. */
  fun programarSincronizacion() = servicios.programador.programar()

  /**
   * Vuelve a poner en cola una checada rechazada y programa la
   * sincronización.
   */
  suspend fun reintentarRechazada(idCliente: String) {
    // The requeue finishes on the io dispatcher before the sync is scheduled, so the scheduled
    // run finds the checada already back in the queue.
    withContext(servicios.io) { cola.reintentarRechazada(idCliente) }
    servicios.programador.programar()
  }

  /**
   * Descarta una checada en estado `rechazada` definitivamente:
   * borra su entrada de la cola y su foto local. Una checada que
   * no esté en estado `rechazada` (o ya no exista) se ignora y
   * se devuelve null.
   */
  suspend fun descartarRechazada(idCliente: String): Unit? = withContext(servicios.io) {
    // The photo is deleted only when cola returns an id. A null id gives a null result and no
    // deletion.
    val fotoId = cola.descartarRechazada(idCliente)
    if (fotoId != null) {
      fotos.borrar(fotoId)
      // Returning Unit instead of null tells the caller that the discard happened.
      Unit
    } else {
      null
    }
  }

  /**
   * The lock is taken before switching to io, so blocks run one at a time. The block itself does
   * not suspend and runs entirely inside the lock.
   */
  private suspend fun <T> enCache(bloque: () -> T): T =
    candadoCache.withLock { withContext(servicios.io) { bloque() } }

  // Lecturas/escrituras best-effort del caché: un fallo al leer
  // degrada a "no hay caché", un fallo al guardar se ignora.

  private fun <T> leerCache(clave: String, serializer: KSerializer<T>): T? {
    val texto = servicios.almacenSeguro.leerOpcional(clave) ?: return null
    // Stored text that is malformed or shaped differently yields null, just like a missing
    // key.
    return runCatching { jsonNucleo.decodeFromString(serializer, texto) }.getOrNull()
  }

  private fun <T> guardarCache(clave: String, serializer: KSerializer<T>, valor: T) {
    runCatching { servicios.almacenSeguro.guardar(clave, jsonNucleo.encodeToString(serializer, valor)) }
  }

  /**
   * Saving null for a key clears it. Each key is cleared in its own runCatching, so one failure
   * does not stop the other two.
   */
  private fun borrarCaches() {
    runCatching { servicios.almacenSeguro.guardar(CLAVE_YO, null) }
    runCatching { servicios.almacenSeguro.guardar(CLAVE_DOCUMENTOS, null) }
    runCatching { servicios.almacenSeguro.guardar(CLAVE_CHECADAS, null) }
  }

  // Lo que se guarda en caché junto con la lista de documentos:
  // de quién son.
  @Serializable
  private data class CacheDocumentos(
    @SerialName("empleado_id") val empleadoId: String,
    val documentos: List<DocumentoLegal>,
  )

  @Serializable
  private data class Persona(val nombre: String, val empresa: String)

  @Serializable
  private data class CachePersonas(val personas: Map<String, Persona>)

  /**
   * The employee id is serialized under the key empleado_id, not the property name.
   */
  @Serializable
  private data class CacheYo(@SerialName("empleado_id") val empleadoId: String, val yo: Yo)

  /**
   * Keys for the secure store and preferences; changing one leaves data stored under the old key
   * unreadable by the new one.
   */
  private companion object {
    /** Clave del almacén para la sesión de baja de avisos. */
    private const val CLAVE_BAJA_PUSH = "sesion.baja_avisos"

    private const val CLAVE_CHECADAS = "cache.mis_checadas"

    /** Caché de nombre y empresa por empleado, para desglosar la cola por persona. */
    private const val CLAVE_PERSONAS = "cola.personas"
    private const val CLAVE_DOCUMENTOS = "cache.documentos_aceptados"

    private const val CLAVE_YO = "cache.yo"
    /**
     * Preferences key that holds the `huella|timestamp` record of the last successful
     * registration.
     */
    private const val PREF_PUSH = "push.registrado"
    // Ventana en la que no se vuelve a registrar el mismo token para el mismo dispositivo.
    // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
    private const val UN_DIA_MS = 86_400_000L

    // Both limits are ten seconds.
    /** Tope en milisegundos del intento de atestación de activación. */
    private const val TIEMPO_ATESTACION_MS = 10_000L
    // Margen de espera a que el SO devuelva su token.
    private const val TIEMPO_TOKEN_PUSH_MS = 10_000L

    /**
     * 30 days in milliseconds is 2,592,000,000. The Long literal keeps the product from
     * overflowing Int. Step (4) of activar passes now minus this value as the cutoff.
     */
    private const val CASI_ENTREGADOS_MS = 30L * 24 * 3600 * 1000
  }
}
