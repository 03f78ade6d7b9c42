/*
 * Keeps a per-kiosk cache of employee face references in the secure store, identifies captured
 * frames against it on the device, and queues failed attempts for later upload. The session's
 * kiosk id guards everything: reads drop a cache stored for another kiosk, and a sync skips saving
 * if the kiosk changes while it downloads. `sincronizar` builds the cache from the server package,
 * reusing earlier references when a new one cannot be prepared. `identificar` and the two
 * `registrar*` methods only read the cache; rejections go to a persistent queue that
 * `enviarRechazos` drains.
 */
package mx.com.cyvelio.nucleo.kiosco

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.almacen.AlmacenSeguro
import mx.com.cyvelio.nucleo.almacen.leerOpcional
import mx.com.cyvelio.nucleo.api.ParametrosIdentificacion
import mx.com.cyvelio.nucleo.api.RechazoRostro
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.rostro.AnalisisRostro
import mx.com.cyvelio.nucleo.rostro.ColaRechazosRostro
import mx.com.cyvelio.nucleo.rostro.CriteriosRostro
import mx.com.cyvelio.nucleo.rostro.IdentificadorRostros
import mx.com.cyvelio.nucleo.rostro.MotorRostros
import mx.com.cyvelio.nucleo.rostro.ResultadoIdentificacion
import mx.com.cyvelio.nucleo.rostro.prepararEntrada

/**
 * Biometría facial del kiosco: descarga las referencias de rostro de los empleados del kiosco
 * de la sesión, las guarda en un caché local ligado a ese kiosco ([CacheRostrosKiosco]) e
 * identifica 1:N contra ese caché. Los intentos fallidos se encolan como [RechazoRostro] y se
 * envían después al backend.
 */
