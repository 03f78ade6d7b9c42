/*
 * Keeps a queue of clock-in records in a local SQL table, storing each record and its send result
 * as encrypted JSON next to plain columns for ids, state, photo and retry data. Writes go through
 * insertar and cifrar. Reads go through convertir, which uses leer to decrypt the row and to check
 * the payload against its plain columns. When a row can't be read, convertir marks it rejected in
 * the table, so even read methods can write. Methods that drop photo references read the paths and
 * change the rows in one transaction, then return the paths so the caller deletes the files
 * afterwards.
 */
package mx.com.cyvelio.nucleo.cola

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.cripto.CifradorLocal
import mx.com.cyvelio.nucleo.cripto.DatosIlegibles
import mx.com.cyvelio.nucleo.db.BaseLocal
import mx.com.cyvelio.nucleo.db.Checada_cola

/**
 * La cola de checadas sobre la BD local (tabla `checada_cola`).
 *
 * La checada y su resultado se guardan cifrados con el [cifrador] y se leen descifrados.
 *
 * Las operaciones que quitan fotos o filas con foto devuelven las rutas ([FotoPorBorrar]) en la
 * misma transacción, para que el llamador borre los archivos.
 */
class ColaChecadas(driver: SqlDriver, private val cifrador: CifradorLocal) {

    /**
     * Every query and transaction in the class goes through this single colaQueries built on the
     * given driver, so the transactionWithResult blocks below group its statements.
     */
    private val colaQueries = BaseLocal(driver).colaQueries

    /**
     * The result is serialized to JSON and encrypted by cifrar under the row's idCliente.
     * convertir later decrypts it into ElementoCola.resultado, which becomes null if that
     * decryption fails.
     */
    internal fun marcarEnviadaComoVersionAnterior(
        idCliente: String,
        resultado: ResultadoChecada,
    ) = colaQueries.marcarEnviada(
        resultado = cifrar(ResultadoChecada.serializer(), resultado),
        id_cliente = idCliente,
    )

    /** Encola la [checada] con su [creadaMs]. */
    fun encolar(
        checada: ChecadaGuardada,
        creadaMs: Long,
    ) {
        // Passing a null path makes insertar store the SIN_FOTO photo state.
        insertar(checada = checada, fotoRuta = null, creadaMs = creadaMs)
    }

    /** Encola una checada con su foto en [fotoRuta] (foto `PENDIENTE`). */
    internal fun encolarComoVersionAnterior(
        checada: ChecadaGuardada,
        fotoRuta: String,
        creadaMs: Long,
    ) = insertar(checada = checada, fotoRuta = fotoRuta, creadaMs = creadaMs)

    /**
     * The photo state comes only from whether a path is given: fotoRuta "a.jpg" stores the
     * PENDIENTE clave, and null stores the SIN_FOTO clave.
     */
    private fun insertar(
        checada: ChecadaGuardada,
        fotoRuta: String?,
        creadaMs: Long,
    ) {
        // idCliente and empleadoId are stored in plain columns beside the encrypted payload. leer
        // compares them with the decrypted content to detect a payload that doesn't belong to its
        // row.
        colaQueries.insertar(
            id_cliente = checada.cuerpo.idCliente,
            empleado_id = checada.empleadoId,
            creada_ms = creadaMs,
            contenido = cifrar(ChecadaGuardada.serializer(), checada),
            foto_ruta = fotoRuta,
            foto_estado =
                if (fotoRuta != null) {
                    EstadoFoto.PENDIENTE.clave
                } else {
                    EstadoFoto.SIN_FOTO.clave
                },
        )
    }

    /**
     * Elementos por enviar de [empleadoId] a [ahoraMs], hasta [limite]; los que no se pueden
     * leer se omiten.
     */
    fun porEnviar(
        empleadoId: String,
        ahoraMs: Long,
        limite: Int,
    ): List<ElementoCola> =
        colaQueries
            .porEnviar(empleadoId, ahoraMs, limite.toLong())
            .executeAsList()
            .mapNotNull(::convertir)

    /**
     * Elimina las filas ya enviadas y devuelve las rutas de sus fotos, en una misma transacción,
     * para que el llamador borre los archivos.
     */
    fun terminarEnviadas(): List<FotoPorBorrar> =
        colaQueries.transactionWithResult {
            // The paths are read inside the transaction before the delete, because once the rows
            // are deleted their paths can't be read back. Sent rows without a photo are dropped by
            // mapNotNull.
            val archivos =
                colaQueries.enviadas().executeAsList().mapNotNull { enviada ->
                    enviada.foto_ruta?.let { FotoPorBorrar(enviada.id_cliente, it) }
                }
            // This runs only after the paths are captured, so the returned list describes the rows
            // this transaction removes.
            colaQueries.eliminarEnviadas()
            archivos
        }

