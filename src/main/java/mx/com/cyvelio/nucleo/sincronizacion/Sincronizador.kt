/*
 * Classifies HTTP statuses: a 4xx outside the non-final set is a definitive rejection, and 426
 * maps to APP_DESACTUALIZADA.
 *
 * Sends the signed-in employee's queued check-ins to the cloud in batches of up to TAMANO_LOTE and
 * turns each server verdict into a queue change: removal, rescheduling or rejection. sincronizar
 * serialises calls behind a mutex and runs ciclo on the io dispatcher. ciclo asks the queue for
 * due items, hands them to enviarLote, and falls back to enviarUnoPorUno when the whole batch gets
 * a 400. All verdicts go through aplicar, which feeds the per-pass Ciclo state and the recientes
 * map. What was registered reaches alRegistrar whether the cycle ends normally or throws.
 */
package mx.com.cyvelio.nucleo.sincronizacion

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.api.ChecadaCuerpo
import mx.com.cyvelio.nucleo.api.ClienteApi
import mx.com.cyvelio.nucleo.api.HTTP_APP_DESACTUALIZADA
import mx.com.cyvelio.nucleo.api.Integridad
import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.api.ResultadoEvento
import mx.com.cyvelio.nucleo.cadena.payloadFirma
import mx.com.cyvelio.nucleo.cola.AlmacenFotos
import mx.com.cyvelio.nucleo.cola.ColaChecadas
import mx.com.cyvelio.nucleo.cola.ElementoCola
import mx.com.cyvelio.nucleo.cola.ErrorCola
import mx.com.cyvelio.nucleo.sesion.EstadoSesion
import mx.com.cyvelio.nucleo.sesion.GestorSesion

/**
 * Códigos 4xx que no se tratan como rechazo definitivo: 401, 408/429 y 425/426.
 */
private val NO_DEFINITIVOS = setOf(401, 408, 425, 426, 429)

/** Un 4xx fuera de [NO_DEFINITIVOS] es rechazo definitivo. */
fun esRechazoDefinitivo(status: Int): Boolean = status in 400..499 && status !in NO_DEFINITIVOS

/**
 * For example, 500 or 401 both yield ERROR_SERVIDOR; only 426 differs.
 */
fun motivoDeErrorApi(status: Int): MotivoDetencion =
  if (status == HTTP_APP_DESACTUALIZADA) MotivoDetencion.APP_DESACTUALIZADA else MotivoDetencion.ERROR_SERVIDOR

/**
 * Envía a la nube las checadas en cola del empleado con sesión, por lotes y con reintentos.
 *
 * ```
 *   sincronizar()
 *         │
 *         ▼
 *   sin almacén / sin sesión / sesión vencida ──▶ se detiene sin enviar
 *         │
 *         ▼
 *   limpiarAjenas (>30 días) y terminarEnviadas: se borran sus fotos
 *   LOOP: porEnviar → integridad → api.lote
 *         │ 400 en el lote:     se reintenta una por una
 *         │ 426:                se reprograma
 *         │ fallo transitorio:  se reprograman las pendientes, el bucle termina
 *         └─ aceptada:  eliminar de la cola, borrar foto
 *            rechazada: marcarRechazada, quitar foto
 *         tras registros nuevos: reencolarSuspendidas (una vez por pasada)
 *         sin nada por enviar:   un sondeo de suspendida por pasada
 *   SIEMPRE (también si el ciclo cae): registradas → alRegistrar
 * ```
 */
