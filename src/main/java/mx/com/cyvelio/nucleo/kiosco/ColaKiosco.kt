/*
 * Keeps a local queue of kiosk check-ins in a SQLDelight table. Each full record is stored
 * encrypted with the local cipher, next to plain columns that the queries filter on: client id,
 * kiosk, employee, creation time, photo path and state, status, attempts and error. Every read
 * passes rows through convertir, which decrypts them, checks each record against its row and
 * returns null for unusable rows, so lists and the observed flow leave those rows out. Transitions
 * such as rejecting or finishing re-encrypt the record with its PIN removed. Photo files are never
 * touched here; methods that drop rows return the photo paths so the caller can delete them.
 */
package mx.com.cyvelio.nucleo.kiosco

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.cola.ErrorCola
import mx.com.cyvelio.nucleo.cola.EstadoCola
import mx.com.cyvelio.nucleo.cola.EstadoFoto
import mx.com.cyvelio.nucleo.cripto.CifradorLocal
import mx.com.cyvelio.nucleo.cripto.DatosIlegibles
import mx.com.cyvelio.nucleo.db.BaseLocal
import mx.com.cyvelio.nucleo.db.Checada_kiosco
import mx.com.cyvelio.nucleo.db.KioscoQueries

/** Cola local de checadas del Modo Kiosco (tabla `checada_kiosco`). */
class ColaKiosco(driver: SqlDriver, private val cifrador: CifradorLocal) {

    /**
     * All reads and writes go through this one generated query object, so the transactions below
     * group calls made on it.
     */
    private val q = BaseLocal(driver).kioscoQueries

    /** Encola una checada completa (cuerpo cifrado + metadatos en claro). */
    fun encolar(c: ChecadaKioscoGuardada, creadaMs: Long) = insertar(c, null, creadaMs)

    /** Escritura en el formato de la versión anterior. */
    internal fun encolarComoVersionAnterior(
        c: ChecadaKioscoGuardada,
        fotoRuta: String,
        creadaMs: Long,
    ) = insertar(c, fotoRuta, creadaMs)

    /** Terminación en el formato de la versión anterior: guarda el resultado y borra el PIN. */
    internal fun marcarEnviadaComoVersionAnterior(
        e: ElementoColaKiosco,
        resultado: ResultadoChecada,
    ) {
        // The record is re-encrypted with the PIN removed from its body. It replaces the stored
        // content in the same update that stores the encrypted result.
        val sinPin = e.checada.copy(cuerpo = e.checada.cuerpo.sinPin())
        q.marcarEnviada(
            cifrar(ResultadoChecada.serializer(), resultado),
            cifrar(ChecadaKioscoGuardada.serializer(), sinPin),
            e.idCliente,
        )
    }

    /**
     * This is the only insert path. The photo state follows from the path: null gives SIN_FOTO and
     * any non-null path gives PENDIENTE.
     */
    private fun insertar(c: ChecadaKioscoGuardada, fotoRuta: String?, creadaMs: Long) {
        q.insertar(
            id_cliente = c.cuerpo.idCliente,
            kiosco_id = c.kioscoId,
            empleado_id = c.cuerpo.empleadoId,
            creada_ms = creadaMs,
            contenido = cifrar(ChecadaKioscoGuardada.serializer(), c),
            foto_ruta = fotoRuta,
            foto_estado = if (fotoRuta != null) EstadoFoto.PENDIENTE.clave else EstadoFoto.SIN_FOTO.clave,
        )
    }

    /** Siguiente lote enviable del kiosco, de hasta [limite] checadas. */
    fun porEnviar(kioscoId: String, ahoraMs: Long, limite: Int): List<ElementoColaKiosco> =
        q.porEnviar(kioscoId, ahoraMs, limite.toLong())
            .executeAsList().mapNotNull { convertir(it) }

    /**
     * Borra de golpe las enviadas y devuelve las rutas de sus fotos para que el llamador las
     * remueva del almacén (la cola no toca archivos).
     */
    fun terminarEnviadas(): List<String> = q.transactionWithResult {
        // Paths are collected before the delete, inside the same transaction, so the returned list
        // matches the rows removed; rows without a photo add nothing.
        val fotos = q.enviadas().executeAsList().mapNotNull { it.foto_ruta }
        q.eliminarEnviadas()
        fotos
    }

