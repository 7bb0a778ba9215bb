/*
 * Opens the audit database: the companion supplies the schema and builds an instance from a
 * SqlDriver, and each instance offers auditQueries plus Transacter transactions.
 */
package com.dralevo.aparte.core.audit.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dralevo.aparte.core.audit.db.audit.newInstance
import com.dralevo.aparte.core.audit.db.audit.schema

interface AuditDatabase : Transacter {
    val auditQueries: AuditQueries

    companion object {
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = AuditDatabase::class.schema

        operator fun invoke(driver: SqlDriver): AuditDatabase = AuditDatabase::class.newInstance(driver)

        /**
         * This is a fixed list of six tables, not read from Schema, so edit it along with schema
         * changes.
         */
        fun allTableNames(): List<String> = listOf(
            "audit_ai",
            "audit_ai_part",
            "audit_blob",
            "audit_event",
            "audit_http",
            "audit_setting",
        )
    }
}
