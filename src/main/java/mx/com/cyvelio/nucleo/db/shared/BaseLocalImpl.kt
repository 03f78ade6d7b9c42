/*
 * Implements the SQLDelight database over a single driver. It exposes the query objects for the
 * two check-in queue tables and a schema object at version 2. create builds both tables and their
 * indexes on an empty database. migrate upgrades an existing one from oldVersion to newVersion,
 * running caller callbacks at their version boundaries and handing each stretch between them to
 * migrateInternal. The only upgrade step adds checada_kiosco and its index when going past version
 * 1.
 */
package mx.com.cyvelio.nucleo.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import mx.com.cyvelio.nucleo.db.BaseLocal
import mx.com.cyvelio.nucleo.db.ColaQueries
import mx.com.cyvelio.nucleo.db.KioscoQueries

/**
 * Both query objects share the driver given here, and transactions started through TransacterImpl
 * run on that same driver, so queries inside a transaction see its uncommitted writes.
 */
internal class BaseLocalImpl(driver: SqlDriver) : BaseLocal, TransacterImpl(driver) {
  public override val colaQueries: ColaQueries = ColaQueries(driver)

  public override val kioscoQueries: KioscoQueries = KioscoQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must equal the last version that migrateInternal handles, and create must leave a new
    // database in the same shape as a version-1 database after all migrations.
    public override val version: Long
      get() = 2

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // orden autoincrements, so it records insertion order. Because id_cliente is UNIQUE, a
      // second insert with the same id fails with a constraint error instead of adding a duplicate
      // row. A new row starts with intentos and proximo_intento_ms at 0 unless the insert sets
      // them.
      driver.execute(
          identifier = null,
          sql = """
              |CREATE TABLE checada_cola (
              |    orden INTEGER PRIMARY KEY AUTOINCREMENT,
              |    id_cliente TEXT NOT NULL UNIQUE,
              |    empleado_id TEXT NOT NULL,
              |    creada_ms INTEGER NOT NULL,
              |    contenido BLOB NOT NULL,
              |    foto_ruta TEXT,
              |    foto_estado TEXT NOT NULL,
              |    estado TEXT NOT NULL,
              |    intentos INTEGER NOT NULL DEFAULT 0,
              |    proximo_intento_ms INTEGER NOT NULL DEFAULT 0,
              |    error_status INTEGER,
              |    error_codigo TEXT,
              |    error_detalle TEXT,
              |    resultado BLOB
              |)
              """.trimMargin(),
          parameters = 0,
          binders = null,
      )
      // Mirrors checada_cola column for column and adds kiosco_id. Fresh installs get this
      // definition and upgraded installs get the one in migrateInternal, so the two must stay
      // identical.
      driver.execute(
          identifier = null,
          sql = """
              |CREATE TABLE checada_kiosco (
              |    orden INTEGER PRIMARY KEY AUTOINCREMENT,
              |    id_cliente TEXT NOT NULL UNIQUE,
              |    kiosco_id TEXT NOT NULL,
              |    empleado_id TEXT NOT NULL,
              |    creada_ms INTEGER NOT NULL,
              |    contenido BLOB NOT NULL,
              |    foto_ruta TEXT,
              |    foto_estado TEXT NOT NULL,
              |    estado TEXT NOT NULL,
              |    intentos INTEGER NOT NULL DEFAULT 0,
              |    proximo_intento_ms INTEGER NOT NULL DEFAULT 0,
              |    error_status INTEGER,
              |    error_codigo TEXT,
              |    error_detalle TEXT,
              |    resultado BLOB
              |)
              """.trimMargin(),
          parameters = 0,
          binders = null,
      )
      // The index keys on estado, then empleado_id, then orden, so filtering by state, or by state
      // and employee, can read matching rows already in insertion order.
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX ix_checada_cola_estado ON checada_cola (estado, empleado_id, orden)",
          parameters = 0,
          binders = null,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX ix_checada_kiosco_estado ON checada_kiosco (estado, kiosco_id, orden)",
          parameters = 0,
          binders = null,
      )
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
        // This runs for any range that starts at or below 1 and ends above 1. For example, 1→2
        // runs it and 2→2 skips it. The CREATE TABLE has no IF NOT EXISTS, so reaching this on a
        // database that already has checada_kiosco fails.
        if (oldVersion <= 1L && newVersion > 1L) {
            driver.execute(null, """
            |CREATE TABLE checada_kiosco (
            |    orden INTEGER PRIMARY KEY AUTOINCREMENT,
            |    id_cliente TEXT NOT NULL UNIQUE,
            |    kiosco_id TEXT NOT NULL,
            |    empleado_id TEXT NOT NULL,
            |    creada_ms INTEGER NOT NULL,
            |    contenido BLOB NOT NULL,
            |    foto_ruta TEXT,
            |    foto_estado TEXT NOT NULL,
            |    estado TEXT NOT NULL,
            |    intentos INTEGER NOT NULL DEFAULT 0,
            |    proximo_intento_ms INTEGER NOT NULL DEFAULT 0,
            |    error_status INTEGER,
            |    error_codigo TEXT,
            |    error_detalle TEXT,
            |    resultado BLOB
            |)
            """.trimMargin(), 0)
            driver.execute(null,
                    "CREATE INDEX ix_checada_kiosco_estado ON checada_kiosco (estado, kiosco_id, orden)", 0)
        }
        return QueryResult.Unit
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Holds the version the database has reached so far. Each callback moves it to one past that
      // callback's afterVersion.
      var lastVersion = oldVersion
      // Only callbacks with afterVersion in [oldVersion, newVersion) run, and they run in
      // ascending order. For example, with old 1, new 2 and a callback at 1, migrateInternal(1, 2)
      // creates the kiosk table, the callback runs, lastVersion becomes 2, and the final block is
      // skipped.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }.sortedBy { it.afterVersion
          }.forEach { callback ->
        migrateInternal(
            driver = driver,
            oldVersion = lastVersion,
            newVersion = callback.afterVersion + 1,
        )
        // The callback runs only after the schema for its version exists, so it can rely on tables
        // added up to that point.
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }

      // With no callbacks this is the only call, so it performs the whole upgrade in one step.
      if (lastVersion < newVersion) {
        migrateInternal(
            driver = driver,
            oldVersion = lastVersion,
            newVersion = newVersion,
        )
      }
      return QueryResult.Unit
    }
  }
}
