/*
 * Declares the SQLDelight database entry point that exposes the queue and kiosk query groups, with
 * a companion giving the schema and a factory for a given SqlDriver.
 */
package mx.com.cyvelio.nucleo.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import mx.com.cyvelio.nucleo.db.shared.schema
import mx.com.cyvelio.nucleo.db.shared.newInstance

public interface BaseLocal : Transacter {
  public val colaQueries: ColaQueries

  public val kioscoQueries: KioscoQueries

  public companion object {
    /**
     * The getter resolves the schema on each access rather than storing it.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = BaseLocal::class.schema

    public operator fun invoke(driver: SqlDriver): BaseLocal =
        BaseLocal::class.newInstance(driver)
  }
}
