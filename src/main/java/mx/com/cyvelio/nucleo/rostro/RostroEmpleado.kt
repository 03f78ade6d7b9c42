/*
 * Keeps one employee's face-check state in secure storage, refreshes it from the server, decides
 * whether a live comparison may run, and records failed attempts for upload. The stored reference,
 * the attempt counter and the rejection queue each live under a fixed key and are tied to the
 * session's employee id. preparar downloads and prepares the reference through prepararEntrada and
 * the motor, then saves a RostroLocal record. preparacion reads that record back and turns it into
 * either a Lista or a Bloqueo. comparar takes that Lista, and its failures feed the counter and
 * the queue, which enviarRechazos later drains. All storage work runs on the io dispatcher.
 */
package mx.com.cyvelio.nucleo.rostro

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import mx.com.cyvelio.nucleo.almacen.AlmacenSeguro
import mx.com.cyvelio.nucleo.almacen.leerOpcional
import mx.com.cyvelio.nucleo.api.ClienteApi
import mx.com.cyvelio.nucleo.api.ConsentimientoRostro
import mx.com.cyvelio.nucleo.api.RechazoRostro
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.sesion.GestorSesion

/**
 * Bloque facial de una cuenta: referencia local, consentimiento, parametros
 * del servidor y control de intentos, aislados por empleado.
 */