    /**
     * Quita la referencia a la foto del elemento y devuelve su ruta (o null si no tenía) para que
     * el llamador borre el archivo. Lectura de la ruta y borrado de la referencia en una misma
     * transacción.
     */
    fun quitarFoto(idCliente: String): String? =
        colaQueries.transactionWithResult {
            // The result is null both when no row has this id and when the row has no photo. In
            // either case nothing is updated.
            val ruta = colaQueries.porId(idCliente).executeAsOneOrNull()?.foto_ruta
            if (ruta != null) {
                colaQueries.quitarFoto(idCliente)
            }
            ruta
        }

    /** Los elementos legibles de la cola, cada uno con su [EstadoCola]. */
    fun todas(): List<ElementoCola> = colaQueries.todas().executeAsList().mapNotNull(::convertir)

    /**
     * Returns null when no row matches or when convertir can't read the row; an unreadable row
     * also gets its rejection mark here.
     */
    fun porId(idCliente: String): ElementoCola? =
        colaQueries.porId(idCliente).executeAsOneOrNull()?.let(::convertir)

    /** Los elementos de la cola como flujo: re-emite cada vez que la tabla cambia. */
    fun observar(despachador: CoroutineDispatcher): Flow<List<ElementoCola>> =
        colaQueries
            .todas()
            .asFlow()
            .mapToList(despachador)
            .map { filas -> filas.mapNotNull(::convertir) }

    /** Las checadas marcadas ilegibles (por [convertir]) como flujo. */
    fun observarIlegibles(despachador: CoroutineDispatcher): Flow<List<ChecadaIlegible>> =
        colaQueries
            .ilegibles()
            .asFlow()
            .mapToList(despachador)
            .map { filas -> filas.map { ChecadaIlegible(it.id_cliente, it.empleado_id, it.creada_ms) } }

    /** Cantidad de checadas pendientes del empleado. */
    fun pendientesDe(empleadoId: String): Long = colaQueries.contarPendientesDe(empleadoId).executeAsOne()

    /** Checadas pendientes agrupadas por empleado: clave → cantidad. */
    fun pendientesPorEmpleado(): Map<String, Long> =
        colaQueries
            .pendientesPorEmpleado()
            .executeAsList()
            .associate { it.empleado_id to it.cantidad }

    /**
     * Rechaza las pendientes de otros empleados y elimina sus enviadas, en una transacción;
     * devuelve las fotos de esos elementos para que el llamador borre los archivos.
     */
    fun apartarDeOtros(empleadoId: String): List<FotoPorBorrar> =
        colaQueries.transactionWithResult {
            // Other employees' photos are collected before the rows are rejected and deleted,
            // since the deleted rows' paths are gone afterwards.
            val fotos =
                colaQueries.fotosDeOtros(empleadoId).executeAsList().mapNotNull { elemento ->
                    elemento.foto_ruta?.let { FotoPorBorrar(elemento.id_cliente, it) }
                }
            // Pending rows of other employees are rejected first, then their sent rows are
            // deleted, both inside the same transaction as the read above.
            colaQueries.rechazarPendientesDeOtro(empleadoId)
            colaQueries.eliminarEnviadasDeOtro(empleadoId)
            fotos
        }

    /**
     * Quita la referencia a las fotos ajenas y purga las filas ajenas según [limiteMs], en una
     * transacción; devuelve las fotos para que el llamador borre los archivos.
     */
    fun limpiarAjenas(limiteMs: Long): List<FotoPorBorrar> =
        colaQueries.transactionWithResult {
            // Foreign rows that have a photo are listed first. Each reference is then cleared one
            // by one by idCliente, so every listed path has lost its reference even if
            // purgarAjenas keeps that row.
            val fotos =
                colaQueries.fotosAjenas().executeAsList().mapNotNull { ajena ->
                    ajena.foto_ruta?.let { FotoPorBorrar(ajena.id_cliente, it) }
                }
            fotos.forEach { colaQueries.quitarFoto(it.idCliente) }
            // The purge runs after the references are cleared, and limiteMs decides which foreign
            // rows are removed.
            colaQueries.purgarAjenas(limiteMs)
            fotos
        }