    /** Quita la foto de una checada (el llamador borra el archivo). Devuelve su ruta, si la había. */
    fun quitarFoto(idCliente: String): String? = q.transactionWithResult {
        // Returns the path that was read before clearing it; an unknown id or a row without a
        // photo yields null and changes nothing.
        val ruta = q.porId(idCliente).executeAsOneOrNull()?.foto_ruta
        if (ruta != null) q.quitarFoto(idCliente)
        ruta
    }

    fun todas(): List<ElementoColaKiosco> = q.todas().executeAsList().mapNotNull { convertir(it) }

    /**
     * Null when no row matches or when the matching row cannot be read.
     */
    fun porId(idCliente: String): ElementoColaKiosco? = q.porId(idCliente).executeAsOneOrNull()?.let(::convertir)

    /**
     * Emits again whenever the table changes, running the query on the given dispatcher; rows that
     * convertir rejects are left out of each emission.
     */
    fun observar(despachador: CoroutineDispatcher): Flow<List<ElementoColaKiosco>> =
        q.todas().asFlow().mapToList(despachador).map { filas -> filas.mapNotNull(::convertir) }

    /**
     * The count is computed by the query, which always yields one row, so executeAsOne is used.
     */
    fun porResolver(kioscoId: String): Long = q.contarPorResolver(kioscoId).executeAsOne()

    /**
     * Null when the query returns no row or its column is null.
     */
    fun proximoIntentoMs(kioscoId: String): Long? = q.proximoIntento(kioscoId).executeAsOneOrNull()?.proximo

    // --- Transiciones ---

    /**
     * Rechaza una checada.
     *
     * Por defecto BORRA el PIN cifrado del cuerpo. Con [conservarPin] el cuerpo queda intacto y
     * se reprograma el sondeo a [proximoSondeoMs].
     */
    fun marcarRechazada(
        e: ElementoColaKiosco,
        error: ErrorCola,
        conservarPin: Boolean = false,
        proximoSondeoMs: Long = 0L,
    ) {
        // When the PIN is kept, only the status and error columns change and the next poll time is
        // set; the encrypted content stays as it is.
        if (conservarPin) {
            // Se reprograma el sondeo en el mismo UPDATE.
            q.marcarRechazada(
                proximoSondeoMs,
                error.status?.toLong(),
                error.codigo,
                error.detalle,
                e.idCliente,
            )
        } else {
            // Otherwise the body is stripped of its PIN and re-encrypted, and the new content
            // replaces the stored one together with the error fields.
            val sinPin = e.checada.copy(cuerpo = e.checada.cuerpo.sinPin())
            q.marcarRechazadaSinPin(
                contenido = cifrar(ChecadaKioscoGuardada.serializer(), sinPin),
                error_status = error.status?.toLong(),
                error_codigo = error.codigo,
                error_detalle = error.detalle,
                id_cliente = e.idCliente,
            )
        }
    }

    /** Reprograma el próximo intento, con el error que lo motivó si lo hay. */
    fun programarReintento(idCliente: String, proximoMs: Long, error: ErrorCola?) =
        q.programarReintento(proximoMs, error?.status?.toLong(), error?.codigo, error?.detalle, idCliente)

    /** Rechaza las checadas pendientes que pertenecen a un kiosco distinto de [kioscoId]. */
    fun rechazarDeOtroKiosco(kioscoId: String) = q.rechazarDeOtroKiosco(kioscoId)

    /** Reactiva manualmente una rechazada. */
    fun reintentarRechazada(idCliente: String) = q.reactivar(idCliente)

    // --- Suspendidas ---

    /** Reencola las suspendidas del kiosco y devuelve cuántas filas cambiaron. */
    fun reencolarSuspendidas(kioscoId: String, desdeMs: Long): Long = q.transactionWithResult {
        // cambios is read in the same transaction right after the update, so the count belongs to
        // that statement.
        q.reencolarSuspendidas(kioscoId, desdeMs)
        q.cambios().executeAsOne()
    }

    /** Suspendida del kiosco que toca sondear, si la hay. */
    fun sondeoSuspendida(kioscoId: String, desdeMs: Long, ahoraMs: Long): ElementoColaKiosco? =
        q.sondeoSuspendida(kioscoId, desdeMs, ahoraMs).executeAsOneOrNull()?.let(::convertir)

    /**
     * Checadas que aún NO se han terminado de enviar, con los datos legibles de su cuerpo
     * cuando se puede descifrar.
     */
    fun sinEnviar(): List<SinEnviarKiosco> {
        // Each row is converted once into a map keyed by client id. Rows that cannot be read map
        // to null, so their name, type and device time come out null, but their id and creation
        // time are still listed.
        val cuerpos = q.sinEnviar().executeAsList().associate { it.id_cliente to convertir(it) }
        return q.sinEnviar().executeAsList().map { f ->
            val c = cuerpos[f.id_cliente]
            SinEnviarKiosco(f.id_cliente, c?.nombreCorto, c?.tipo, c?.horaDispositivo, f.creada_ms)
        }
    }

