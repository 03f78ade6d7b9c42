/*
 * Records a time check for the current session's employee. It builds a canonical payload from the
 * request and the official clock, dropping invalid location, BSSID and QR values, then signs it
 * and stores it in the queue before trying an immediate sync. The result comes from the sync
 * outcome recorded for the new client id, not from the sync call itself. If the check is still
 * queued afterwards, a deferred sync is scheduled. Signing and queue access run on the injected IO
 * dispatcher.
 */
package mx.com.cyvelio.nucleo.checadas

import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.cadena.PayloadFirma
import mx.com.cyvelio.nucleo.cola.ChecadaGuardada
import mx.com.cyvelio.nucleo.cola.ColaChecadas
import mx.com.cyvelio.nucleo.cripto.aBase64
import mx.com.cyvelio.nucleo.cripto.FirmadorDispositivo
import mx.com.cyvelio.nucleo.reloj.RelojOficial
import mx.com.cyvelio.nucleo.sesion.EstadoSesion
import mx.com.cyvelio.nucleo.sesion.GestorSesion
import mx.com.cyvelio.nucleo.sesion.SesionGuardada
import mx.com.cyvelio.nucleo.sincronizacion.Desenlace
import mx.com.cyvelio.nucleo.sincronizacion.MotivoDetencion
import mx.com.cyvelio.nucleo.sincronizacion.ProgramadorSincronizacion
import mx.com.cyvelio.nucleo.sincronizacion.ResumenSincronizacion
import mx.com.cyvelio.nucleo.sincronizacion.Sincronizador

/**
 * Fachada de checado. [checar] toma la [SesionGuardada] actual, firma el
 * [PayloadFirma] canónico, lo encola e intenta sincronizar de inmediato.
 * Nunca lanza por falla de red:
 *
 * - Listo            → [ResultadoChecar.Registrada]
 * - Rechazada        → [ResultadoChecar.Rechazada]
 * - sin conexión     → [ResultadoChecar.Guardada]
 *
 * [esperaEnLineaMs] acota el intento en línea; `null` = sin tope.
 *
 * Reglas de higiene aplicadas antes de firmar: coordenadas fuera de rango
 * → null, BSSID de relleno o inválido → null, tokens vacíos → null,
 * precisión capada a 100 km.
 */
