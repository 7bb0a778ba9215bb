/*
 * Implements LocalData on a SQLDelight database, switching each call to the given dispatcher;
 * eraseAll deletes everything in one transaction, then compacts the file.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal class SqlLocalData(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
) : LocalData {

    private val db = AparteDatabase(driver)
    private val driver = driver

    override suspend fun eraseAll() {
        withContext(dispatcher) {
            db.transaction { db.dataQueries.eraseAll() }
        }
        // Reclaim the space freed by the deletion
        compact()
    }

    override suspend fun compact() {
        withContext(dispatcher) {
            // Runs as raw SQL outside any transaction, since SQLite rejects VACUUM inside one.
            driver.execute(null, "VACUUM", 0)
        }
    }
}
