/*
 * Data access for the checada_cola table, a local queue of records that each carry an id_cliente,
 * an owning empleado_id, a payload, an optional photo path, a state ('pendiente', 'enviada' or
 * 'rechazada') and retry and error fields. Read methods return SQLDelight Query objects, and every
 * one of them listens on checada_cola. Every write runs one SQL statement through the driver and
 * then calls notifyQueries for that table, so live queries re-run after any change. Rows move
 * between states through the write methods: insertar, programarReintento, marcarEnviada,
 * marcarRechazada, the reencolar methods, reactivar and the delete methods.
 */
package mx.com.cyvelio.nucleo.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import mx.com.cyvelio.nucleo.db.cola.Enviadas
import mx.com.cyvelio.nucleo.db.cola.ProximoIntento

/**
 * TransacterImpl supplies transaction support over the same driver, so several of these writes can
 * be grouped into one atomic unit.
 */
public class ColaQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives columns by position 0 to 13, in the SELECT order. Positions 5 and 10 to 13
   * may be null and are passed through as is. The others use !!, so a NULL in those columns throws
   * when the row is read.
   */
  public fun <T : Any> porEnviar(
    empleadoId: String,
    ahora: Long,
    limite: Long,
    mapper: (
      orden: Long,
      id_cliente: String,
      empleado_id: String,
      creada_ms: Long,
      contenido: ByteArray,
      foto_ruta: String?,
      foto_estado: String,
      estado: String,
      intentos: Long,
      proximo_intento_ms: Long,
      error_status: Long?,
      error_codigo: String?,
      error_detalle: String?,
      resultado: ByteArray?,
    ) -> T,
  ): Query<T> = PorEnviarQuery(empleadoId, ahora, limite) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getBytes(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getBytes(13)
    )
  }

  /**
   * Builds the Checada_cola row type from the same fourteen columns, in the same order.
   */
  public fun porEnviar(
    empleadoId: String,
    ahora: Long,
    limite: Long,
  ): Query<Checada_cola> = porEnviar(empleadoId, ahora, limite) { orden, id_cliente, empleado_id,
      creada_ms, contenido, foto_ruta, foto_estado, estado, intentos, proximo_intento_ms,
      error_status, error_codigo, error_detalle, resultado ->
    Checada_cola(
      orden,
      id_cliente,
      empleado_id,
      creada_ms,
      contenido,
      foto_ruta,
      foto_estado,
      estado,
      intentos,
      proximo_intento_ms,
      error_status,
      error_codigo,
      error_detalle,
      resultado
    )
  }

  /**
   * Has no bound parameters, so a plain Query with the table list is enough. foto_ruta stays
   * nullable because sent rows need not have a photo.
   */
  public fun <T : Any> enviadas(mapper: (id_cliente: String, foto_ruta: String?) -> T): Query<T> =
      Query(159981450, arrayOf("checada_cola"), driver, "Cola.sq", "enviadas",
      """
      |SELECT id_cliente, foto_ruta FROM checada_cola WHERE estado = 'enviada'
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun enviadas(): Query<Enviadas> = enviadas { id_cliente, foto_ruta ->
    Enviadas(
      id_cliente,
      foto_ruta
    )
  }

  /**
   * min() over an empty set still returns one row holding NULL, so the mapper gets null when the
   * employee has no pending rows. For example, pending rows due at 500 and 300 give 300.
   */
  public fun <T : Any> proximoIntento(empleadoId: String, mapper: (proximo: Long?) -> T): Query<T>
      = ProximoIntentoQuery(empleadoId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the possibly-null minimum in ProximoIntento.
   */
  public fun proximoIntento(empleadoId: String): Query<ProximoIntento> =
      proximoIntento(empleadoId) { proximo ->
    ProximoIntento(
      proximo
    )
  }

  /**
   * Returns every row in every state, in queue order.
   */
  public fun <T : Any> todas(mapper: (
    orden: Long,
    id_cliente: String,
    empleado_id: String,
    creada_ms: Long,
    contenido: ByteArray,
    foto_ruta: String?,
    foto_estado: String,
    estado: String,
    intentos: Long,
    proximo_intento_ms: Long,
    error_status: Long?,
    error_codigo: String?,
    error_detalle: String?,
    resultado: ByteArray?,
  ) -> T): Query<T> = Query(1699649794, arrayOf("checada_cola"), driver, "Cola.sq", "todas",
      """
      |SELECT checada_cola.orden, checada_cola.id_cliente, checada_cola.empleado_id, checada_cola.creada_ms, checada_cola.contenido, checada_cola.foto_ruta, checada_cola.foto_estado, checada_cola.estado, checada_cola.intentos, checada_cola.proximo_intento_ms, checada_cola.error_status, checada_cola.error_codigo, checada_cola.error_detalle, checada_cola.resultado FROM checada_cola ORDER BY orden
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getBytes(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getBytes(13)
    )
  }

  public fun todas(): Query<Checada_cola> = todas { orden, id_cliente, empleado_id, creada_ms,
      contenido, foto_ruta, foto_estado, estado, intentos, proximo_intento_ms, error_status,
      error_codigo, error_detalle, resultado ->
    Checada_cola(
      orden,
      id_cliente,
      empleado_id,
      creada_ms,
      contenido,
      foto_ruta,
      foto_estado,
      estado,
      intentos,
      proximo_intento_ms,
      error_status,
      error_codigo,
      error_detalle,
      resultado
    )
  }

  /**
   * Returns zero rows when no row has this id_cliente.
   */
  public fun <T : Any> porId(id_cliente: String, mapper: (
    orden: Long,
    id_cliente: String,
    empleado_id: String,
    creada_ms: Long,
    contenido: ByteArray,
    foto_ruta: String?,
    foto_estado: String,
    estado: String,
    intentos: Long,
    proximo_intento_ms: Long,
    error_status: Long?,
    error_codigo: String?,
    error_detalle: String?,
    resultado: ByteArray?,
  ) -> T): Query<T> = PorIdQuery(id_cliente) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getBytes(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getBytes(13)
    )
  }

  /**
   * The lambda parameter is named id_cliente_ so it does not shadow the function's id_cliente
   * argument.
   */
  public fun porId(id_cliente: String): Query<Checada_cola> = porId(id_cliente) { orden,
      id_cliente_, empleado_id, creada_ms, contenido, foto_ruta, foto_estado, estado, intentos,
      proximo_intento_ms, error_status, error_codigo, error_detalle, resultado ->
    Checada_cola(
      orden,
      id_cliente_,
      empleado_id,
      creada_ms,
      contenido,
      foto_ruta,
      foto_estado,
      estado,
      intentos,
      proximo_intento_ms,
      error_status,
      error_codigo,
      error_detalle,
      resultado
    )
  }

  /**
   * count(*) always returns exactly one row, so the !! holds even for an employee with no rows,
   * and the result is then 0.
   */
  public fun contarPendientesDe(empleado_id: String): Query<Long> =
      ContarPendientesDeQuery(empleado_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Only employees with at least one pending row appear, so a count of zero is never emitted.
   */
  public fun <T : Any> pendientesPorEmpleado(mapper: (empleado_id: String, cantidad: Long) -> T):
      Query<T> = Query(1743326922, arrayOf("checada_cola"), driver, "Cola.sq",
      "pendientesPorEmpleado", """
      |SELECT empleado_id, count(*) AS cantidad FROM checada_cola
      |WHERE estado = 'pendiente'
      |GROUP BY empleado_id
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun pendientesPorEmpleado(): Query<PendientesPorEmpleado> = pendientesPorEmpleado {
      empleado_id, cantidad ->
    PendientesPorEmpleado(
      empleado_id,
      cantidad
    )
  }

  /**
   * Counts the employee's rows still in 'pendiente' and returns 0 when there are none.
   */
  public fun contarPorResolver(empleadoId: String): Query<Long> =
      ContarPorResolverQuery(empleadoId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Selects rows of every employee except the given one that are pending or sent and still hold a
   * photo path. The IS NOT NULL filter is what makes the !! on foto_ruta hold.
   */
  public fun <T : Any> fotosDeOtros(empleadoId: String, mapper: (id_cliente: String, foto_ruta:
      String) -> T): Query<T> = FotosDeOtrosQuery(empleadoId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun fotosDeOtros(empleadoId: String): Query<FotosDeOtros> = fotosDeOtros(empleadoId) {
      id_cliente, foto_ruta ->
    FotosDeOtros(
      id_cliente,
      foto_ruta
    )
  }

  /**
   * rechazarPendientesDeOtro clears foto_ruta on the rows it rejects with 'otra_sesion'. So this
   * query only returns rows with that code whose path was kept, such as rows set through
   * marcarRechazada.
   */
  public fun <T : Any> fotosAjenas(mapper: (id_cliente: String, foto_ruta: String) -> T):
      Query<T> = Query(-116769894, arrayOf("checada_cola"), driver, "Cola.sq", "fotosAjenas",
      """
      |SELECT id_cliente, foto_ruta FROM checada_cola
      |WHERE estado = 'rechazada' AND error_codigo = 'otra_sesion' AND foto_ruta IS NOT NULL
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun fotosAjenas(): Query<FotosAjenas> = fotosAjenas { id_cliente, foto_ruta ->
    FotosAjenas(
      id_cliente,
      foto_ruta
    )
  }

  /**
   * Yields at most one row: the highest orden among the employee's rejected rows with status 402
   * that were created at or after desde and are due by ahora. For example, rows with orden 4 and 9
   * that both match give only orden 9.
   */
  public fun <T : Any> sondeoSuspendida(
    empleadoId: String,
    desde: Long,
    ahora: Long,
    mapper: (
      orden: Long,
      id_cliente: String,
      empleado_id: String,
      creada_ms: Long,
      contenido: ByteArray,
      foto_ruta: String?,
      foto_estado: String,
      estado: String,
      intentos: Long,
      proximo_intento_ms: Long,
      error_status: Long?,
      error_codigo: String?,
      error_detalle: String?,
      resultado: ByteArray?,
    ) -> T,
  ): Query<T> = SondeoSuspendidaQuery(empleadoId, desde, ahora) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getBytes(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getBytes(13)
    )
  }

  public fun sondeoSuspendida(
    empleadoId: String,
    desde: Long,
    ahora: Long,
  ): Query<Checada_cola> = sondeoSuspendida(empleadoId, desde, ahora) { orden, id_cliente,
      empleado_id, creada_ms, contenido, foto_ruta, foto_estado, estado, intentos,
      proximo_intento_ms, error_status, error_codigo, error_detalle, resultado ->
    Checada_cola(
      orden,
      id_cliente,
      empleado_id,
      creada_ms,
      contenido,
      foto_ruta,
      foto_estado,
      estado,
      intentos,
      proximo_intento_ms,
      error_status,
      error_codigo,
      error_detalle,
      resultado
    )
  }

  /**
   * SQLite changes() reports how many rows the most recent INSERT, UPDATE or DELETE on the same
   * connection changed. It must therefore run right after the write it measures, on that
   * connection, for example inside the same transaction. It registers no table listener. For
   * example, an insertar whose row is ignored is followed by a result of 0.
   */
  public fun cambios(): ExecutableQuery<Long> = Query(-1319253823, driver, "Cola.sq", "cambios",
      """
      |SELECT changes()
      """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists rows rejected with code 'cola_ilegible' in queue order. Only identifying fields are
   * read, not the payload.
   */
  public fun <T : Any> ilegibles(mapper: (
    id_cliente: String,
    empleado_id: String,
    creada_ms: Long,
  ) -> T): Query<T> = Query(581340867, arrayOf("checada_cola"), driver, "Cola.sq", "ilegibles",
      """
      |SELECT id_cliente, empleado_id, creada_ms FROM checada_cola
      |WHERE estado = 'rechazada' AND error_codigo = 'cola_ilegible'
      |ORDER BY orden
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Wraps each row in Ilegibles.
   */
  public fun ilegibles(): Query<Ilegibles> = ilegibles { id_cliente, empleado_id, creada_ms ->
    Ilegibles(
      id_cliente,
      empleado_id,
      creada_ms
    )
  }

  /**
   * Every new row starts in 'pendiente'. Columns not listed, such as intentos and the error
   * fields, take the table's defaults. Because of OR IGNORE, a row that breaks a uniqueness
   * constraint is skipped without an error.
   */
  public fun insertar(
    id_cliente: String,
    empleado_id: String,
    creada_ms: Long,
    contenido: ByteArray,
    foto_ruta: String?,
    foto_estado: String,
  ): QueryResult<Long> {
    // The returned QueryResult carries the driver's affected-row count. That count is 0 when the
    // insert was ignored.
    val result = driver.execute(-1547771517,
        """
        |INSERT OR IGNORE INTO checada_cola (id_cliente, empleado_id, creada_ms, contenido, foto_ruta, foto_estado, estado)
        |VALUES (?, ?, ?, ?, ?, ?, 'pendiente')
        """.trimMargin(), 6) {
          bindString(0, id_cliente)
          bindString(1, empleado_id)
          bindLong(2, creada_ms)
          bindBytes(3, contenido)
          // A null foto_ruta is bound as SQL NULL.
          bindString(4, foto_ruta)
          bindString(5, foto_estado)
        }
    // Listeners are notified even when the insert was ignored, so observers may re-run and see no
    // change.
    notifyQueries(-1547771517) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * Deletes every sent row of every employee.
   */
  public fun eliminarEnviadas(): QueryResult<Long> {
    val result = driver.execute(957832267,
        """DELETE FROM checada_cola WHERE estado = 'enviada'""", 0)
    notifyQueries(957832267) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * No state filter is applied, so a row in any state becomes 'enviada'. Retry counters go to 0
   * and the error fields are cleared, so sent rows carry no stale error. resultado may be null.
   */
  public fun marcarEnviada(resultado: ByteArray?, id_cliente: String): QueryResult<Long> {
    val result = driver.execute(1004546611,
        """
        |UPDATE checada_cola
        |SET estado = 'enviada', resultado = ?, intentos = 0, proximo_intento_ms = 0,
        |    error_status = NULL, error_codigo = NULL, error_detalle = NULL
        |WHERE id_cliente = ?
        """.trimMargin(), 2) {
          bindBytes(0, resultado)
          bindString(1, id_cliente)
        }
    notifyQueries(1004546611) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * intentos is left unchanged. The stored proximo_intento_ms is what sondeoSuspendida compares
   * against ahora to decide when a rejected row is due.
   */
  public fun marcarRechazada(
    proximo_intento_ms: Long,
    error_status: Long?,
    error_codigo: String?,
    error_detalle: String?,
    id_cliente: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1236515106,
        """
        |UPDATE checada_cola
        |SET estado = 'rechazada', proximo_intento_ms = ?, error_status = ?, error_codigo = ?, error_detalle = ?
        |WHERE id_cliente = ?
        """.trimMargin(), 5) {
          bindLong(0, proximo_intento_ms)
          bindLong(1, error_status)
          bindString(2, error_codigo)
          bindString(3, error_detalle)
          bindString(4, id_cliente)
        }
    notifyQueries(-1236515106) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * Turns the pending rows of every other employee into 'rechazada' with code 'otra_sesion'. Their
   * photo path is dropped and foto_estado becomes 'fallida' unless it was 'sin_foto'. Callers that
   * need those paths must read fotosDeOtros before this call, because it sets foto_ruta to NULL.
   */
  public fun rechazarPendientesDeOtro(empleado_id: String): QueryResult<Long> {
    val result = driver.execute(-669851623,
        """
        |UPDATE checada_cola
        |SET estado = 'rechazada', proximo_intento_ms = 0, error_status = NULL, error_codigo = 'otra_sesion',
        |    error_detalle = 'Se activó otra cuenta en este teléfono antes de enviar esta checada',
        |    foto_ruta = NULL, foto_estado = CASE foto_estado WHEN 'sin_foto' THEN 'sin_foto' ELSE 'fallida' END
        |WHERE estado = 'pendiente' AND empleado_id <> ?
        """.trimMargin(), 1) {
          // The single parameter is the employee whose pending rows are kept.
          bindString(0, empleado_id)
        }
    notifyQueries(-669851623) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * Deletes sent rows of every employee except the one given. That employee's own sent rows
   * remain.
   */
  public fun eliminarEnviadasDeOtro(empleado_id: String): QueryResult<Long> {
    val result = driver.execute(-2108411090,
        """DELETE FROM checada_cola WHERE estado = 'enviada' AND empleado_id <> ?""", 1) {
          bindString(0, empleado_id)
        }
    notifyQueries(-2108411090) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * Uses the same foto_estado mapping as rechazarPendientesDeOtro. A row marked 'sin_foto' keeps
   * that value, and any other value becomes 'fallida' once the path is gone.
   */
  public fun quitarFoto(id_cliente: String): QueryResult<Long> {
    val result = driver.execute(1295909501,
        """
        |UPDATE checada_cola
        |SET foto_ruta = NULL, foto_estado = CASE foto_estado WHEN 'sin_foto' THEN 'sin_foto' ELSE 'fallida' END
        |WHERE id_cliente = ?
        """.trimMargin(), 1) {
          bindString(0, id_cliente)
        }
    notifyQueries(1295909501) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * The comparison is strict. With creada_ms 1000, a matching row created at 1000 is kept and one
   * created at 999 is deleted.
   */
  public fun purgarAjenas(creada_ms: Long): QueryResult<Long> {
    val result = driver.execute(-195326168,
        """
        |DELETE FROM checada_cola
        |WHERE estado = 'rechazada' AND error_codigo = 'otra_sesion' AND creada_ms < ?
        """.trimMargin(), 1) {
          bindLong(0, creada_ms)
        }
    notifyQueries(-195326168) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * Returns the employee's rows from desde onward that were rejected as 'otra_sesion' or
   * 'dispositivo_no_autorizado' to 'pendiente' with counters reset. A proximo_intento_ms of 0
   * makes them due for porEnviar at once. Rows cleared by rechazarPendientesDeOtro come back
   * without a photo path.
   */
  public fun reencolarTrasActivar(empleadoId: String, desde: Long): QueryResult<Long> {
    val result = driver.execute(404439908,
        """
        |UPDATE checada_cola
        |SET estado = 'pendiente', intentos = 0, proximo_intento_ms = 0,
        |    error_status = NULL, error_codigo = NULL, error_detalle = NULL
        |WHERE estado = 'rechazada' AND empleado_id = ? AND creada_ms >= ?
        |  AND error_codigo IN ('otra_sesion', 'dispositivo_no_autorizado')
        """.trimMargin(), 2) {
          bindString(0, empleadoId)
          bindLong(1, desde)
        }
    notifyQueries(404439908) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * Same reset as reencolarTrasActivar, but it selects rejected rows by error_status 402 instead
   * of by error code.
   */
  public fun reencolarSuspendidas(empleadoId: String, desde: Long): QueryResult<Long> {
    val result = driver.execute(394466253,
        """
        |UPDATE checada_cola
        |SET estado = 'pendiente', intentos = 0, proximo_intento_ms = 0,
        |    error_status = NULL, error_codigo = NULL, error_detalle = NULL
        |WHERE estado = 'rechazada' AND empleado_id = ? AND creada_ms >= ? AND error_status = 402
        """.trimMargin(), 2) {
          bindString(0, empleadoId)
          bindLong(1, desde)
        }
    notifyQueries(394466253) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * The state stays as it is and intentos grows by one. porEnviar then skips the row until ahora
   * reaches proximo_intento_ms, and proximoIntento reports the earliest such time among pending
   * rows.
   */
  public fun programarReintento(
    proximo_intento_ms: Long,
    error_status: Long?,
    error_codigo: String?,
    error_detalle: String?,
    id_cliente: String,
  ): QueryResult<Long> {
    val result = driver.execute(218874660,
        """
        |UPDATE checada_cola
        |SET intentos = intentos + 1, proximo_intento_ms = ?, error_status = ?, error_codigo = ?, error_detalle = ?
        |WHERE id_cliente = ?
        """.trimMargin(), 5) {
          bindLong(0, proximo_intento_ms)
          bindLong(1, error_status)
          bindString(2, error_codigo)
          bindString(3, error_detalle)
          bindString(4, id_cliente)
        }
    notifyQueries(218874660) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * Only a rejected row is revived. For a row in any other state, or an unknown id, nothing
   * changes and the affected count is 0.
   */
  public fun reactivar(id_cliente: String): QueryResult<Long> {
    val result = driver.execute(-1474805148,
        """
        |UPDATE checada_cola
        |SET estado = 'pendiente', intentos = 0, proximo_intento_ms = 0,
        |    error_status = NULL, error_codigo = NULL, error_detalle = NULL
        |WHERE id_cliente = ? AND estado = 'rechazada'
        """.trimMargin(), 1) {
          bindString(0, id_cliente)
        }
    notifyQueries(-1474805148) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * Deletes the row whatever its state.
   */
  public fun eliminar(id_cliente: String): QueryResult<Long> {
    val result = driver.execute(-1983262854,
        """DELETE FROM checada_cola WHERE id_cliente = ?""", 1) {
          bindString(0, id_cliente)
        }
    notifyQueries(-1983262854) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * A row in any state other than 'rechazada' is left in place, and the affected count is then 0.
   */
  public fun eliminarRechazada(id_cliente: String): QueryResult<Long> {
    val result = driver.execute(-610141037,
        """DELETE FROM checada_cola WHERE id_cliente = ? AND estado = 'rechazada'""", 1) {
          bindString(0, id_cliente)
        }
    notifyQueries(-610141037) { emit ->
      emit("checada_cola")
    }
    return result
  }

  /**
   * Keeps its argument as a property so each re-execution after a table change binds the same
   * employee again.
   */
  private inner class ContarPendientesDeQuery<out T : Any>(
    public val empleado_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on checada_cola means any notifyQueries for that table, from any write above,
     * re-runs this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("checada_cola", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("checada_cola", listener = listener)
    }

    /**
     * Parameters are rebound on every execute, so re-running the query reflects the current table
     * contents.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2126894024,
        """SELECT count(*) FROM checada_cola WHERE estado = 'pendiente' AND empleado_id = ?""",
        mapper, 1) {
      bindString(0, empleado_id)
    }

    override fun toString(): String = "Cola.sq:contarPendientesDe"
  }

  /**
   * Same structure as ContarPendientesDeQuery: the argument is held for re-execution and the
   * listener is tied to checada_cola.
   */
  private inner class ContarPorResolverQuery<out T : Any>(
    public val empleadoId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("checada_cola", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("checada_cola", listener = listener)
    }

    /**
     * The WHERE conditions are written in the opposite order from contarPendientesDe, but they
     * select the same rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(136850397,
        """
        |SELECT count(*) FROM checada_cola
        |WHERE empleado_id = ? AND estado = 'pendiente'
        """.trimMargin(), mapper, 1) {
      bindString(0, empleadoId)
    }

    override fun toString(): String = "Cola.sq:contarPorResolver"
  }

  /**
   * Holds the employee to exclude, and watches the table so the photo list refreshes after deletes
   * or rejections.
   */
  private inner class FotosDeOtrosQuery<out T : Any>(
    public val empleadoId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("checada_cola", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("checada_cola", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1120623814,
        """
        |SELECT id_cliente, foto_ruta FROM checada_cola
        |WHERE empleado_id <> ? AND foto_ruta IS NOT NULL AND estado IN ('pendiente', 'enviada')
        """.trimMargin(), mapper, 1) {
      bindString(0, empleadoId)
    }

    override fun toString(): String = "Cola.sq:fotosDeOtros"
  }

  /**
   * Holds the three bound values that define the batch, so every re-run uses the same cutoff time
   * and size.
   */
  private inner class PorEnviarQuery<out T : Any>(
    public val empleadoId: String,
    public val ahora: Long,
    public val limite: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("checada_cola", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("checada_cola", listener = listener)
    }

    /**
     * Only pending rows of the employee that are due (proximo_intento_ms at or before ahora) are
     * returned, oldest orden first, capped by limite. For example, due rows with orden 5, 7 and 9
     * and limite 2 return 5 and 7. A negative limit means no cap in SQLite.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-568009529,
        """
        |SELECT checada_cola.orden, checada_cola.id_cliente, checada_cola.empleado_id, checada_cola.creada_ms, checada_cola.contenido, checada_cola.foto_ruta, checada_cola.foto_estado, checada_cola.estado, checada_cola.intentos, checada_cola.proximo_intento_ms, checada_cola.error_status, checada_cola.error_codigo, checada_cola.error_detalle, checada_cola.resultado FROM checada_cola
        |WHERE estado = 'pendiente' AND empleado_id = ? AND proximo_intento_ms <= ?
        |ORDER BY orden
        |LIMIT ?
        """.trimMargin(), mapper, 3) {
      bindString(0, empleadoId)
      bindLong(1, ahora)
      // The LIMIT value is bound as a parameter, like the other two values.
      bindLong(2, limite)
    }

    override fun toString(): String = "Cola.sq:porEnviar"
  }

  /**
   * Holds the id being looked up so the query re-executes with it after table changes.
   */
  private inner class PorIdQuery<out T : Any>(
    public val id_cliente: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("checada_cola", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("checada_cola", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1695968405,
        """SELECT checada_cola.orden, checada_cola.id_cliente, checada_cola.empleado_id, checada_cola.creada_ms, checada_cola.contenido, checada_cola.foto_ruta, checada_cola.foto_estado, checada_cola.estado, checada_cola.intentos, checada_cola.proximo_intento_ms, checada_cola.error_status, checada_cola.error_codigo, checada_cola.error_detalle, checada_cola.resultado FROM checada_cola WHERE id_cliente = ?""",
        mapper, 1) {
      bindString(0, id_cliente)
    }

    override fun toString(): String = "Cola.sq:porId"
  }

  /**
   * Holds the employee so the earliest retry time recomputes whenever the queue changes.
   */
  private inner class ProximoIntentoQuery<out T : Any>(
    public val empleadoId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("checada_cola", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("checada_cola", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-239729972,
        """
        |SELECT min(proximo_intento_ms) AS proximo FROM checada_cola
        |WHERE empleado_id = ? AND estado = 'pendiente'
        """.trimMargin(), mapper, 1) {
      bindString(0, empleadoId)
    }

    override fun toString(): String = "Cola.sq:proximoIntento"
  }

  /**
   * Holds the employee, the lower creation bound and the due cutoff. All three are bound on each
   * execute.
   */
  private inner class SondeoSuspendidaQuery<out T : Any>(
    public val empleadoId: String,
    public val desde: Long,
    public val ahora: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("checada_cola", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("checada_cola", listener = listener)
    }

    /**
     * ORDER BY orden DESC together with LIMIT 1 picks only the newest matching row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1909241631,
        """
        |SELECT checada_cola.orden, checada_cola.id_cliente, checada_cola.empleado_id, checada_cola.creada_ms, checada_cola.contenido, checada_cola.foto_ruta, checada_cola.foto_estado, checada_cola.estado, checada_cola.intentos, checada_cola.proximo_intento_ms, checada_cola.error_status, checada_cola.error_codigo, checada_cola.error_detalle, checada_cola.resultado FROM checada_cola
        |WHERE estado = 'rechazada' AND empleado_id = ? AND creada_ms >= ? AND error_status = 402
        |  AND proximo_intento_ms <= ?
        |ORDER BY orden DESC
        |LIMIT 1
        """.trimMargin(), mapper, 3) {
      bindString(0, empleadoId)
      bindLong(1, desde)
      // Rows whose proximo_intento_ms, as set by marcarRechazada, is still after ahora are
      // excluded.
      bindLong(2, ahora)
    }

    override fun toString(): String = "Cola.sq:sondeoSuspendida"
  }
}
