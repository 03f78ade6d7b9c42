/*
 * Sends one kiosk's queue of checadas to the server in batches and writes each outcome back into
 * the queue, the photo store and an in-memory outcome map. sincronizar takes the mutex, publishes
 * the state and runs ciclo on the io dispatcher. ciclo checks the session, deletes photos of
 * settled sends, then loops over batches through enviarLote, which falls back to enviarUnoPorUno
 * on a batch 400 and to falloTransitorio on other errors. Every per-item result goes through
 * aplicar, which marks the item rejected, reschedules it or removes it as registered, and feeds
 * both the per-run Ciclo and the bounded recientes map that desenlace reads. ahoraMs is read fresh
 * at each scheduling step.
 */
package mx.com.cyvelio.nucleo.kiosco

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.cola.AlmacenFotos
import mx.com.cyvelio.nucleo.cola.ColaChecadas
import mx.com.cyvelio.nucleo.cola.ErrorCola
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.sincronizacion.Desenlace
import mx.com.cyvelio.nucleo.sincronizacion.EstadoSincronizacion
import mx.com.cyvelio.nucleo.sincronizacion.MotivoDetencion
import mx.com.cyvelio.nucleo.sincronizacion.PoliticaReintentos
import mx.com.cyvelio.nucleo.sincronizacion.ProveedorIntegridad
import mx.com.cyvelio.nucleo.sincronizacion.RechazoChecada
import mx.com.cyvelio.nucleo.sincronizacion.ResumenSincronizacion
import mx.com.cyvelio.nucleo.sincronizacion.SinIntegridad
import mx.com.cyvelio.nucleo.sincronizacion.esRechazoDefinitivo
import mx.com.cyvelio.nucleo.sincronizacion.motivoDeErrorApi

/**
 * Motor de sincronización del kiosco: manda la cola por lotes de UN kiosco.
 * Una sola corrida a la vez ([Mutex]); las transferencias corren en [io],
 * nunca en el hilo de interfaz.
 *
 * Niveles de rechazo:
 * - sin conexión / error del servidor → se reprograman las checadas pendientes
 *   del lote y se detiene la corrida.
 * - kiosco revocado o sin kiosco → se detiene la corrida con
 *   [MotivoDetencion.SESION_VENCIDA] o [MotivoDetencion.SIN_SESION].
 * - 400 en el LOTE (uno malformado tumba todos) → se reenvía UNO POR UNO; así se
 *   detecta el malformado EXACTO y los demás se registran solos.
 * - rechazo definitivo por evento → se marca rechazada y no se reintenta.
 * - `pin_bloqueado` → nunca rechazo definitivo: se reprograma según
 *   `bloqueado_hasta` o `reintentar_en_s`.
 * - checada sin resultado en la respuesta → se reprograma.
 *
 * `ahoraMs()` es el reloj contra el que se miden las esperas de reintento.
 */
