/*
 * Extensions on the AparteDatabase class object expose its generated schema and build database
 * instances over a driver.
 */
package com.dralevo.aparte.core.storage.db.storage

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlin.Unit
import kotlin.reflect.KClass

public val KClass<AparteDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = AparteDatabaseImpl.Schema

/**
 * Each call wraps the given driver in a new instance and does not create or migrate tables itself.
 */
public fun KClass<AparteDatabase>.newInstance(driver: SqlDriver): AparteDatabase =
    AparteDatabaseImpl(driver)