    /**
     * ¿Hay alguna checada sin enviar de [empleadoId] en CUALQUIER kiosco? La comparación no
     * distingue mayúsculas y se hace en memoria sobre las filas sin enviar.
     */
    fun hayPendientesDe(empleadoId: String): Boolean =
        q.sinEnviar().executeAsList().any { it.empleado_id.equals(empleadoId, ignoreCase = true) }

    /** Elimina una checada de la cola. */
    fun eliminar(idCliente: String) = q.eliminar(idCliente)

    /** Vacía el buffer y devuelve las rutas de foto (el llamador borra los archivos). */
    fun vaciar(): List<String> = q.transactionWithResult {
        q.todas().executeAsList().mapNotNull { it.foto_ruta }.also { q.eliminarTodas() }
    }

    /**
     * Descifra y valida una fila. Si la llave ya no sirve ([DatosIlegibles]) o el contenido no
     * se puede leer o no corresponde a la fila, la marca rechazada como ilegible y la omite.
     * Cualquier otro error al descifrar solo la omite, sin tocarla.
     */
    private fun convertir(f: Checada_kiosco): ElementoColaKiosco? {

        // Descifra.
        val bytes = try {
            // DatosIlegibles falls through with null so that the row is marked unreadable below;
            // any other exception returns at once without touching the row.
            cifrador.descifrar(f.contenido)
        } catch (_: DatosIlegibles) {
            null
        } catch (_: Exception) {
            return null
        }

        // A decoded record is accepted only if its client id, employee id and kiosk id equal the
        // row's plain columns; a mismatch is handled the same as unreadable data.
        val guardada = bytes?.let { b ->
            runCatching { jsonNucleo.decodeFromString(ChecadaKioscoGuardada.serializer(), b.decodeToString()) }
                .getOrNull()
                ?.takeIf { it.cuerpo.idCliente == f.id_cliente && it.cuerpo.empleadoId == f.empleado_id && it.kioscoId == f.kiosco_id }
        }

        // No se pudo leer.
        if (guardada == null) {

            // Comparing the stored code means a row is marked only once; an already flagged row is
            // skipped on later reads. The mark sets the next attempt to 0 and the status to null.
            if (f.error_codigo != CODIGO_ILEGIBLE) {
                q.marcarRechazada(
                    0L,
                    null,
                    CODIGO_ILEGIBLE,
                    "No se pudo leer la checada guardada en esta tablet",
                    f.id_cliente,
                )
            }

            return null
        }

        // An error object is built only when a code or status is present. A stored result that
        // fails to decrypt or decode becomes null instead of dropping the row.
        return ElementoColaKiosco(
            idCliente = f.id_cliente,
            kioscoId = f.kiosco_id,
            empleadoId = f.empleado_id,
            creadaMs = f.creada_ms,
            checada = guardada,
            fotoRuta = f.foto_ruta,
            fotoEstado = EstadoFoto.de(f.foto_estado),
            estado = EstadoCola.de(f.estado),
            intentos = f.intentos.toInt(),
            proximoIntentoMs = f.proximo_intento_ms,
            error = if (f.error_codigo == null && f.error_status == null) null else
                ErrorCola(f.error_status?.toInt(), f.error_codigo, f.error_detalle),
            resultado = f.resultado?.let { runCatching { descifrar(ResultadoChecada.serializer(), it) }.getOrNull() },
        )
    }

    /**
     * Values are serialized to JSON with the shared configuration, turned into UTF-8 bytes and
     * then encrypted; descifrar undoes the same steps in reverse order.
     */
    private fun <T> cifrar(s: KSerializer<T>, valor: T): ByteArray =
        cifrador.cifrar(jsonNucleo.encodeToString(s, valor).encodeToByteArray())

    private fun <T> descifrar(s: KSerializer<T>, datos: ByteArray): T =
        jsonNucleo.decodeFromString(s, cifrador.descifrar(datos).decodeToString())

    /**
     * The code stored for unreadable rows, which convertir compares against so it does not mark
     * the same row twice.
     */
    private companion object {
        /** Código de error propio del motor para una fila que no se puede leer. */
        const val CODIGO_ILEGIBLE = "cola_ilegible"
    }
}
