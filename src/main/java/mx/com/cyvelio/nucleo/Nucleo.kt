/*
 * Builds the app's core objects from the configuration and platform services, and exposes the
 * worker's session, API client, official clock, local queue, sync, pattern core and kiosk core.
 * Most parts share one secure store, HTTP engine and clock. The SQL driver, queue, photo store,
 * sync and check-in service are built lazily on first access, and the kiosk shares the driver and
 * photo store while keeping its own session and client. Kotlin runs property initializers and init
 * blocks top to bottom, so each object may only take fields declared above it, unless it reads
 * them inside a lambda that runs later.
 */
package mx.com.cyvelio.nucleo

import app.cash.sqldelight.db.SqlDriver
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import mx.com.cyvelio.nucleo.api.ClienteApi
import mx.com.cyvelio.nucleo.api.ConsultaInvitacion
import mx.com.cyvelio.nucleo.api.VersionApp
import mx.com.cyvelio.nucleo.ausencias.AusenciasEmpleado
import mx.com.cyvelio.nucleo.checadas.ServicioChecadas
import mx.com.cyvelio.nucleo.cola.AlmacenFotos
import mx.com.cyvelio.nucleo.cola.ColaChecadas
import mx.com.cyvelio.nucleo.kiosco.ClienteKiosco
import mx.com.cyvelio.nucleo.kiosco.ColaKiosco
import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.kiosco.GestorSesionKiosco
import mx.com.cyvelio.nucleo.kiosco.NucleoKiosco
import mx.com.cyvelio.nucleo.kiosco.SincronizadorKiosco
import mx.com.cyvelio.nucleo.patron.NucleoPatron
import mx.com.cyvelio.nucleo.reloj.RelojOficial
import mx.com.cyvelio.nucleo.rostro.RostroEmpleado
import mx.com.cyvelio.nucleo.sesion.EstadoSesion
import mx.com.cyvelio.nucleo.sesion.GestorSesion
import mx.com.cyvelio.nucleo.sincronizacion.EstadoSincronizacion
import mx.com.cyvelio.nucleo.sincronizacion.Sincronizador

class Nucleo(
  val config: ConfigNucleo,
  private val servicios: ServiciosPlataforma,
) {
  val reloj = RelojOficial(servicios.reloj, servicios.preferencias)
  val version = VersionApp(config.app)
  val sesion = GestorSesion(servicios.almacenSeguro, horaEstimadaMs = servicios.reloj::ahoraEpochMs)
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
      clavePrefijo = CLAVE_BAJA_PUSH,
      horaEstimadaMs = servicios.reloj::ahoraEpochMs,
    )
  private val apiBaja =
    ClienteApi(config.urlApi, servicios.motorHttp, reloj, sesionBaja, config.tiemposRed, version)
  val ausencias = AusenciasEmpleado(api)
  val rostro =
    RostroEmpleado(
      api = api,
      sesion = sesion,
      almacen = servicios.almacenSeguro,
      config = config.rostros,
      io = servicios.io,
      horaEstimadaMs = servicios.reloj::ahoraEpochMs,
      nuevoIdPeticion = { Uuid.random().toString() },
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
      horaEstimadaMs = servicios.reloj::ahoraEpochMs,
      io = servicios.io,
      integridadConfig = config.integridad,
      politicaReintentos = config.politicaReintentos,
      tras = ::trasSincronizar,
    )
  }

  /**
   * The kiosk's construirServicioChecadas lambda reaches this service, so the first kiosk check-in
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
      ::ahoraOficialMs,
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
      GestorSesionKiosco(servicios.almacenSeguro, horaEstimadaMs = servicios.reloj::ahoraEpochMs)
    val clienteKiosco =
      ClienteKiosco(config.urlApi, servicios.motorHttp, reloj, sesionKiosco, config.tiemposRed, version)
    // cola is passed as a factory, so ColaKiosco is only created when NucleoKiosco calls it.
    NucleoKiosco(
      sesion = sesionKiosco,
      clienteKiosco = clienteKiosco,
      // Llave propia del kiosco si la plataforma la ofrece; si no, la del trabajador.
      firmador = servicios.firmadorKiosco ?: servicios.firmador,
      almacen = servicios.almacenSeguro,
      cola = { ColaKiosco(driver, servicios.cifrador) },
      fotos = fotos,
      integridadConfig = config.integridad,
      programador = servicios.programador,
      io = servicios.io,
      horaOficialMs = ::ahoraOficialMs,
      ahora = servicios.reloj::ahoraEpochMs,
      construirServicioChecadas = { sol, empleadoId, idCliente ->
        // Reutiliza el checador del trabajador para armar cada checada del kiosco.
        checadas.construir(sol, empleadoId, idCliente)
      },
      construirSincronizador = { cola ->
        SincronizadorKiosco(
          cola = cola,
          clienteKiosco = clienteKiosco,
          fotos = fotos,
          sesion = sesionKiosco,
          reloj = servicios.reloj::ahoraEpochMs,
          io = servicios.io,
          integridadConfig = config.integridad,
          politicaReintentos = config.politicaReintentos,
        )
      },
      esperaEnLineaMs = config.esperaEnLineaMs,
      rostroConfig = config.rostros,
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
    private const val PREF_PUSH = "push.registrado"
    // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
    private const val UN_DIA_MS = 86_400_000L

    // Both limits are ten seconds.
    private const val TIEMPO_ATESTACION_MS = 10_000L
    private const val TIEMPO_TOKEN_PUSH_MS = 10_000L
  }
}