    /** Reencola las checadas de [empleadoId] desde [desdeMs] tras activar; devuelve cuántas cambiaron. */
    fun reencolarTrasActivar(
        empleadoId: String,
        desdeMs: Long,
    ): Long =
        colaQueries.transactionWithResult {
            // cambios is read inside the same transaction right after the update, so the returned
            // count belongs to this requeue statement.
            colaQueries.reencolarTrasActivar(empleadoId, desdeMs)
            colaQueries.cambios().executeAsOne()
        }

    /** Reencola las suspendidas de [empleadoId] desde [desdeMs]; devuelve cuántas cambiaron. */
    fun reencolarSuspendidas(
        empleadoId: String,
        desdeMs: Long,
    ): Long =
        colaQueries.transactionWithResult {
            // The count is read in the same transaction as the update, as in reencolarTrasActivar.
            colaQueries.reencolarSuspendidas(empleadoId, desdeMs)
            colaQueries.cambios().executeAsOne()
        }

    /** El elemento suspendido de ese usuario que toca sondear, o null. */
    fun sondeoSuspendida(
        empleadoId: String,
        desdeMs: Long,
        ahoraMs: Long,
    ): ElementoCola? = colaQueries.sondeoSuspendida(empleadoId, desdeMs, ahoraMs).executeAsOneOrNull()?.let(::convertir)

    /** Cantidad de checadas por resolver de ese usuario. */
    fun porResolver(empleadoId: String): Long = colaQueries.contarPorResolver(empleadoId).executeAsOne()

    /** El próximo intento programado del usuario; null si no hay. */
    fun proximoIntentoMs(empleadoId: String): Long? = colaQueries.proximoIntento(empleadoId).executeAsOneOrNull()?.proximo

    /** Marca la checada como rechazada con su [error], sin borrarla. */
    fun marcarRechazada(
        idCliente: String,
        error: ErrorCola,
        proximoSondeoMs: Long = 0L,
    ): QueryResult<Long> =
        colaQueries.marcarRechazada(
            proximo_intento_ms = proximoSondeoMs,
            error_status = error.status?.toLong(),
            error_codigo = error.codigo,
            error_detalle = error.detalle,
            id_cliente = idCliente,
        )

    /** Programa el siguiente intento de la checada en [proximoMs], con el [error] que lo causó, si lo hay. */
    fun programarReintento(
        idCliente: String,
        proximoMs: Long,
        error: ErrorCola?,
    ): QueryResult<Long> =
        colaQueries.programarReintento(
            proximo_intento_ms = proximoMs,
            error_status = error?.status?.toLong(),
            error_codigo = error?.codigo,
            error_detalle = error?.detalle,
            id_cliente = idCliente,
        )

    /** Reactiva una checada rechazada. */
    fun reintentarRechazada(idCliente: String): QueryResult<Long> = colaQueries.reactivar(idCliente)

    /** Elimina la checada de la cola. */
    fun eliminar(idCliente: String): QueryResult<Long> = colaQueries.eliminar(idCliente)

    /** Descarta una checada rechazada; devuelve la ruta de su foto, o null. */
    fun descartarRechazada(idCliente: String): String? {
        // A missing row returns null without touching the table.
        val fila = colaQueries.porId(idCliente).executeAsOneOrNull() ?: return null
        // Only a row in the RECHAZADA state is deleted. Any other state returns null and the row
        // stays.
        if (fila.estado != EstadoCola.RECHAZADA.clave) return null
        // antes del delete: el borrado de filas no devuelve qué filas cubrió.
        colaQueries.eliminarRechazada(idCliente)
        // The path was read from the row fetched before the delete.
        return fila.foto_ruta
    }

    /**
     * Descifra y lee la checada guardada:
     * - [Lectura.Legible] → la checada se lee y corresponde a la fila.
     * - [Lectura.Ilegible] → los datos no se pueden descifrar o leer, o no corresponden a la fila.
     * - [Lectura.NoDisponible] → el descifrado falló por otra causa; la fila no se toca.
     */
    private fun leer(f: Checada_cola): Lectura {
        // Failures are split by type. DatosIlegibles means the stored bytes can't be decrypted and
        // yields Ilegible, which leads to a rejection mark. Any other exception yields
        // NoDisponible, which convertir skips without writing.
        val checada =
            try {
                cifrador.descifrar(f.contenido)
            } catch (_: DatosIlegibles) {
                return Lectura.Ilegible
            } catch (_: Exception) {
                return Lectura.NoDisponible
            }
        val guardada =
            try {
                // The decrypted bytes are decoded as UTF-8 JSON. A parse failure counts as
                // unreadable data, not as NoDisponible.
                jsonNucleo.decodeFromString(ChecadaGuardada.serializer(), checada.decodeToString())
            } catch (_: Exception) {
                return Lectura.Ilegible
            }
        // The payload must match its row's plain columns. For example, a row with id "A" whose
        // decrypted checada carries idCliente "B" is Ilegible.
        return if (guardada.cuerpo.idCliente != f.id_cliente || guardada.empleadoId != f.empleado_id) {
            Lectura.Ilegible
        } else {
            Lectura.Legible(guardada)
        }
    }