class SincronizadorKiosco(
    private val cola: ColaKiosco,
    private val api: ClienteKiosco,
    private val fotos: AlmacenFotos,
    private val sesion: GestorSesionKiosco,
    private val ahoraMs: () -> Long,
    private val io: CoroutineDispatcher,
    /**
     * Proveedor OPCIONAL de integridad; por omisión, [SinIntegridad].
     */
    private val integridad: ProveedorIntegridad = SinIntegridad,
    private val politica: PoliticaReintentos = PoliticaReintentos(),
) {
    /**
     * Held for the whole run, including the io work, so a second caller suspends until the first
     * run ends and then does its own full run.
     */
    private val candado = Mutex()
    /**
     * Moves Inactiva → EnCurso → Terminada(resumen) on success, or EnCurso → Inactiva when the run
     * throws.
     */
    private val _estado = MutableStateFlow<EstadoSincronizacion>(EstadoSincronizacion.Inactiva)
    val estado: StateFlow<EstadoSincronizacion> = _estado.asStateFlow()

    /**
     * Desenlace reciente por idCliente (en memoria, acotado a [MAX_RECIENTES]).
     */
    private val recientes = MutableStateFlow<Map<String, Desenlace>>(emptyMap())

    /** Último desenlace conocido de un envío, o null si aún no termina ninguno. */
    fun desenlace(idCliente: String): Desenlace? = recientes.value[idCliente]

    /**
     * Corre UNA sincronización (los lotes que se pueda hasta agotar la cola o
     * detenerse). Si ya hay una corrida, la nueva espera a que termine.
     *
     * `sincronizar(forzar = true)` ignora la espera de reintento.
     */
    suspend fun sincronizar(forzar: Boolean = false): ResumenSincronizacion {
        return candado.withLock {
            _estado.value = EstadoSincronizacion.EnCurso
            try {
                // Only the transfer work changes dispatcher; the state writes around it stay in
                // the caller's context while the lock is held.
                val resumen = withContext(io) { ciclo(forzar) }
                _estado.value = EstadoSincronizacion.Terminada(resumen)
                resumen
            } catch (e: Throwable) {
                // Nunca dejar la máquina colgada en EnCurso: si la corrida revienta,
                // el estado se limpia antes de propagar.
                _estado.value = EstadoSincronizacion.Inactiva
                throw e
            }
        }
    }

    /**
     * Builds a fresh Ciclo for each run, so counts and rejections never carry over between calls.
     */
    private suspend fun ciclo(forzar: Boolean): ResumenSincronizacion {
        val ctx = Ciclo()
        // The when block below only sets a stop reason. Photo cleanup still runs after it, and the
        // loop is skipped if any reason was set.
        val sesionActual = sesion.actual()
        val kioscoId = sesionActual?.kiosco?.id
        when {
            // Almacén no disponible: no hay sesión que leer.
            sesionActual == null && sesion.estado.value is EstadoKiosco.NoDisponible ->
                ctx.detenida = MotivoDetencion.ALMACEN_NO_DISPONIBLE
            // SIN KIOSCO o SESIÓN VENCIDA: nada que transferir.
            sesionActual == null -> ctx.detenida = MotivoDetencion.SIN_SESION
            // A session with a kiosk that is revoked or has no refresh token stops the run before
            // anything is sent.
            sesionActual.revocado || sesionActual.refreshToken == null ->
                ctx.detenida = MotivoDetencion.SESION_VENCIDA
        }

        // Fotos de envíos ya asentados: se borran siempre, con o sin sesión.
        for (ruta in cola.terminarEnviadas()) fotos.borrar(ruta)

        // kioscoId is also used after the loop: with no kiosk the summary reports 0 pending and no
        // next attempt.
        if (kioscoId != null && ctx.detenida == null) {
            // A lo más una sonda por corrida, y ninguna si ya se reencolaron
            // las suspendidas.
            val vistas = mutableSetOf<String>()
            // Set at most once per run, the first time a batch adds new registrations. It also
            // rules out any later probe.
            var desarchivado = false
            // Becomes true after one successful probe, so a second empty batch ends the loop.
            var sondeada = false
            while (ctx.detenida == null) {
                // With forzar the limit is Long.MAX_VALUE, so items just rescheduled would come
                // back at once. Filtering against vistas keeps any idCliente to one send per run.
                // If every fetched item was already seen, the batch counts as empty and the loop
                // moves on to the probe or exits.
                val lote = cola.porEnviar(kioscoId, limite(forzar), ClienteKiosco.MAX_LOTE)
                    .filter { it.idCliente !in vistas }
                if (lote.isNotEmpty()) {
                    vistas.addAll(lote.map { it.idCliente })
                    // Compares nuevas before and after the batch, so only registrations from this
                    // batch can trigger the requeue.
                    val antes = ctx.nuevas
                    ctx.detenida = enviarLote(lote, ctx)
                    if (!desarchivado && ctx.nuevas > antes) {
                        // Con una checada nueva registrada se reencolan las
                        // suspendidas (límite: 30 días atrás).
                        cola.reencolarSuspendidas(kioscoId, ahoraMs() - ColaChecadas.ANTIGUEDAD_REENVIO_MS)
                        desarchivado = true
                    }
                    // Keeps fetching batches until one comes back empty or enviarLote returns a
                    // stop reason.
                    continue
                }
                // The loop ends on an empty batch unless no probe has run yet, nothing has been
                // requeued, and the probe found a suspended item. A found item is fetched by the
                // next porEnviar.
                if (sondeada || desarchivado || !probarSuspendida(kioscoId)) break
                sondeada = true
            }
        }

        return ResumenSincronizacion(
            registradas = ctx.registradas,
            rechazadas = ctx.rechazadas,
            porResolver = kioscoId?.let { cola.porResolver(it) } ?: 0L,
            detenidaPor = ctx.detenida,
            proximoIntentoMs = kioscoId?.let { cola.proximoIntentoMs(it) },
        )
    }

    /**
     * Without forzar, only items whose retry time has passed by now are fetched.
     */
    private fun limite(forzar: Boolean): Long =
        if (forzar) Long.MAX_VALUE else ahoraMs()

    /**
     * Sondeo: si hay una suspendida (de los últimos 30 días) lista, se vuelve a
     * poner en cola para el siguiente lote. Devuelve true si la hubo.
     */
    private fun probarSuspendida(kioscoId: String): Boolean {
        // The window runs from 30 days before now up to now, with ahoraMs read separately for each
        // bound.
        val sonda = cola.sondeoSuspendida(
            kioscoId,
            ahoraMs() - ColaChecadas.ANTIGUEDAD_REENVIO_MS,
            ahoraMs(),
        ) ?: return false
        // The probed item goes back to the pending queue by its idCliente; no server call is made
        // here.
        cola.reintentarRechazada(sonda.idCliente)
        return true
    }

    /** @return motivo de detención del ciclo, o null para seguir con la cola. */
    private suspend fun enviarLote(
        lote: List<ElementoColaKiosco>,
        ctx: Ciclo,
    ): MotivoDetencion? {
        // Every body gets its integrity token before the single batch call. Only ErrorNucleo is
        // caught, so cancellation still propagates.
        val respuesta = try {
            val cuerpos = lote.map { conIntegridad(it) }
            api.lote(cuerpos)
        } catch (e: ErrorNucleo) {
            return when {
                // Uno malformado tumba el lote entero: se identifica EL EXACTO
                // enviándolos uno por uno; los buenos se registran solos.
                e is ErrorNucleo.Api && e.status == 400 -> enviarUnoPorUno(lote, ctx)
                else -> falloTransitorio(lote, e)
            }
        }

        // Mapa por idCliente: jamás se acredita una respuesta por posición.
        val resultados = respuesta.resultados.associateBy { it.idCliente }

        // Walks the local batch, not the response, so every sent item ends up applied or
        // rescheduled. If the response repeats an idCliente, associateBy keeps the last entry.
        for (elemento in lote) {
            val resultado = resultados[elemento.idCliente]
            if (resultado == null) {
                reintentar(elemento, ErrorCola(null, "sin_resultado", "El servidor no devolvió resultado para esta checada"))
            } else {
                aplicar(elemento, resultado, ctx)
            }
        }
        // Null means the loop may fetch another batch, even when some items here were rescheduled.
        return null
    }

    /**
     * Reenvía uno POR UNO un lote que tumbó el 400. Un rechazo definitivo o
     * `pin_bloqueado` se aplica a su checada y se sigue; cualquier otro fallo
     * reprograma la checada en curso y las restantes y detiene la corrida.
     */
    private suspend fun enviarUnoPorUno(
        lote: List<ElementoColaKiosco>,
        ctx: Ciclo,
    ): MotivoDetencion? {
        // forEach is inline, so the return in the catch leaves enviarUnoPorUno itself, not just
        // the current iteration.
        lote.indices.forEach { i ->
            val elemento = lote[i]
            try {
                // The single-item response is copied field by field into a ResultadoEventoKiosco
                // so it takes the same path through aplicar as batch results.
                val uno = api.checada(conIntegridad(elemento))
                aplicar(
                    elemento,
                    ResultadoEventoKiosco(
                        uno.idCliente,
                        uno.estado,
                        uno.id,
                        uno.tipo,
                        uno.ocurridoEn,
                        uno.seq,
                        uno.hash,
                        uno.hashCorto,
                        uno.banderas,
                    ),
                    ctx,
                )
            } catch (e: ErrorNucleo) {
                when {
                    // The error is turned into a rejected result. aplicar then decides between a
                    // definitive rejection and a reschedule; pin_bloqueado always goes to
                    // reschedule, using bloqueado_hasta or reintentar_en_s.
                    e is ErrorNucleo.Api && (esRechazoDefinitivo(e.status) || e.codigo == PIN_BLOQUEADO) ->
                        aplicar(
                            elemento,
                            ResultadoEventoKiosco(
                                elemento.idCliente,
                                "rechazada",
                                status = e.status,
                                codigo = e.codigo,
                                detalle = e.message,
                                bloqueadoHasta = e.problema.extra("bloqueado_hasta"),
                                reintentarEnS = e.problema.extra("reintentar_en_s")?.toLongOrNull(),
                            ),
                            ctx,
                        )
                    else -> {
                        // Includes the current item. For a batch of 5 failing at i = 2, items 2, 3
                        // and 4 are rescheduled, and items 0 and 1 keep the outcome aplicar
                        // already gave them.
                        val resto = lote.subList(i, lote.size)
                        return falloTransitorio(resto, e)
                    }
                }
            }
        }
        return null
    }

    /** Aplica el desenlace de la tabla de rechazos a una premuestra del lote. */
    private fun aplicar(
        elemento: ElementoColaKiosco,
        resultado: ResultadoEventoKiosco,
        ctx: Ciclo,
    ) {
        // An accepted result that can't be turned into a ResultadoChecada is not counted and stays
        // queued.
        if (!resultado.aceptada) {
            val e = ErrorCola(resultado.status, resultado.codigo, resultado.detalle)
            // A missing status becomes 0, which falls outside 400..499, so a rejection without a
            // status is always rescheduled.
            val status = resultado.status ?: 0
            // pin_bloqueado nunca es rechazo definitivo: se reprograma.
            val esDefinitivo = resultado.codigo != PIN_BLOQUEADO &&
                status in 400..499 && esRechazoDefinitivo(status)
            // Example for a 402 with ahoraMs = 1_000_000: the item is marked with the flag true
            // and the time 10_801_000. Any other definitive status passes false and 0.
            if (esDefinitivo) {
                // Un 402 queda marcado con un bloqueo de 3 h.
                cola.marcarRechazada(
                    elemento, e, status == 402,
                    if (status == 402) ahoraMs() + ColaChecadas.ESPERA_SONDEO_SUSPENDIDA_MS else 0L,
                )
                // The photo is deleted only if the item had one and quitarFoto returns its path.
                elemento.fotoRuta?.let { cola.quitarFoto(elemento.idCliente)?.let(fotos::borrar) }
                val rechazo = RechazoChecada(elemento.idCliente, resultado.status, resultado.codigo, resultado.detalle)
                ctx.rechazadas += rechazo
                recordar(elemento.idCliente, Desenlace.Rechazada(rechazo))
            } else {
                // Priority: server lock time, then server delay in seconds, then the local backoff
                // policy. With reintentarEnS = 30 and now = 5_000, desde = 35_000.
                val desde = resultado.bloqueadoHasta?.let(IsoUtc::parsear)
                    ?: resultado.reintentarEnS?.let { ahoraMs() + it * 1000 }
                    ?: (ahoraMs() + politica.esperaMs(elemento.intentos))
                // The floor of now + 1 s keeps a lock time already in the past, or a zero delay,
                // from scheduling a retry that is immediately due.
                cola.programarReintento(elemento.idCliente, maxOf(desde, ahoraMs() + 1_000), e)
            }
        } else {
            // Success path: only a complete result is recorded, remembered and removed from the
            // queue.
            val registrada = resultado.comoResultado()
            if (registrada == null) {
                reintentar(elemento, ErrorCola(null, "respuesta_incompleta", "Respuesta incompleta del servidor"))
            } else {
                ctx.registradas += registrada
                recordar(elemento.idCliente, Desenlace.Registrada(registrada))
                terminar(elemento)
            }
        }
    }

    /**
     * Reschedules every given item with one shared error and returns the stop reason for the run.
     */
    private fun falloTransitorio(
        pendientes: List<ElementoColaKiosco>,
        e: ErrorNucleo,
    ): MotivoDetencion? {
        // A revoked kiosk or a missing kiosk returns early, so those items are not rescheduled and
        // stay in the queue as they were.
        val (motivo, error) = when (e) {
            is ErrorNucleo.SinConexion -> MotivoDetencion.SIN_CONEXION to ErrorCola(null, "sin_conexion", e.message)
            is ErrorNucleo.KioscoRevocado -> return MotivoDetencion.SESION_VENCIDA
            is ErrorNucleo.SinKiosco -> return MotivoDetencion.SIN_SESION
            is ErrorNucleo.Api -> motivoDeErrorApi(e.status) to
                ErrorCola(e.status, e.codigo, e.message)
            else -> MotivoDetencion.ERROR_SERVIDOR to ErrorCola(null, "error", e.message)
        }
        // Each item's wait comes from its own attempt count, so one failure can spread a batch
        // over different retry times.
        for (pendiente in pendientes) reintentar(pendiente, error)
        return motivo
    }

    /**
     * Arma el cuerpo con su prueba de integridad sobre los bytes de la firma.
     * Si el proveedor no contesta en [TIEMPO_INTEGRIDAD_MS] o falla, el cuerpo
     * va sin ella.
     */
    private suspend fun conIntegridad(elemento: ElementoColaKiosco): ChecadaKioscoCuerpo {
        // The token is requested over the signature payload bytes, not over the full body.
        val resumen = elemento.checada.cuerpo.payloadFirma().bytesFirma()
        // A timeout makes withTimeoutOrNull return null. Any other exception also gives null, so a
        // failing provider never blocks the send.
        val token = try {
            withTimeoutOrNull(TIEMPO_INTEGRIDAD_MS) { integridad.obtener(resumen) }
        } catch (e: CancellationException) {
            // Una cancelación real de la corrida debe propagarse.
            throw e
        } catch (e: Exception) {
            null
        }
        // Only the integridad field differs from the queued body.
        return elemento.checada.cuerpo.copy(integridad = token)
    }

    /**
     * Unlike aplicar, there is no 1 s floor here; the wait is whatever politica.esperaMs gives for
     * the attempt count.
     */
    private fun reintentar(elemento: ElementoColaKiosco, error: ErrorCola) =
        cola.programarReintento(elemento.idCliente, ahoraMs() + politica.esperaMs(elemento.intentos), error)

    /**
     * update retries the lambda if another write wins, so the lambda must stay free of side
     * effects.
     */
    private fun recordar(idCliente: String, desenlace: Desenlace) {
        recientes.update { mapa ->
            // Lo más viejo cae primero (LinkedHashMap conserva el orden de inserción).
            val reinsercion = mapa - idCliente + (idCliente to desenlace)
            // Removing and re-adding idCliente moves a repeated id to the newest spot. At 200
            // entries, a new id makes 201 and the single oldest is dropped.
            if (reinsercion.size > MAX_RECIENTES) {
                reinsercion.entries.drop(reinsercion.size - MAX_RECIENTES).associate { it.key to it.value }
            } else {
                reinsercion
            }
        }
    }

    /**
     * El evento se registró: se borra de la cola junto con su foto.
     */
    private fun terminar(elemento: ElementoColaKiosco) {
        // The queue row is deleted before the photo, and the photo is deleted only if the item has
        // a path.
        cola.eliminar(elemento.idCliente)
        elemento.fotoRuta?.let(fotos::borrar)
    }

    /**
     * Holds the results of one run; ciclo reads it to build the summary.
     */
    private class Ciclo {
        var detenida: MotivoDetencion? = null
        /**
         * Holds every accepted result, whatever its estado; nuevas counts only those with estado
         * "registrada".
         */
        val registradas = mutableListOf<ResultadoChecada>()
        val rechazadas = mutableListOf<RechazoChecada>()

        // Checadas de este ciclo que el servidor registró como nuevas.
        val nuevas: Int
            get() = registradas.count { it.estado == "registrada" }
    }

    /**
     * PIN_BLOQUEADO is public, while the size cap and the timeout stay private.
     */
    companion object {
        /**
         * Tope del registro de desenlaces recientes; los más viejos se descartan.
         */
        private const val MAX_RECIENTES = 200

        /**
         * Código de error del servidor para un PIN bloqueado.
         */
        const val PIN_BLOQUEADO = "pin_bloqueado"

        /**
         * Tiempo máximo de espera por la prueba de integridad de una checada.
         */
        private const val TIEMPO_INTEGRIDAD_MS = 5_000L
    }
}
