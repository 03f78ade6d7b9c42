/*
 * Stores kiosk clock-in records in the SQLite table checada_kiosco and exposes typed reads and
 * write statements over a SqlDriver. Each read has a generic form that hands the selected columns,
 * by position, to a caller's mapper, and an overload that builds a fixed row type from them.
 * Parameterized reads are private inner Query subclasses that keep their arguments and rebind them
 * on every execute, and every Query here listens on checada_kiosco. Every write runs
 * driver.execute and then notifyQueries for that same table, which is what makes listening queries
 * run again. A row's estado moves among 'pendiente', 'enviada' and 'rechazada', and most writes
 * are moves between those states.
 */
package mx.com.cyvelio.nucleo.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import mx.com.cyvelio.nucleo.db.kiosco.Enviadas
import mx.com.cyvelio.nucleo.db.kiosco.ProximoIntento

/**
 * Extends TransacterImpl, which supplies the transaction support and the notifyQueries used after
 * each write below.
 */
public class KioscoQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the rows for one kiosk that are due: estado 'pendiente', kiosco_id equal to kioscoId,
   * and proximo_intento_ms at or before ahora, oldest orden first and at most limite rows.
   * Example: pending rows with orden 3, 5 and 8 and proximo_intento_ms 0, 1500 and 900, with ahora
   * = 1000 and limite = 2, give orden 3 then 8. Column positions 0 to 14 follow the SELECT order,
   * and the !! reads throw if a NULL appears in one of those columns.
   */
  public fun <T : Any> porEnviar(
    kioscoId: String,
    ahora: Long,
    limite: Long,
    mapper: (
      orden: Long,
      id_cliente: String,
      kiosco_id: String,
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
  ): Query<T> = PorEnviarQuery(kioscoId, ahora, limite) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getBytes(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getBytes(14)
    )
  }

  /**
   * Builds Checada_kiosco from the fifteen columns, passed in the same order as they are read from
   * the cursor.
   */
  public fun porEnviar(
    kioscoId: String,
    ahora: Long,
    limite: Long,
  ): Query<Checada_kiosco> = porEnviar(kioscoId, ahora, limite) { orden, id_cliente, kiosco_id,
      empleado_id, creada_ms, contenido, foto_ruta, foto_estado, estado, intentos,
      proximo_intento_ms, error_status, error_codigo, error_detalle, resultado ->
    Checada_kiosco(
      orden,
      id_cliente,
      kiosco_id,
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
   * Returns only id_cliente and foto_ruta of every 'enviada' row for all kiosks; foto_ruta may be
   * null. With no parameters, a plain Query given the table name is enough to listen for changes.
   */
  public fun <T : Any> enviadas(mapper: (id_cliente: String, foto_ruta: String?) -> T): Query<T> =
      Query(-889947561, arrayOf("checada_kiosco"), driver, "Kiosco.sq", "enviadas",
      "SELECT id_cliente, foto_ruta FROM checada_kiosco WHERE estado = 'enviada'") { cursor ->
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
   * The min aggregate always returns exactly one row, and min over no matching rows is NULL, so
   * the mapper gets null when this kiosk has nothing pending. Example: pending proximo_intento_ms
   * values 0 and 900 give 0.
   */
  public fun <T : Any> proximoIntento(kioscoId: String, mapper: (proximo: Long?) -> T): Query<T> =
      ProximoIntentoQuery(kioscoId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the nullable minimum, so a null proximo here means no pending row for the kiosk.
   */
  public fun proximoIntento(kioscoId: String): Query<ProximoIntento> = proximoIntento(kioscoId) {
      proximo ->
    ProximoIntento(
      proximo
    )
  }

  /**
   * count(*) always yields one non-null row, so getLong(0)!! reads it; the count is 0 when the
   * kiosk has no pending rows. Rejected and sent rows are not counted.
   */
  public fun contarPorResolver(kioscoId: String): Query<Long> = ContarPorResolverQuery(kioscoId) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns every row of every kiosk and every estado, ordered by orden, with the same
   * fifteen-column layout as porEnviar.
   */
  public fun <T : Any> todas(mapper: (
    orden: Long,
    id_cliente: String,
    kiosco_id: String,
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
  ) -> T): Query<T> = Query(-2098398891, arrayOf("checada_kiosco"), driver, "Kiosco.sq", "todas",
      "SELECT checada_kiosco.orden, checada_kiosco.id_cliente, checada_kiosco.kiosco_id, checada_kiosco.empleado_id, checada_kiosco.creada_ms, checada_kiosco.contenido, checada_kiosco.foto_ruta, checada_kiosco.foto_estado, checada_kiosco.estado, checada_kiosco.intentos, checada_kiosco.proximo_intento_ms, checada_kiosco.error_status, checada_kiosco.error_codigo, checada_kiosco.error_detalle, checada_kiosco.resultado FROM checada_kiosco ORDER BY orden") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getBytes(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getBytes(14)
    )
  }

  public fun todas(): Query<Checada_kiosco> = todas { orden, id_cliente, kiosco_id, empleado_id,
      creada_ms, contenido, foto_ruta, foto_estado, estado, intentos, proximo_intento_ms,
      error_status, error_codigo, error_detalle, resultado ->
    Checada_kiosco(
      orden,
      id_cliente,
      kiosco_id,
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
   * Returns the rows whose id_cliente equals the argument, with no ORDER BY or LIMIT applied.
   */
  public fun <T : Any> porId(id_cliente: String, mapper: (
    orden: Long,
    id_cliente: String,
    kiosco_id: String,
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
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getBytes(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getBytes(14)
    )
  }

  /**
   * The lambda parameter is named id_cliente_ so it does not shadow the function's id_cliente; the
   * value passed on is the column read from the row.
   */
  public fun porId(id_cliente: String): Query<Checada_kiosco> = porId(id_cliente) { orden,
      id_cliente_, kiosco_id, empleado_id, creada_ms, contenido, foto_ruta, foto_estado, estado,
      intentos, proximo_intento_ms, error_status, error_codigo, error_detalle, resultado ->
    Checada_kiosco(
      orden,
      id_cliente_,
      kiosco_id,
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
   * Returns at most one row: the newest orden among this kiosk's 'rechazada' rows with
   * error_status 402, created at or after desde, whose proximo_intento_ms is at or before ahora.
   * reencolarSuspendidas uses the same filter except for the time check.
   */
  public fun <T : Any> sondeoSuspendida(
    kioscoId: String,
    desde: Long,
    ahora: Long,
    mapper: (
      orden: Long,
      id_cliente: String,
      kiosco_id: String,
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
  ): Query<T> = SondeoSuspendidaQuery(kioscoId, desde, ahora) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getBytes(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getBytes(14)
    )
  }

  public fun sondeoSuspendida(
    kioscoId: String,
    desde: Long,
    ahora: Long,
  ): Query<Checada_kiosco> = sondeoSuspendida(kioscoId, desde, ahora) { orden, id_cliente,
      kiosco_id, empleado_id, creada_ms, contenido, foto_ruta, foto_estado, estado, intentos,
      proximo_intento_ms, error_status, error_codigo, error_detalle, resultado ->
    Checada_kiosco(
      orden,
      id_cliente,
      kiosco_id,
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
   * Todas las checadas aún sin enviar, en orden de creación.
   */
  public fun <T : Any> sinEnviar(mapper: (
    orden: Long,
    id_cliente: String,
    kiosco_id: String,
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
  ) -> T): Query<T> = Query(-1005441441, arrayOf("checada_kiosco"), driver, "Kiosco.sq",
      "sinEnviar",
      "SELECT checada_kiosco.orden, checada_kiosco.id_cliente, checada_kiosco.kiosco_id, checada_kiosco.empleado_id, checada_kiosco.creada_ms, checada_kiosco.contenido, checada_kiosco.foto_ruta, checada_kiosco.foto_estado, checada_kiosco.estado, checada_kiosco.intentos, checada_kiosco.proximo_intento_ms, checada_kiosco.error_status, checada_kiosco.error_codigo, checada_kiosco.error_detalle, checada_kiosco.resultado FROM checada_kiosco WHERE estado = 'pendiente' ORDER BY orden") {
      // Unlike porEnviar, this filter ignores kiosco_id and proximo_intento_ms, so it includes
      // pending rows of every kiosk, including rows whose retry time has not come yet.
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getBytes(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getBytes(14)
    )
  }

  /**
   * Todas las checadas aún sin enviar, en orden de creación.
   */
  public fun sinEnviar(): Query<Checada_kiosco> = sinEnviar { orden, id_cliente, kiosco_id,
      empleado_id, creada_ms, contenido, foto_ruta, foto_estado, estado, intentos,
      proximo_intento_ms, error_status, error_codigo, error_detalle, resultado ->
    Checada_kiosco(
      orden,
      id_cliente,
      kiosco_id,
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
   * SQLite's changes() reports how many rows the last INSERT, UPDATE or DELETE on the same
   * connection changed. This makes it meaningful only on the connection that ran the write, such
   * as inside one transaction. After insertar it tells apart an inserted row (1) from an ignored
   * one (0). As an ExecutableQuery it registers no listeners.
   */
  public fun cambios(): ExecutableQuery<Long> = Query(-521838508, driver, "Kiosco.sq", "cambios",
      "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Every new row starts as 'pendiente'. With OR IGNORE, a row that breaks a constraint is skipped
   * without an error instead of making the call fail.
   */
  public fun insertar(
    id_cliente: String,
    kiosco_id: String,
    empleado_id: String,
    creada_ms: Long,
    contenido: ByteArray,
    foto_ruta: String?,
    foto_estado: String,
  ): QueryResult<Long> {
    // The QueryResult carries the driver's count of affected rows, and it comes back to the caller
    // unchanged.
    val result = driver.execute(1697266768,
        """
        |INSERT OR IGNORE INTO checada_kiosco (id_cliente, kiosco_id, empleado_id, creada_ms, contenido, foto_ruta, foto_estado, estado)
        |VALUES (?, ?, ?, ?, ?, ?, ?, 'pendiente')
        """.trimMargin(), 7) {
          // Bind indices start at 0 and must follow the order of the question marks in the
          // statement, not the order of the Kotlin parameters.
          bindString(0, id_cliente)
          bindString(1, kiosco_id)
          bindString(2, empleado_id)
          bindLong(3, creada_ms)
          bindBytes(4, contenido)
          // A null foto_ruta binds SQL NULL.
          bindString(5, foto_ruta)
          bindString(6, foto_estado)
        }
    // The notification runs after the write, so listening queries run again and see the new row.
    notifyQueries(1697266768) { emit ->
      emit("checada_kiosco")
    }
    return result
  }

  /**
   * Borra las checadas ya enviadas.
   */
  public fun eliminarEnviadas(): QueryResult<Long> {
    // Deletes sent rows of all kiosks at once, with no kiosco_id filter.
    val result = driver.execute(693475864, """DELETE FROM checada_kiosco WHERE estado = 'enviada'""", 0)
    notifyQueries(693475864) { emit ->
      emit("checada_kiosco")
    }
    return result
  }

  /**
   * Clears the photo path. foto_estado stays 'sin_foto' if it already was, and any other value
   * becomes 'fallida'. A row with no photo is therefore never marked as a failed photo.
   */
  public fun quitarFoto(id_cliente: String): QueryResult<Long> {
    val result = driver.execute(1631444490,
        """
        |UPDATE checada_kiosco
        |SET foto_ruta = NULL, foto_estado = CASE foto_estado WHEN 'sin_foto' THEN 'sin_foto' ELSE 'fallida' END
        |WHERE id_cliente = ?
        """.trimMargin(), 1) {
          bindString(0, id_cliente)
        }
    notifyQueries(1631444490) { emit ->
      emit("checada_kiosco")
    }
    return result
  }

  /**
   * The parameter order matches the question marks: resultado, then contenido, then id_cliente in
   * the WHERE. There is no estado check, so a row in any state becomes 'enviada'. It overwrites
   * contenido and sets intentos, proximo_intento_ms and the error columns back to zero or NULL.
   */
  public fun marcarEnviada(
    resultado: ByteArray?,
    contenido: ByteArray,
    id_cliente: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1756461178,
        """
        |UPDATE checada_kiosco
        |SET estado = 'enviada', resultado = ?, contenido = ?, intentos = 0, proximo_intento_ms = 0,
        |    error_status = NULL, error_codigo = NULL, error_detalle = NULL
        |WHERE id_cliente = ?
        """.trimMargin(), 3) {
          // A null resultado stores NULL in the column.
          bindBytes(0, resultado)
          bindBytes(1, contenido)
          bindString(2, id_cliente)
        }
    notifyQueries(-1756461178) { emit ->
      emit("checada_kiosco")
    }
    return result
  }

  /**
   * Sets the row to 'rechazada' with a retry time chosen by the caller; intentos is not changed.
   * sondeoSuspendida compares this proximo_intento_ms with ahora, so a later value keeps a 402 row
   * out of that check for longer.
   */
  public fun marcarRechazada(
    proximo_intento_ms: Long,
    error_status: Long?,
    error_codigo: String?,
    error_detalle: String?,
    id_cliente: String,
  ): QueryResult<Long> {
    val result = driver.execute(-275211407,
        """
        |UPDATE checada_kiosco
        |SET estado = 'rechazada', proximo_intento_ms = ?, error_status = ?, error_codigo = ?, error_detalle = ?
        |WHERE id_cliente = ?
        """.trimMargin(), 5) {
          bindLong(0, proximo_intento_ms)
          bindLong(1, error_status)
          bindString(2, error_codigo)
          bindString(3, error_detalle)
          bindString(4, id_cliente)
        }
    notifyQueries(-275211407) { emit ->
      emit("checada_kiosco")
    }
    return result
  }

  /**
   * Marca la checada como rechazada y sustituye su contenido por el recibido.
   */
  public fun marcarRechazadaSinPin(
    contenido: ByteArray,
    error_status: Long?,
    error_codigo: String?,
    error_detalle: String?,
    id_cliente: String,
  ): QueryResult<Long> {
    // Unlike marcarRechazada, proximo_intento_ms is forced to 0. A 402 rejection stored this way
    // therefore passes sondeoSuspendida's time check at once.
    val result = driver.execute(817208430,
        """
        |UPDATE checada_kiosco
        |SET estado = 'rechazada', contenido = ?, proximo_intento_ms = 0, error_status = ?, error_codigo = ?, error_detalle = ?
        |WHERE id_cliente = ?
        """.trimMargin(), 5) {
          bindBytes(0, contenido)
          bindLong(1, error_status)
          bindString(2, error_codigo)
          bindString(3, error_detalle)
          bindString(4, id_cliente)
        }
    notifyQueries(817208430) { emit ->
      emit("checada_kiosco")
    }
    return result
  }

  /**
   * Rechaza las pendientes cuyo kiosco_id no es el del kiosco actual.
   */
  public fun rechazarDeOtroKiosco(kiosco_id: String): QueryResult<Long> {
    // Only pending rows are changed, and intentos and proximo_intento_ms are kept. error_status
    // becomes NULL, and NULL = 402 is never true, so reencolarSuspendidas and sondeoSuspendida
    // never pick these rows up again. Example: with kiosco_id 'B' current, a pending row signed
    // under 'A' becomes 'rechazada' with error_codigo 'otro_kiosco'.
    val result = driver.execute(-86951847,
        """
        |UPDATE checada_kiosco
        |SET estado = 'rechazada', error_status = NULL, error_codigo = 'otro_kiosco',
        |    error_detalle = 'Se firmó con un emparejamiento anterior de esta tablet'
        |WHERE estado = 'pendiente' AND kiosco_id <> ?
        """.trimMargin(), 1) {
          bindString(0, kiosco_id)
        }
    notifyQueries(-86951847) { emit ->
      emit("checada_kiosco")
    }
    return result
  }

  /**
   * Leaves estado as it is, adds one to intentos and pushes proximo_intento_ms forward. A pending
   * row then drops out of porEnviar until ahora reaches the new time. Example: intentos 2 becomes
   * 3 with proximo_intento_ms 61000, so porEnviar with ahora 1000 skips the row and proximoIntento
   * may report 61000.
   */
  public fun programarReintento(
    proximo_intento_ms: Long,
    error_status: Long?,
    error_codigo: String?,
    error_detalle: String?,
    id_cliente: String,
  ): QueryResult<Long> {
    val result = driver.execute(-424558159,
        """
        |UPDATE checada_kiosco
        |SET intentos = intentos + 1, proximo_intento_ms = ?, error_status = ?, error_codigo = ?, error_detalle = ?
        |WHERE id_cliente = ?
        """.trimMargin(), 5) {
          bindLong(0, proximo_intento_ms)
          bindLong(1, error_status)
          bindString(2, error_codigo)
          bindString(3, error_detalle)
          bindString(4, id_cliente)
        }
    notifyQueries(-424558159) { emit ->
      emit("checada_kiosco")
    }
    return result
  }

  /**
   * Vuelve a 'pendiente' una checada, limpiando intentos y error. Acota a 'rechazada' para no
   * resucitar una 'enviada'.
   */
  public fun reactivar(id_cliente: String): QueryResult<Long> {
    // Because of the estado guard, an unknown id or a row that is 'pendiente' or 'enviada' changes
    // nothing, and the returned count is 0.
    val result = driver.execute(337133879,
        """
        |UPDATE checada_kiosco
        |SET estado = 'pendiente', intentos = 0, proximo_intento_ms = 0,
        |    error_status = NULL, error_codigo = NULL, error_detalle = NULL
        |WHERE id_cliente = ? AND estado = 'rechazada'
        """.trimMargin(), 1) {
          bindString(0, id_cliente)
        }
    notifyQueries(337133879) { emit ->
      emit("checada_kiosco")
    }
    return result
  }

  public fun eliminar(id_cliente: String): QueryResult<Long> {
    // Deletes by id whatever the row's estado is.
    val result = driver.execute(1261775431, """DELETE FROM checada_kiosco WHERE id_cliente = ?""", 1) {
          bindString(0, id_cliente)
        }
    notifyQueries(1261775431) { emit ->
      emit("checada_kiosco")
    }
    return result
  }

  public fun eliminarTodas(): QueryResult<Long> {
    // Deletes every row of every kiosk and every estado.
    val result = driver.execute(-1754212044, """DELETE FROM checada_kiosco""", 0)
    notifyQueries(-1754212044) { emit ->
      emit("checada_kiosco")
    }
    return result
  }

  /**
   * Devuelve a 'pendiente' las checadas de este kiosco rechazadas con status 402 y creadas
   * desde `desde`, limpiando intentos y error.
   */
  public fun reencolarSuspendidas(kioscoId: String, desde: Long): QueryResult<Long> {
    // Uses the same filter as sondeoSuspendida but with no proximo_intento_ms bound and no LIMIT,
    // so it returns every match to 'pendiente'. Example: with desde = 5000, 402 rows created at
    // 4000 and 6000 leave only the 6000 row requeued.
    val result = driver.execute(530817818,
        """
        |UPDATE checada_kiosco
        |SET estado = 'pendiente', intentos = 0, proximo_intento_ms = 0,
        |    error_status = NULL, error_codigo = NULL, error_detalle = NULL
        |WHERE estado = 'rechazada' AND kiosco_id = ? AND creada_ms >= ? AND error_status = 402
        """.trimMargin(), 2) {
          bindString(0, kioscoId)
          bindLong(1, desde)
        }
    notifyQueries(530817818) { emit ->
      emit("checada_kiosco")
    }
    return result
  }

  /**
   * Keeps the bound arguments as fields, so a run triggered by a table notification binds the same
   * values again. Listeners are registered under the table name "checada_kiosco", the same name
   * every write here emits.
   */
  private inner class PorEnviarQuery<out T : Any>(
    public val kioscoId: String,
    public val ahora: Long,
    public val limite: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("checada_kiosco", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("checada_kiosco", listener = listener)
    }

    /**
     * LIMIT is bound as a parameter. In SQLite a negative limit means no upper bound, so limite =
     * -1 returns every due row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1243929498,
        """
        |SELECT checada_kiosco.orden, checada_kiosco.id_cliente, checada_kiosco.kiosco_id, checada_kiosco.empleado_id, checada_kiosco.creada_ms, checada_kiosco.contenido, checada_kiosco.foto_ruta, checada_kiosco.foto_estado, checada_kiosco.estado, checada_kiosco.intentos, checada_kiosco.proximo_intento_ms, checada_kiosco.error_status, checada_kiosco.error_codigo, checada_kiosco.error_detalle, checada_kiosco.resultado FROM checada_kiosco
        |WHERE estado = 'pendiente' AND kiosco_id = ? AND proximo_intento_ms <= ?
        |ORDER BY orden
        |LIMIT ?
        """.trimMargin(), mapper, 3) {
      bindString(0, kioscoId)
      bindLong(1, ahora)
      bindLong(2, limite)
    }

    override fun toString(): String = "Kiosco.sq:porEnviar"
  }

  /**
   * Runs an aggregate, so each execute yields exactly one row, even when no row matches.
   */
  private inner class ProximoIntentoQuery<out T : Any>(
    public val kioscoId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("checada_kiosco", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("checada_kiosco", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(68374489,
        """
        |SELECT min(proximo_intento_ms) AS proximo FROM checada_kiosco
        |WHERE kiosco_id = ? AND estado = 'pendiente'
        """.trimMargin(), mapper, 1) {
      bindString(0, kioscoId)
    }

    override fun toString(): String = "Kiosco.sq:proximoIntento"
  }

  /**
   * Its listeners make an observed count run again after any write to checada_kiosco, including
   * writes for other kiosks.
   */
  private inner class ContarPorResolverQuery<out T : Any>(
    public val kioscoId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("checada_kiosco", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("checada_kiosco", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(531736496,
        """
        |SELECT count(*) FROM checada_kiosco
        |WHERE kiosco_id = ? AND estado = 'pendiente'
        """.trimMargin(), mapper, 1) {
      bindString(0, kioscoId)
    }

    override fun toString(): String = "Kiosco.sq:contarPorResolver"
  }

  /**
   * Rebinds id_cliente on every execute, so the query always looks up the id it was created with.
   */
  private inner class PorIdQuery<out T : Any>(
    public val id_cliente: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("checada_kiosco", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("checada_kiosco", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2102080280,
        """SELECT checada_kiosco.orden, checada_kiosco.id_cliente, checada_kiosco.kiosco_id, checada_kiosco.empleado_id, checada_kiosco.creada_ms, checada_kiosco.contenido, checada_kiosco.foto_ruta, checada_kiosco.foto_estado, checada_kiosco.estado, checada_kiosco.intentos, checada_kiosco.proximo_intento_ms, checada_kiosco.error_status, checada_kiosco.error_codigo, checada_kiosco.error_detalle, checada_kiosco.resultado FROM checada_kiosco WHERE id_cliente = ?""",
        mapper, 1) {
      bindString(0, id_cliente)
    }

    override fun toString(): String = "Kiosco.sq:porId"
  }

  private inner class SondeoSuspendidaQuery<out T : Any>(
    public val kioscoId: String,
    public val desde: Long,
    public val ahora: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("checada_kiosco", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("checada_kiosco", listener = listener)
    }

    /**
     * ORDER BY orden DESC with LIMIT 1 picks the newest matching row. The three binds follow the
     * question marks: kioscoId, then desde, then ahora.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1644885228,
        """
        |SELECT checada_kiosco.orden, checada_kiosco.id_cliente, checada_kiosco.kiosco_id, checada_kiosco.empleado_id, checada_kiosco.creada_ms, checada_kiosco.contenido, checada_kiosco.foto_ruta, checada_kiosco.foto_estado, checada_kiosco.estado, checada_kiosco.intentos, checada_kiosco.proximo_intento_ms, checada_kiosco.error_status, checada_kiosco.error_codigo, checada_kiosco.error_detalle, checada_kiosco.resultado FROM checada_kiosco
        |WHERE estado = 'rechazada' AND kiosco_id = ? AND creada_ms >= ? AND error_status = 402
        |  AND proximo_intento_ms <= ?
        |ORDER BY orden DESC
        |LIMIT 1
        """.trimMargin(), mapper, 3) {
      bindString(0, kioscoId)
      bindLong(1, desde)
      bindLong(2, ahora)
    }

    /**
     * The label joins the file and query names, so logs name which query ran.
     */
    override fun toString(): String = "Kiosco.sq:sondeoSuspendida"
  }
}