    /**
     * Having three outcomes lets convertir tell rows it must mark apart from rows it only skips.
     */
    private sealed interface Lectura {
        data class Legible(
            val checada: ChecadaGuardada,
        ) : Lectura

        data object Ilegible : Lectura

        data object NoDisponible : Lectura
    }

    /**
     * Every read method maps rows through here, and the callers' mapNotNull drops the nulls.
     * Because the Ilegible branch writes to the table, calls such as todas, porEnviar or observar
     * can update rows while they read.
     */
    internal fun convertir(f: Checada_cola): ElementoCola? {
        val contenido =
            when (val lectura = leer(f)) {
                is Lectura.Legible -> lectura.checada
                Lectura.NoDisponible -> return null
                Lectura.Ilegible -> {
                    // Marca la fila como rechazada por ilegible una sola vez.
                    if (f.error_codigo != CODIGO_ILEGIBLE) {
                        // The mark has next attempt 0 and no status, since it comes from this
                        // device and not from a server response. Later reads see error_codigo
                        // equal to CODIGO_ILEGIBLE and skip this write.
                        colaQueries.marcarRechazada(
                            proximo_intento_ms = 0,
                            error_status = null,
                            error_codigo = CODIGO_ILEGIBLE,
                            error_detalle = "No se pudo leer la checada guardada en este teléfono",
                            id_cliente = f.id_cliente,
                        )
                    }
                    return null
                }
            }
        // The state and photo state are mapped back from their stored claves with EstadoCola.de
        // and EstadoFoto.de.
        return ElementoCola(
            idCliente = f.id_cliente,
            empleadoId = f.empleado_id,
            creadaMs = f.creada_ms,
            checada = contenido,
        fotoRuta = f.foto_ruta,
        fotoEstado = EstadoFoto.de(f.foto_estado),
        estado = EstadoCola.de(f.estado),
        intentos = f.intentos.toInt(),
        proximoIntentoMs = f.proximo_intento_ms,
        error =
            if (f.error_codigo == null && f.error_status == null) {
                // An error is built only when a code or a status is stored. A row with only
                // error_detalle "x" still gets a null error.
                null
            } else {
                // The stored status is a Long column and is narrowed back to Int here.
                ErrorCola(status = f.error_status?.toInt(), codigo = f.error_codigo, detalle = f.error_detalle)
            },
        resultado =
            f.resultado?.let {
                // A result that can't be read doesn't make the element unreadable. The element
                // keeps its checada and gets resultado null.
                runCatching { descifrar(ResultadoChecada.serializer(), it) }.getOrNull()
            },
        )
    }

    /**
     * The value is encoded to JSON, then to UTF-8 bytes, then encrypted. descifrar reverses these
     * steps, so both must use jsonNucleo and the same serializer.
     */
    private fun <T> cifrar(
        s: KSerializer<T>,
        valor: T,
    ): ByteArray = cifrador.cifrar(jsonNucleo.encodeToString(s, valor).encodeToByteArray())

    /**
     * This throws if decryption or parsing fails. The only caller in convertir wraps it in
     * runCatching.
     */
    private fun <T> descifrar(
        s: KSerializer<T>,
        bytes: ByteArray,
    ): T = jsonNucleo.decodeFromString(s, cifrador.descifrar(bytes).decodeToString())

    /**
     * CODIGO_ILEGIBLE is compared with the stored error_codigo in convertir. Changing its value
     * would make rows already marked with the old value get marked once more.
     */
    companion object {
        /** Antigüedad máxima para reenviar: 30 días. */
        const val ANTIGUEDAD_REENVIO_MS = 30L * 24 * 60 * 60 * 1000

        /** Espera entre sondeos de una checada suspendida: 3 horas. */
        const val ESPERA_SONDEO_SUSPENDIDA_MS = 3 * 60 * 60 * 1000L

        /** Código de error interno (no HTTP) de una fila que no se pudo leer: para no remarcarla. */
        const val CODIGO_ILEGIBLE = "cola_ilegible"
    }
}