class Sincronizador(
    private val cola: ColaChecadas,
    private val api: ClienteApi,
    private val fotos: AlmacenFotos,
    private val sesion: GestorSesion,
    private val ahoraMs: () -> Long,
    private val io: CoroutineDispatcher,
    private val integridad: ProveedorIntegridad = SinIntegridad,
    private val politica: PoliticaReintentos = PoliticaReintentos(),
    /**
     * Se llama con las checadas que la nube registró para este empleado, en un contexto que no
     * se cancela. Sus errores se ignoran.
     */
    private val alRegistrar: suspend (String, List<ResultadoChecada>) -> Unit = { _, _ -> },
) {
    // The mutex is not reentrant, and alRegistrar runs while it is still held, so a callback that
    // calls sincronizar again would wait forever.
    private val candado = Mutex()

    // Starts as Inactiva, becomes EnCurso for the length of a call, then becomes Terminada with
    // the summary or returns to Inactiva if the cycle throws.
    private val _estado = MutableStateFlow<EstadoSincronizacion>(EstadoSincronizacion.Inactiva)
    val estado: StateFlow<EstadoSincronizacion> = _estado.asStateFlow()

    /**
     * Los desenlaces más recientes por idCliente (a lo más [MAX_RECIENTES]), mientras viva la
     * instancia.
     */
    private val recientes = MutableStateFlow<Map<String, Desenlace>>(emptyMap())

    /** El desenlace más reciente de esa checada; `null` si no está entre los recientes. */
    fun desenlace(idCliente: String): Desenlace? = recientes.value[idCliente]

    /** Una sincronización a la vez: llamadas concurrentes esperan a que termine la primera. */
    suspend fun sincronizar(forzar: Boolean = false): ResumenSincronizacion = candado.withLock {
        _estado.value = EstadoSincronizacion.EnCurso

        // Todo el ciclo, integridad incluida, corre en el dispatcher de trabajo.
        val ctx = Ciclo()
        // The Ciclo is created outside the try so that the catch branch can still read what was
        // registered before the failure.
        return try {
            withContext(io) { ciclo(forzar, ctx) }.also {
                _estado.value = EstadoSincronizacion.Terminada(it)
            }
        } catch (e: Throwable) {
            _estado.value = EstadoSincronizacion.Inactiva
            // Aunque el ciclo caiga o se cancele, lo que la nube ya registró se entrega a
            // alRegistrar en un contexto que no se cancela.
            val empleadoId = ctx.empleadoId
            // Nothing is reported if no session was resolved or if nothing was registered, for
            // example when the cycle stopped at the start.
            if (empleadoId != null && ctx.registradas.isNotEmpty()) {
                withContext(NonCancellable) {
                    try {
                        alRegistrar(empleadoId, ctx.registradas.toList())
                    } catch (_: Exception) {
                        // Un fallo de alRegistrar no tumba la sincronización.
                    }
                }
            }
            // Cancellation is rethrown too, because the catch takes every Throwable; the caller
            // sees the original error only after alRegistrar has run.
            throw e
        }.also {
            // Runs only on the normal path, because the catch always rethrows, so alRegistrar is
            // called exactly once per call that registered something.
            val empleadoId = ctx.empleadoId
            if (empleadoId != null && ctx.registradas.isNotEmpty()) {
                withContext(NonCancellable) {
                    try {
                        alRegistrar(empleadoId, ctx.registradas.toList())
                    } catch (_: Exception) {
                        // Un fallo de alRegistrar no tumba la sincronización.
                    }
                }
            }
        }
    }

    private suspend fun ciclo(forzar: Boolean, ctx: Ciclo): ResumenSincronizacion {
        val actual = sesion.actual()
        val empleadoId = actual?.empleado?.id
        // Stored before any other step so that the callbacks in sincronizar know the employee even
        // if a later step throws.
        ctx.empleadoId = empleadoId
        // Sin almacén, sin sesión o con la sesión vencida no se envía nada.
        ctx.detenida = when {
            // A null session together with a NoDisponible session state is reported as a missing
            // store rather than a missing session; the order of the branches matters because the
            // second one also matches a null session.
            actual == null && sesion.estado.value is EstadoSesion.NoDisponible ->
                MotivoDetencion.ALMACEN_NO_DISPONIBLE
            actual == null -> MotivoDetencion.SIN_SESION
            actual.refreshToken == null -> MotivoDetencion.SESION_VENCIDA
            else -> null
        }

        // Podas casi gratis, corran o no el resto (30 días atrás).
        cola.limpiarAjenas(ahoraMs() - ColaChecadas.ANTIGUEDAD_REENVIO_MS).forEach { fotos.borrar(it.ruta) }
        // Both cleanups run even when the cycle then stops for lack of a session, and each deleted
        // entry takes its photo with it.
        cola.terminarEnviadas().forEach { fotos.borrar(it.ruta) }

        if (empleadoId != null && ctx.detenida == null) {
            // Ids ya tomados en esta pasada: ninguno se vuelve a enviar en el mismo ciclo.
            val enEsta = mutableSetOf<String>()
            // This flag and the next limit suspended items to one requeue or one probe per call,
            // so they cannot keep the loop running.
            var suspendidasReencoladas = false
            var sondeoHecho = false

            // The loop ends when a transient failure sets detenida, or through the break below
            // when there is nothing new to send.
            while (ctx.detenida == null) {
                // With forzar the limit is Long.MAX_VALUE, so items whose retry is still in the
                // future are also taken; the filter leaves out ids already sent in this call, so
                // an item rescheduled here cannot be picked up again in the same call.
                val generales = cola.porEnviar(empleadoId, limiteDiferimiento(forzar), TAMANO_LOTE)
                    .filter { it.idCliente !in enEsta }

                if (generales.isNotEmpty()) {
                    enEsta.addAll(generales.map { it.idCliente })

                    // The count of new registrations is taken before and after the batch; only a
                    // rise triggers the requeue of suspended items.
                    val nuevasAntes = ctx.nuevas
                    ctx.detenida = enviarLote(generales, ctx)
                    // Tras un registro nuevo las suspendidas vuelven a la cola, una vez por pasada.
                    if (!suspendidasReencoladas && ctx.nuevas > nuevasAntes) {
                        // Suspended items from the last 30 days go back to the queue just once per
                        // call, even if later batches register more.
                        cola.reencolarSuspendidas(empleadoId, ahoraMs() - ColaChecadas.ANTIGUEDAD_REENVIO_MS)
                        suspendidasReencoladas = true
                    }
                    // The loop asks for the next batch even after a failure; the while condition
                    // then ends it.
                    continue
                }

                // Nada por enviar: a lo más un sondeo de suspendida por pasada, y solo si no
                // se reencolaron ya.
                if (!sondeoHecho && !suspendidasReencoladas && probarSuspendida(empleadoId)) {
                    // A probed item is now back in the queue, so the next round takes it as a
                    // normal batch of one.
                    sondeoHecho = true
                    continue
                }
                break
            }
        }

        // Pending count and next attempt come from the queue after the pass; without an employee
        // they are 0 and null.
        return ResumenSincronizacion(
            ctx.registradas,
            ctx.rechazadas,
            empleadoId?.let { cola.porResolver(it) } ?: 0L,
            ctx.detenida,
            empleadoId?.let { cola.proximoIntentoMs(it) },
        )
    }

    private fun limiteDiferimiento(forzar: Boolean): Long =
        if (forzar) Long.MAX_VALUE else ahoraMs()

    /** Devuelve a la cola una suspendida de los últimos 30 días para probarla; true si hubo una. */
    private fun probarSuspendida(empleadoId: String): Boolean {
        // Returns false if there is no suspended item between 30 days ago and now.
        val candidata = cola.sondeoSuspendida(empleadoId, ahoraMs() - ColaChecadas.ANTIGUEDAD_REENVIO_MS, ahoraMs())
            ?: return false
        cola.reintentarRechazada(candidata.idCliente)
        return true
    }

    // ── Envío del lote ────────────────────────────────────────────────────

    private suspend fun enviarLote(lote: List<ElementoCola>, ctx: Ciclo): MotivoDetencion? {
        // An ErrorNucleo thrown while building the bodies is handled the same way as one from the
        // request itself.
        val resultado = try {
            val cuerpos = lote.map { conIntegridad(it) }
            api.lote(cuerpos)
        } catch (e: ErrorNucleo) {
            // The early return skips the verdict loop below; the chosen path decides whether the
            // pass stops.
            return when {
                e is ErrorNucleo.Api && e.status == 400 ->
                    // Un 400 en el lote no dice qué checada falló: se envían una por una para
                    // que cada una reciba su propio resultado.
                    enviarUnoPorUno(lote, ctx)

                else -> falloTransitorio(lote, e)
            }
        }

        // If the server repeats an idCliente, associateBy keeps its last result.
        val porId = resultado.resultados.associateBy { it.idCliente }
        lote.forEach { elemento ->
            val eventoResultado = porId[elemento.idCliente]
            // An item in the batch that is missing from the answer is rescheduled with the backoff
            // policy and is never counted as rejected.
            if (eventoResultado == null) {
                // Sin resultado no hay veredicto y, por lo tanto, no puede haber rechazo:
                // se vuelve a pedir.
                reintentar(
                    elemento,
                    ErrorCola(null, "sin_resultado", "El servidor no devolvió resultado para esta checada"),
                )
            } else {
                aplicar(elemento, eventoResultado, ctx)
            }
        }
        return null
    }

    // Sends each item on its own; its result is applied before the next one is sent, so items that
    // already had a verdict stay settled if a later one fails.
    private suspend fun enviarUnoPorUno(lote: List<ElementoCola>, ctx: Ciclo): MotivoDetencion? {
        lote.forEachIndexed { i, elemento ->
            try {
                // The single-item confirmation is copied field by field into a ResultadoEvento so
                // that aplicar handles it exactly like a batch result.
                val confirmacion = api.checada(conIntegridad(elemento))
                aplicar(
                    elemento,
                    ResultadoEvento(
                        confirmacion.idCliente,
                        confirmacion.estado,
                        confirmacion.id,
                        confirmacion.tipo,
                        confirmacion.ocurridoEn,
                        confirmacion.seq,
                        confirmacion.hash,
                        confirmacion.hashCorto,
                        confirmacion.banderas,
                    ),
                    ctx,
                )
            } catch (e: ErrorNucleo.Api) {
                // A definitive API error becomes a local rejection carrying the server's status,
                // code and message.
                if (esRechazoDefinitivo(e.status)) {
                    aplicar(
                        elemento,
                        ResultadoEvento(
                            idCliente = elemento.idCliente,
                            estado = "rechazada",
                            status = e.status,
                            codigo = e.codigo,
                            detalle = e.message,
                        ),
                        ctx,
                    )
                } else {
                    // Error no definitivo: se reprograma lo que queda y se detiene la pasada.
                    return falloTransitorio(lote.drop(i), e)
                }
            } catch (e: ErrorNucleo) {
                // Sin conexión / sesión / servidor: la pasada se corta ENTERA, no solo
                // "esta checada falló".
                return falloTransitorio(lote.drop(i), e)
            }
        }
        // Null means every item got a verdict, so the pass goes on.
        return null
    }

    private fun aplicar(e: ElementoCola, r: ResultadoEvento, ctx: Ciclo) = when {
        // An accepted result that cannot be turned into a ResultadoChecada is rescheduled instead
        // of being counted as registered.
        r.aceptada -> {
            val resultado = r.comoResultado()
            if (resultado == null) {
                reintentar(e, ErrorCola(null, "respuesta_incompleta", "Respuesta incompleta del servidor"))
            } else {
                ctx.registradas += resultado
                recordar(e.idCliente, Desenlace.Registrada(resultado))
                terminar(e)
            }
        }
        // This is the only non-accepted status that is rescheduled instead of rejected.
        r.status == HTTP_APP_DESACTUALIZADA -> {
            // Un 426 no rechaza la checada: se reprograma.
            reintentar(e, ErrorCola(r.status, r.codigo, r.detalle))
        }
        else -> {
            // Un 402 queda suspendido tres horas.
            cola.marcarRechazada(
                e.idCliente,
                ErrorCola(r.status, r.codigo, r.detalle),
                if (r.status == 402) ahoraMs() + ColaChecadas.ESPERA_SONDEO_SUSPENDIDA_MS else 0L,
            )
            // The photo path comes back from quitarFoto, and is deleted only when the item had a
            // photo and the queue returned a path.
            e.fotoRuta?.let { cola.quitarFoto(e.idCliente)?.let(fotos::borrar) }
            RechazoChecada(e.idCliente, r.status, r.codigo, r.detalle).also { rechazo ->
                ctx.rechazadas += rechazo
                recordar(e.idCliente, Desenlace.Rechazada(rechazo))
            }
            // Makes this branch evaluate to Unit like the others, since aplicar's return type is
            // inferred from the when.
            Unit
        }
    }

    // pendientes includes the item that failed, because enviarUnoPorUno passes lote.drop(i).
    private fun falloTransitorio(pendientes: List<ElementoCola>, e: ErrorNucleo): MotivoDetencion? {
        // For a missing or expired session the function returns straight away, and the pending
        // items are not rescheduled or changed.
        val (motivo, error) = when (e) {
            is ErrorNucleo.SinConexion ->
                MotivoDetencion.SIN_CONEXION to ErrorCola(null, "sin_conexion", e.message)
            is ErrorNucleo.SesionVencida ->
                return MotivoDetencion.SESION_VENCIDA // no hay reintento que valga: hay re-login
            is ErrorNucleo.SinSesion ->
                return MotivoDetencion.SIN_SESION // tampoco: hace falta sesión
            is ErrorNucleo.Api ->
                motivoDeErrorApi(e.status) to ErrorCola(e.status, e.codigo, e.message)
            else ->
                MotivoDetencion.ERROR_SERVIDOR to ErrorCola(null, "error", e.message)
        }
        // Every pending item gets the same error, and each one's wait comes from its own attempt
        // count.
        pendientes.forEach { reintentar(it, error) }
        return motivo
    }

    // ── Integridad ────────────────────────────────────────────────────────

    /**
     * Si la integridad falla o tarda más de [TIEMPO_INTEGRIDAD_MS], la checada sale sin ella;
     * nunca se atora por eso.
     */
    private suspend fun conIntegridad(e: ElementoCola): ChecadaCuerpo {
        // The bytes given to the integrity provider are built from the body and the employee id.
        val bytes = e.checada.cuerpo.payloadFirma(e.empleadoId).bytesFirma()
        // Times out after TIEMPO_INTEGRIDAD_MS: withTimeoutOrNull then gives null without
        // throwing, so the body goes out without integrity.
        val token: Integridad? = try {
            withTimeoutOrNull(TIEMPO_INTEGRIDAD_MS) { integridad.obtener(bytes) }
        } catch (ce: CancellationException) {
            throw ce // la cancelación NO se traga
        } catch (_: Exception) {
            null // la checada sale sin integridad
        }
        // Only the integrity field changes on the copy; the queued body itself stays as it was.
        return e.checada.cuerpo.copy(integridad = token)
    }

    // ── Cola y desenlaces ─────────────────────────────────────────────────

    /** Guarda el desenlace y conserva solo los [MAX_RECIENTES] más recientes. */
    private fun recordar(idCliente: String, d: Desenlace) {
        // The retry loop works on a snapshot and retries whenever another writer changed the map
        // between reading and compareAndSet.
        var actual: Map<String, Desenlace>
        var nuevo: Map<String, Desenlace>
        do {
            actual = recientes.value
            // Removing the key first and then adding it moves an existing id to the end, so
            // insertion order becomes recency order.
            nuevo = (actual - idCliente) + (idCliente to d)
            // With 200 entries and a new id the map grows to 201 and drop(1) removes the oldest
            // entry.
            if (nuevo.size > MAX_RECIENTES) nuevo = nuevo.entries.drop(nuevo.size - MAX_RECIENTES).associate { it.toPair() }
        } while (!recientes.compareAndSet(actual, nuevo))
    }

    /** Reprograma la checada según la política de reintentos. */
    private fun reintentar(e: ElementoCola, error: ErrorCola) {
        // The next attempt is now plus the policy's wait for the current attempt count; passing
        // that count up to the policy is left to the queue.
        cola.programarReintento(e.idCliente, ahoraMs() + politica.esperaMs(e.intentos), error)
    }

    // Called only for accepted items with a full result; the item leaves the queue and its photo
    // is deleted.
    private fun terminar(e: ElementoCola) {
        cola.eliminar(e.idCliente)
        e.fotoRuta?.let(fotos::borrar)
    }

    /** Estado de una pasada; lo registrado se conserva aunque el ciclo no termine. */
    private class Ciclo {
        /**
         * Set by ciclo's first checks or by a transient failure, and read by the send loop as its
         * stop condition.
         */
        var detenida: MotivoDetencion? = null
        var empleadoId: String? = null
        /**
         * Also holds results whose state is not ESTADO_REGISTRADA; nuevas counts only the new
         * ones.
         */
        val registradas = mutableListOf<ResultadoChecada>()
        val rechazadas = mutableListOf<RechazoChecada>()

        /** Las registradas con estado [ESTADO_REGISTRADA]. */
        val nuevas: Int get() = registradas.count { it.estado == ESTADO_REGISTRADA }
    }

    companion object {
        const val ESTADO_REGISTRADA = "registrada"
        /**
         * Upper limit on how many items one porEnviar call returns, and so on the size of one
         * request.
         */
        private const val TAMANO_LOTE = 100
        private const val MAX_RECIENTES = 200

        /** Tope de espera para obtener la integridad; pasado ese tiempo la checada se manda sin ella. */
        private const val TIEMPO_INTEGRIDAD_MS = 5_000L
    }
}