class RostrosKiosco internal constructor(
    private val api: ClienteKiosco,
    private val sesion: GestorSesionKiosco,
    private val almacen: AlmacenSeguro,
    /** Motor on-device de análisis de rostros. */
    val motor: MotorRostros,
    private val io: CoroutineDispatcher,
    private val ahoraMs: () -> Long,
    private val nuevoId: () -> String,
) {

    /**
     * Only `sincronizar` takes this lock, so two syncs never interleave; reads, identification and
     * queue work run without it.
     */
    private val candado = Mutex()
    /**
     * The rejection queue is stored in the same secure store under its own key, so it survives
     * restarts and is separate from the face cache.
     */
    private val cola = ColaRechazosRostro(almacen, CLAVE_RECHAZOS)

    /** Lectura síncrona: asume estar ya en [io]. */
    private fun leer(): CacheRostrosKiosco? {
        // With no session there is no id to match, so stored data is treated as
        // absent.
        val sesionActual = sesion.actual() ?: return null
        val kioscoId = sesionActual.kiosco.id
        val texto = almacen.leerOpcional(CLAVE) ?: return null
        // A payload that fails to decode is treated the same as a missing cache and left in the
        // store.
        val cache = runCatching { jsonNucleo.decodeFromString<CacheRostrosKiosco>(texto) }.getOrNull()
        // Un caché de otro kiosco no se aplica, pero tampoco se borra.
        return cache?.takeIf { it.kioscoId == kioscoId }
    }

    /**
     * Encoding or storage errors are swallowed; the caller still receives the cache it built, but
     * it is not persisted.
     */
    private fun guardar(cache: CacheRostrosKiosco) {
        runCatching { almacen.guardar(CLAVE, jsonNucleo.encodeToString(cache)) }
    }

    /** Caché del kiosco de la sesión, o `null` si no hay sesión o nunca se sincronizó. */
    suspend fun cache(): CacheRostrosKiosco? = withContext(io) { leer() }

    /**
     * Descarga el paquete de rostros, prepara la referencia de cada empleado partiendo de la que
     * ya había en caché y persiste el resultado si la sesión sigue siendo del mismo kiosco.
     *
     * Best-effort por referencia: si una no se puede preparar se conserva la anterior o, si no
     * la había, se omite al empleado.
     *
     * @throws ErrorNucleo.SinKiosco si no hay kiosco en la sesión.
     */
    suspend fun sincronizar(): CacheRostrosKiosco {
        // Un único sincronizador a la vez.
        return candado.withLock {
            // The kiosk id is taken inside the lock and before any network call, so a missing
            // kiosk fails fast with no download.
            val kioscoId = sesion.actual()?.kiosco?.id ?: throw ErrorNucleo.SinKiosco()
            val paquete = api.rostros()
            // The previous cache is read only to reuse references; it is discarded after the loop.
            val previo = withContext(io) { leer() }

            // The new map is built only from package entries, so an employee the server no longer
            // sends is dropped even if cached before.
            val empleados = mutableMapOf<String, RostroKiosco>()
            for (entrada in paquete.empleados) {
                // `anterior` is null on the first sync or for a new employee, so `prepararEntrada`
                // then gets no earlier reference.
                val anterior = previo?.empleados?.get(entrada.empleadoId)
                val preparada = try {
                    prepararEntrada(
                        anterior?.referencia,
                        entrada.referencia,
                        paquete.comparacion.modelo,
                        motor,
                        api::descargar,
                    )
                } catch (e: CancellationException) {
                    // La cancelación de la coroutine se propaga.
                    throw e
                } catch (e: Exception) {
                    // Un fallo de descarga/decodificación no tumba el paquete entero.
                    null
                }
                // A freshly prepared reference wins, then the cached one; with neither, `continue`
                // leaves the employee out. Consent, short name and number always come from the new
                // package.
                val referencia = preparada ?: anterior?.referencia ?: continue
                empleados[entrada.empleadoId] = RostroKiosco(referencia, entrada.consentimientoAceptado, entrada.nombreCorto, entrada.numero)
            }

            // `consultadoMs` is set to now, so a later `sincronizarSiHaceFalta` counts this as a
            // fresh sync even if some references were kept from before.
            val nuevo = CacheRostrosKiosco(
                kioscoId = kioscoId,
                parametros = paquete.comparacion,
                identificacion = paquete.identificacion,
                consentimiento = paquete.consentimiento,
                empleados = empleados,
                consultadoMs = ahoraMs(),
            )
            // The session is checked again after the download. If the kiosk changed, nothing is
            // saved, and the stored cache belonging to the new kiosk stays as it was.
            withContext(io) {
                // Si la sesión cambió durante la descarga, no se persiste un caché de otro kiosco.
                if (sesion.actual()?.kiosco?.id == kioscoId) guardar(nuevo)
            }
            // The caller gets the new cache even when it was not persisted.
            nuevo
        }
    }

    /**
     * Sincroniza solo si el caché falta o tiene [vigenciaMs] o más de antigüedad. Un
     * `consultadoMs` en el futuro (reloj que saltó hacia atrás) no cuenta como vigente.
     *
     * Devuelve `true` si el caché estaba vigente o la sincronización terminó bien.
     */
    suspend fun sincronizarSiHaceFalta(vigenciaMs: Long): Boolean {
        // Fresh only if `0 <= now - consultadoMs < vigenciaMs`. With vigenciaMs = 600000: d =
        // 100000 is fresh; d = 600000 or d = -5000 is not. A null `consultadoMs` or no cache also
        // counts as stale.
        val vigente = cache()?.let { c ->
            c.consultadoMs?.let { consultado -> val d = ahoraMs() - consultado; d in 0 until vigenciaMs }
        } ?: false
        // A fresh cache returns `true` without taking the sync lock or touching the network.
        if (vigente) return true
        return try {
            sincronizar()
            true
        } catch (e: CancellationException) {
            // No tragarse la cancelación del scope.
            throw e
        } catch (e: Exception) {
            // Sin red o sin sesión el caché queda en lo que haya.
            false
        }
    }

    /** Umbral y margen vigentes (con los valores por defecto si no hay caché). */
    suspend fun parametros(): ParametrosIdentificacion = cache()?.identificacion ?: ParametrosIdentificacion()

    /**
     * Identifica el rostro de un frame capturado contra el caché local ([CacheRostrosKiosco.candidatos]).
     * El frame se analiza on-device.
     */
    suspend fun identificar(jpeg: ByteArray): IdentificacionKiosco {
        // Engine availability is checked before the store is read, so a kiosk without an engine
        // never loads the cache.
        if (!motor.disponible) return IdentificacionKiosco.SinComparador
        val cache = cache()
        // Candidates come from the cache itself; a null cache gives an empty list.
        val candidatos = cache?.candidatos() ?: emptyList()
        // Solo se intenta identificar con un caché sincronizado y con candidatos.
        if (cache == null || cache.consultadoMs == null || candidatos.isEmpty()) {
            // `nuncaConsultada` is true when there is no cache or it has no sync time, and false
            // when it is synced but has no usable candidates.
            return IdentificacionKiosco.SinPersonas(nuncaConsultada = cache?.consultadoMs == null)
        }

        // Analiza con los criterios de captura.
        return when (val analisis = motor.analizar(jpeg, CriteriosRostro.CAPTURA)) {
            // The engine can also become unavailable during analysis, which is reported the same
            // way as the earlier check.
            AnalisisRostro.NoDisponible -> IdentificacionKiosco.SinComparador
            is AnalisisRostro.Invalido -> IdentificacionKiosco.NoReconocido(
                motivo = null,
                mejor = null,
                segunda = null,
                capturaInvalida = true,
            )
            is AnalisisRostro.Valido -> {
                val identificacion = cache.identificacion
                // Threshold and margin are read from the same cache as the candidates, so they
                // match what `parametros()` returns while that cache is stored.
                when (val r = IdentificadorRostros.identificar(analisis.vector, candidatos, identificacion.umbral, identificacion.margen)) {
                    is ResultadoIdentificacion.Identificado -> {
                        // A matched id can be missing from `empleados`; the result then carries a
                        // null number and `NOMBRE_DESCONOCIDO`.
                        val empleado = cache.empleados[r.empleadoId]
                        IdentificacionKiosco.Reconocido(
                            empleado = EmpleadoKiosco(r.empleadoId, empleado?.numero, empleado?.nombreCorto ?: NOMBRE_DESCONOCIDO),
                            similitud = r.similitud,
                            segunda = r.segunda,
                        )
                    }
                    is ResultadoIdentificacion.SinCoincidencia -> IdentificacionKiosco.NoReconocido(
                        motivo = r.motivo,
                        mejor = r.mejor,
                        segunda = r.segunda,
                        capturaInvalida = false,
                    )
                }
            }
        }
    }

    /**
     * Encola el rechazo de un intento no reconocido del episodio [episodioId]. El número de
     * intento se acota entre 1 y 20.
     */
    suspend fun registrarNoReconocido(episodioId: String, intento: Int, tipo: TipoChecada, mejor: Float?, bloqueado: Boolean) {
        // The time is taken first, so `ocurridoEn` reflects when the call began, not when
        // `parametros()` finishes reading the cache.
        val ahora = ahoraMs()
        encolar(
            RechazoRostro(
                idCliente = nuevoId(),
                episodioId = episodioId,
                intento = intento.coerceIn(1, 20),
                motivo = MOTIVO_NO_IDENTIFICADO,
                tipoChecada = tipo,
                similitudBloqueada = mejor,
                umbral = parametros().umbral,
                bloqueado = bloqueado,
                ocurridoEn = IsoUtc.formatear(ahora),
                empleadoId = null,
            ),
        )
    }

    /**
     * Encola un rechazo "No soy yo" para el empleado [empleadoId], con la similitud capturada y
     * la referencia del empleado en caché (`null` si el caché ya no lo trae).
     */
    suspend fun registrarNoSoyYo(empleadoId: String, tipo: TipoChecada, similitud: Float) {
        val ahora = ahoraMs()
        // Null when there is no cache or the employee is no longer in it; the rejection is queued
        // anyway.
        val referenciaId = cache()?.empleados?.get(empleadoId)?.referencia?.referenciaId
        encolar(
            RechazoRostro(
                idCliente = nuevoId(),
                episodioId = nuevoId(),
                intento = 1,
                motivo = MOTIVO_NO_SOY_YO,
                tipoChecada = tipo,
                similitudBloqueada = similitud,
                umbral = parametros().umbral,
                referenciaId = referenciaId,
                bloqueado = false,
                ocurridoEn = IsoUtc.formatear(ahora),
                empleadoId = empleadoId.lowercase(),
            ),
        )
    }

    /**
     * Queue writes run on `io` because `cola.agregar` touches the store synchronously.
     */
    private suspend fun encolar(rechazo: RechazoRostro) {
        withContext(io) { cola.agregar(rechazo) }
    }

    /** Rechazos pendientes por enviar. */
    suspend fun rechazosPendientes(): List<RechazoRostro> = withContext(io) { cola.pendientes() }

    /**
     * Envía los rechazos pendientes; la cola quita los que el backend devuelve como recibidos.
     * Sin kiosco en la sesión no envía nada y devuelve 0.
     */
    suspend fun enviarRechazos(): Int {
        // Only the presence of a kiosk is checked, not which one; with none, nothing is sent and
        // the queue is left intact.
        if (sesion.actual() == null) return 0
        // The lambda sends a batch and returns the client ids the backend listed in its results;
        // the queue uses these to decide what to remove.
        return cola.enviar { api.enviarRechazos(it).resultados.map { r -> r.idCliente } }
    }

    /** Borra todo lo local de rostros. */
    suspend fun borrar() {
        // Each key removal is wrapped on its own, so one storage failure does not stop the rest;
        // `cola.borrar()` is not wrapped and its errors reach the caller.
        withContext(io) {
            runCatching { almacen.guardar(CLAVE, null) }
            runCatching { almacen.guardar(CLAVE_INTENTOS, null) }
            cola.borrar()
        }
    }

    /**
     * The two freshness windows work out to 600000 ms and 3600000 ms, in the form
     * `sincronizarSiHaceFalta` takes as `vigenciaMs`.
     */
    companion object {
        /** Clave del caché de rostros en el almacén seguro. */
        const val CLAVE = "kiosco.rostros"

        /** Clave de la cola de rechazos por enviar al backend. */
        const val CLAVE_RECHAZOS = "kiosco.rostros.rechazos"

        /** Clave de intentos; solo se borra junto con el resto. */
        const val CLAVE_INTENTOS = "kiosco.rostros.intentos"

        /** Motivo de rechazo cuando no se identificó a nadie. */
        const val MOTIVO_NO_IDENTIFICADO = "no_identificado"

        /** Motivo de rechazo "No soy yo". */
        const val MOTIVO_NO_SOY_YO = "no_soy_yo"

        /** Nombre que se muestra cuando el caché no trae al empleado. */
        const val NOMBRE_DESCONOCIDO = "Empleado"

        /** Vigencia del caché para elegir (10 min). */
        const val VIGENCIA_ELEGIR_MS = 10L * 60 * 1000

        /** Vigencia del caché para la sincronización de fondo (1 h). */
        const val VIGENCIA_FONDO_MS = 60L * 60 * 1000
    }
}