class ServicioChecadas(
    private val sesion: GestorSesion,
    private val reloj: RelojOficial,
    private val firmador: FirmadorDispositivo,
    private val cola: ColaChecadas,
    private val sincronizador: Sincronizador,
    private val programador: ProgramadorSincronizacion,
    private val io: CoroutineDispatcher,
    /** Espera máxima del intento en línea. `null` = sin tope. */
    private val esperaEnLineaMs: Long? = 5_000L,
) {

    /** Firma, encola y sincroniza una checada. Requiere sesión registrada ([ErrorNucleo.SinSesion]). */
    suspend fun checar(s: SolicitudChecada): ResultadoChecar {
        // With no session, an unavailable store is reported as AlmacenNoDisponible and every other
        // state as SinSesion; nothing is signed or queued in either case.
        val sesionActual = sesion.actual() ?: throw if (sesion.estado.value is EstadoSesion.NoDisponible) {
            ErrorNucleo.AlmacenNoDisponible()
        } else {
            ErrorNucleo.SinSesion()
        }
        // Signing and queueing finish before any network work, so a failed or slow sync can't lose
        // the check.
        val payload = withContext(io) { firmarYEncolar(s, sesionActual.empleado.id) }
        // A timeout makes withTimeoutOrNull return null instead of throwing, so both a timeout and
        // a tolerated failure leave resumen null.
        val resumen: ResumenSincronizacion? = try {
            if (esperaEnLineaMs == null) sincronizador.sincronizar(forzar = true)
            else withTimeoutOrNull(esperaEnLineaMs) { sincronizador.sincronizar(forzar = true) }
        } catch (cancelada: CancellationException) {
            // Rethrown before the generic catch so that cancelling the caller is not swallowed as
            // a sync failure.
            throw cancelada
        } catch (tolerada: Exception) {
            // Falla del intento en línea: la checada ya quedó en cola.
            null
        }
        // The outcome is looked up by client id whether or not the sync ran. A null result means
        // no server answer is known, so the check counts as saved.
        val resultado = when (val desenlace = sincronizador.desenlace(payload.idCliente)) {
            is Desenlace.Registrada -> ResultadoChecar.Registrada(
                idCliente = payload.idCliente,
                tipo = s.tipo,
                resultado = desenlace.resultado,
            )
            is Desenlace.Rechazada -> ResultadoChecar.Rechazada(
                idCliente = payload.idCliente,
                tipo = s.tipo,
                status = desenlace.rechazo.status,
                codigo = desenlace.rechazo.codigo,
                detalle = desenlace.rechazo.detalle,
            )
            // When resumen is null because of a timeout or an exception, the stop reason defaults
            // to SIN_CONEXION.
            null -> ResultadoChecar.Guardada(
                idCliente = payload.idCliente,
                tipo = s.tipo,
                horaDispositivo = payload.horaDispositivo,
                motivo = resumen?.detenidaPor ?: MotivoDetencion.SIN_CONEXION,
            )
        }
        // Rechazos por secuencia: se descarta la fila rechazada de la cola.
        if (resultado is ResultadoChecar.Rechazada && resultado.codigo in CODIGOS_SECUENCIA) {
            // Only the codes in CODIGOS_SECUENCIA remove the row. Other rejection codes leave the
            // queue untouched here.
            withContext(io) { cola.descartarRechazada(payload.idCliente) }
        }
        // A rejection returns early and never schedules a deferred sync.
        if (resultado is ResultadoChecar.Rechazada) return resultado
        // Si la checada sigue en cola, se programa la sincronización diferida.
        val pendiente = withContext(io) { cola.porId(payload.idCliente) != null }
        // Scheduling depends on whether the row is still in the queue, not on the result type.
        if (pendiente) programador.programar()
        return resultado
    }

    /**
     * Firma el payload canónico y lo mete a la cola. Uso interno; el
     * contrato público es [checar].
     */
    internal suspend fun firmarYEncolar(
        s: SolicitudChecada,
        empleadoId: String,
    ): PayloadFirma {
        // A fresh random UUID becomes idCliente. checar uses it to find both the sync outcome and
        // the queued row.
        val payload = construir(s, empleadoId, Uuid.random().toString())
        val firma = try {
            // Any failure other than cancellation is wrapped in ErrorNucleo.Llave, and nothing is
            // queued.
            firmador.firmar(payload.bytesFirma())
        } catch (cancelada: CancellationException) {
            throw cancelada
        } catch (llave: Exception) {
            throw ErrorNucleo.Llave(llave)
        }
        // The stored body carries the Base64 signature and the face data, and guardadaEn comes
        // from the official clock's epoch time.
        cola.encolar(
            checada = ChecadaGuardada(
                empleadoId = empleadoId,
                cuerpo = payload.aCuerpo(
                    firmaBase64 = aBase64(firma),
                    rostro = s.rostro,
                ),
            ),
            creadaMs = reloj.ahoraEpochMs(),
        )
        // The payload is returned so checar can use its idCliente and horaDispositivo.
        return payload
    }

    /**
     * Monta el payload canónico aplicando las reglas de higiene.
     */
    internal fun construir(
        s: SolicitudChecada,
        empleadoId: String,
        idCliente: String,
    ): PayloadFirma {
        // One reading supplies device time, monotonic time, boot id and the sync fields, so they
        // all match each other.
        val lectura = reloj.lectura()
        val ubicacion = s.ubicacion?.takeIf { loc ->
            loc.lat in -90.0..90.0 && loc.lng in -180.0..180.0
        }
        // A single out-of-range coordinate drops latitude, longitude and precision together; for
        // example, lat 91.0 makes all three null. ubicacionSimulada still reads the raw location.
        // A valid lat of 19.4326084 becomes 19432608 microdegrees. A precision of 150000.4 rounds
        // to 150000 and is capped at 100000, while NaN or a negative value becomes null.
        return PayloadFirma(
            idCliente = idCliente,
            empleadoId = empleadoId,
            tipo = s.tipo,
            horaDispositivo = lectura.horaDispositivo,
            relojMonotonicoMs = lectura.relojMonotonicoMs,
            idArranque = lectura.idArranque,
            horaServidorSync = lectura.sync?.horaServidorSync,
            monotonicoSyncMs = lectura.sync?.monotonicoSyncMs,
            idArranqueSync = lectura.sync?.idArranque,
            latMicro = ubicacion?.let { aMicrogrados(it.lat) },
            lngMicro = ubicacion?.let { aMicrogrados(it.lng) },
            precisionM = ubicacion?.precisionM
                ?.takeIf { it.isFinite() && it >= 0 }
                ?.roundToInt()
                ?.coerceAtMost(PRECISION_MAXIMA_M),
            wifiBssid = normalizarBssid(s.wifiBssid),
            qrToken = normalizarQr(s.qrToken),
            fotoSha256 = null,
            pruebaVidaOk = s.pruebaVidaOk,
            ubicacionSimulada = s.ubicacion?.simulada ?: false,
        )
    }

    companion object {
        /**
         * Cap for precisionM in meters: 100000 m equals 100 km.
         */
        const val PRECISION_MAXIMA_M = 100_000

        /** Códigos de rechazo por secuencia. */
        val CODIGOS_SECUENCIA = setOf("checada_fuera_de_secuencia", "turno_cerrado")
        /**
         * Only lowercase hex pairs joined by ':' match, which is why normalizarBssid lowercases
         * and turns '-' into ':' first; " AA-BB-CC-DD-EE-FF " becomes "aa:bb:cc:dd:ee:ff".
         */
        private val BSSID = Regex("""^([0-9a-f]{2}:){5}[0-9a-f]{2}$""")
        /**
         * These values are compared after normalization, so uppercase or hyphenated forms of them
         * are rejected too.
         */
        private val BSSID_FALSOS = setOf("02:00:00:00:00:00", "00:00:00:00:00:00", "ff:ff:ff:ff:ff:ff")
        /**
         * The limit applies after trimming. A 121-character token becomes null rather than being
         * truncated.
         */
        const val QR_MAXIMO = 120

        /** Grados → microgrados enteros redondeados. */
        fun aMicrogrados(grados: Double): Int = (grados * 1_000_000.0).roundToLong().toInt()

        /** BSSID canónico (minúsculas y `:`) o null si no es válido o es un valor de relleno. */
        fun normalizarBssid(b: String?): String? =
            b?.trim()?.lowercase()?.replace('-', ':')?.takeIf { it.matches(BSSID) && it !in BSSID_FALSOS }

        /** Token no vacío y acotado, o null. */
        fun normalizarQr(q: String?): String? =
            q?.trim()?.takeIf { it.isNotEmpty() && it.length <= QR_MAXIMO }
    }
}
