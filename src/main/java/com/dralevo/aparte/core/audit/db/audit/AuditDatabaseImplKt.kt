@file:JvmName("AuditDatabaseImplKt")

package com.dralevo.aparte.core.audit.db.audit

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dralevo.aparte.core.audit.db.AuditDatabase
import kotlin.Unit
import kotlin.reflect.KClass

public val KClass<AuditDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = AuditDatabaseImpl.Schema

/**
 * Lets callers write AuditDatabase::class.newInstance(driver).
 */
public fun KClass<AuditDatabase>.newInstance(driver: SqlDriver): AuditDatabase =
    AuditDatabaseImpl(driver)
