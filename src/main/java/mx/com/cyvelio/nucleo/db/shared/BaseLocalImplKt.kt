/*
 * Extension accessors on the BaseLocal class reference return the schema and build an instance
 * over a driver, without callers naming the internal BaseLocalImpl.
 */
package mx.com.cyvelio.nucleo.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import kotlin.reflect.KClass

import mx.com.cyvelio.nucleo.db.BaseLocal

internal val KClass<BaseLocal>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = BaseLocalImpl.Schema

internal fun KClass<BaseLocal>.newInstance(driver: SqlDriver): BaseLocal = BaseLocalImpl(driver)