class RostroEmpleado(
    private val api: ClienteApi,
    private val sesion: GestorSesion,
    private val almacen: AlmacenSeguro,
    val motor: MotorRostros,
    private val io: CoroutineDispatcher,
    private val ahoraMs: () -> Long,
    private val nuevoId: () -> String
) {
    /**
     * Only preparar takes this lock, so two refreshes never interleave their download and save;
     * actualizar and borrar write without it.
     */
    private val candado = Mutex()

    /**
     * Attempt state is kept per employee id, so a lockout applies to one account only.
     */
    private val intentos = ControlIntentosRostro(almacen, CLAVE_INTENTOS, nuevoId)
    private val cola = ColaRechazosRostro(almacen, CLAVE_RECHAZOS)

    private fun empleado(): String? = sesion.actual()?.empleado?.id

    /**
     * Returns null when there is no session, nothing is stored, the JSON fails to decode, or the
     * record belongs to another employee. One storage slot is shared, but a record is only
     * returned to the employee it was saved for.
     */
    private fun leerLocal(): RostroLocal? {
        val id = empleado() ?: return null
        val crudo = almacen.leerOpcional(CLAVE_LOCAL) ?: return null
        return runCatching { jsonNucleo.decodeFromString(RostroLocal.serializer(), crudo) }
            .getOrNull()
            ?.takeIf { it.empleadoId == id }
    }

    /**
     * Write failures are swallowed, so the previously stored record stays in place.
     */
    private fun guardarLocal(local: RostroLocal) {
        runCatching {
            almacen.guardar(CLAVE_LOCAL, jsonNucleo.encodeToString(RostroLocal.serializer(), local))
        }
    }

    suspend fun local(): RostroLocal? = withContext(io) { leerLocal() }

    /**
     * Consulta al servidor y deja la referencia lista (descarga + preparacion
     * local).
     */
    suspend fun preparar(): RostroLocal = candado.withLock {
        // The id is captured before the network calls so that the save below can tell whether the
        // session changed meanwhile.
        val id = empleado() ?: error("Sin sesión")
        val remoto = api.miRostro()
        val previo = withContext(io) { leerLocal() }
        // Receives the previous and the server reference plus the model, and yields null when
        // nothing could be prepared now.
        val preparada = prepararEntrada(
            previo?.referencia,
            remoto.referencia,
            remoto.comparacion.modelo,
            motor,
            api::descargar
        )
        // Consent always comes from the server, while a postponed document id is carried over from
        // the previous record.
        val local = RostroLocal(
            empleadoId = id,
            // Si no se pudo preparar ahora, conserva la anterior.
            referencia = preparada ?: previo?.referencia,
            consentimiento = remoto.consentimiento,
            consentimientoPospuesto = previo?.consentimientoPospuesto,
            parametros = remoto.comparacion,
            consultadoMs = ahoraMs()
        )
        // If another employee logged in, or the session ended, during the download, the record is
        // returned but not saved.
        withContext(io) { if (empleado() == id) guardarLocal(local) }
        local
    }

    /**
     * Consulta/prepara solo si hace falta: con una consulta reciente y
     * referencia local no hace nada. Devuelve false si la preparacion falla.
     */
    suspend fun prepararSiHaceFalta(vigenciaMs: Long): Boolean {
        val local = local()
        val edad = local?.consultadoMs?.let { ahoraMs() - it }
        // With vigenciaMs = 600000 and a check 300000 ms ago that left a reference, nothing is
        // fetched. A negative age, such as after a clock change, falls outside the range and
        // forces a refresh.
        if (local != null && edad != null && edad in 0 until vigenciaMs && local.referencia != null) {
            return true
        }
        return try {
            preparar()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The checks run in a fixed order: session, comparator availability, active lockout, stored
     * record, then reference state. A lockout is reported as NO_COINCIDE together with its end
     * time.
     */
    suspend fun preparacion(): PreparacionRostro = withContext(io) {
        val id = empleado() ?: return@withContext PreparacionRostro.Bloqueo(MotivoBloqueo.NO_PREPARADA)
        if (!motor.disponible) return@withContext PreparacionRostro.Bloqueo(MotivoBloqueo.SIN_COMPARADOR)
        intentos.bloqueadoHasta(id, ahoraMs())?.let { hasta ->
            return@withContext PreparacionRostro.Bloqueo(MotivoBloqueo.NO_COINCIDE, hasta)
        }
        val local = leerLocal() ?: return@withContext PreparacionRostro.Bloqueo(MotivoBloqueo.NO_PREPARADA)
        // Any estado other than the two named strings is treated as usable, but if vectores()
        // yields null the result is still NO_PREPARADA.
        when (val ref = local.referencia) {
            null -> PreparacionRostro.Bloqueo(MotivoBloqueo.NO_PREPARADA)
            else -> when (ref.estado) {
                "sin_referencia" -> PreparacionRostro.Bloqueo(MotivoBloqueo.SIN_REFERENCIA)
                "invalida" -> PreparacionRostro.Bloqueo(
                    MotivoBloqueo.REFERENCIA_INVALIDA,
                    referenciaId = ref.referenciaId,
                    detalle = ref.motivo
                )
                else -> ref.vectores()?.let { PreparacionRostro.Lista(it, local.parametros) }
                    ?: PreparacionRostro.Bloqueo(MotivoBloqueo.NO_PREPARADA)
            }
        }
    }

    /** Consentimiento segun la ultima consulta al servidor. */
    suspend fun consentimiento(): EstadoConsentimiento = withContext(io) {
        // A record with no consultadoMs was created by actualizar before any server query, so its
        // consent counts as unknown.
        val consentimiento = leerLocal()?.takeIf { it.consultadoMs != null }?.consentimiento
        when {
            consentimiento == null -> EstadoConsentimiento.Desconocido
            consentimiento.aceptado -> EstadoConsentimiento.Aceptado
            else -> EstadoConsentimiento.Pendiente(consentimiento.documentoId)
        }
    }

    /** Guarda localmente la aceptacion, sin consultar al servidor. */
    suspend fun consentimientoAceptado(documentoId: String, version: Int) {
        // When no record exists yet, this creates one without consultadoMs, so consentimiento()
        // still reports Desconocido until preparar runs.
        actualizar { local ->
            local.copy(consentimiento = ConsentimientoRostro(documentoId, version, true))
        }
    }

    suspend fun posponerConsentimiento(documentoId: String) {
        actualizar { it.copy(consentimientoPospuesto = documentoId) }
    }

    suspend fun consentimientoPospuesto(): String? = local()?.consentimientoPospuesto

    private suspend fun actualizar(transformar: (RostroLocal) -> RostroLocal) {
        withContext(io) {
            val id = empleado() ?: return@withContext
            // Missing or undecodable data starts from an empty record for the current employee, so
            // a transform never receives another account's data.
            val local = leerLocal() ?: RostroLocal(empleadoId = id)
            guardarLocal(transformar(local))
        }
    }

    /**
     * Compara una captura viva contra la referencia. Una captura invalida o que
     * no coincide cuenta como fallo; sin comparador no suma intentos.
     */
    suspend fun comparar(
        jpeg: ByteArray,
        lista: PreparacionRostro.Lista,
        tipo: TipoChecada
    ): ResultadoComparacion {
        // With no session the result is SinComparador, which adds no attempt.
        val id = empleado() ?: return ResultadoComparacion.SinComparador
        val parametros = lista.parametros
        return when (val c = motor.analizar(jpeg, CriteriosRostro.CAPTURA)) {
            AnalisisRostro.NoDisponible -> ResultadoComparacion.SinComparador
            is AnalisisRostro.Invalido -> fallo(id, lista, tipo, similitud = null, capturaInvalida = true)
            is AnalisisRostro.Valido -> {
                val sim = lista.referencia.similitud(c.vector)
                // A similarity at or above umbral counts as a match and is recorded as a success
                // with the counter.
                if (sim >= parametros.umbral) {
                    withContext(io) { intentos.exito(id) }
                    ResultadoComparacion.Coincide(sim)
                } else {
                    fallo(id, lista, tipo, similitud = sim, capturaInvalida = false)
                }
            }
        }
    }

    private suspend fun fallo(
        id: String,
        lista: PreparacionRostro.Lista,
        tipo: TipoChecada,
        similitud: Float?,
        capturaInvalida: Boolean
    ): ResultadoComparacion.NoCoincide {
        val parametros = lista.parametros
        val ahora = ahoraMs()
        val estado = withContext(io) {
            // bloqueoMin is in minutes, so 5 becomes 300000 ms of lockout once the configured
            // number of attempts is reached.
            intentos.fallo(id, ahora, parametros.intentos, parametros.bloqueoMin * 60_000L)
        }
        encolar(
            RechazoRostro(
                idCliente = nuevoId(),
                episodioId = estado.episodioId,
                intento = estado.fallos.coerceAtMost(20),
                motivo = if (capturaInvalida) "captura_invalida" else "no_coincide",
                tipoChecada = tipo,
                similitudBloqueada = similitud,
                umbral = parametros.umbral,
                referenciaId = lista.referencia.referenciaId,
                bloqueado = estado.bloqueadoHastaMs != null,
                ocurridoEn = IsoUtc.formatear(ahora)
            )
        )
        return ResultadoComparacion.NoCoincide(
            similitud, estado.fallos, parametros.intentos, estado.bloqueadoHastaMs, capturaInvalida
        )
    }

    /** Registra en la cola un rechazo no evaluado (motivo/estado de la gate). */
    suspend fun registrarBloqueo(bloqueo: PreparacionRostro.Bloqueo, tipo: TipoChecada) {
        // These two motives are not queued here; NO_COINCIDE is the lockout state produced by
        // failures that fallo already recorded.
        if (bloqueo.motivo == MotivoBloqueo.NO_PREPARADA || bloqueo.motivo == MotivoBloqueo.NO_COINCIDE) return
        val id = empleado() ?: return
        val ahora = ahoraMs()
        // The attempt is recorded without a comparison, only to obtain an episode and count for
        // the report.
        val estado = withContext(io) { intentos.intentoSinComparar(id, ahora) }
        encolar(
            RechazoRostro(
                idCliente = nuevoId(),
                episodioId = estado.episodioId,
                intento = estado.fallos.coerceAtMost(20),
                motivo = bloqueo.motivo.clave,
                detalle = bloqueo.detalle,
                tipoChecada = tipo,
                referenciaId = bloqueo.referenciaId,
                bloqueado = true,
                ocurridoEn = IsoUtc.formatear(ahora)
            )
        )
    }

    private suspend fun encolar(rechazo: RechazoRostro) =
        withContext(io) { cola.agregar(rechazo) }

    suspend fun rechazosPendientes(): List<RechazoRostro> =
        withContext(io) { cola.pendientes() }

    /** Envia los rechazos pendientes al servidor. */
    suspend fun enviarRechazos(): Int {
        if (empleado() == null) return 0
        // The sender returns the idCliente values from the server response, which tie results back
        // to queued rejections.
        return cola.enviar { lote -> api.enviarRechazos(lote).resultados.map { it.idCliente } }
    }

    /** Descarga la foto de la referencia actual. */
    suspend fun miFoto(): ByteArray? {
        // Always asks the server and never reads the local record; returns null when the server
        // reports no reference.
        val referencia = api.miRostro().referencia ?: return null
        return api.descargar(referencia.url)
    }

    /** Borra referencia, intentos y cola. */
    suspend fun borrar() {
        withContext(io) {
            // A storage failure here is ignored, so attempts and the queue are still cleared.
            runCatching { almacen.guardar(CLAVE_LOCAL, null) }
            intentos.borrar()
            cola.borrar()
        }
    }

    companion object {
        const val CLAVE_LOCAL = "rostro.referencia"
        const val CLAVE_INTENTOS = "rostro.intentos"
        const val CLAVE_RECHAZOS = "rostro.rechazos"
        /**
         * Ten minutes is 600000 ms, and six hours is 21600000 ms.
         */
        const val VIGENCIA_INICIO_MS = 10 * 60_000L
        const val VIGENCIA_FONDO_MS = 6 * 60 * 60_000L
    }
}
