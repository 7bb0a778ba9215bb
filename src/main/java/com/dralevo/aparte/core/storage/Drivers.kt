package com.dralevo.aparte.core.storage

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import com.dralevo.aparte.core.storage.db.AparteDatabase

import java.io.File
import java.util.Properties

// Creates a configured SqlDriver for the SQLDelight database. The driver turns foreign-key
// enforcement on.
object Drivers {
    // How long SQLite waits out a busy lock before giving up.
    const val BUSY_TIMEOUT_MS = 5000

    // Opens (creating, if needed) the database at [path], creating any missing parent folders first.
    fun file(path: String): SqlDriver {
        // A bare file name has no parent folder; existing folders are no error.
        File(path).parentFile?.mkdirs()
        return open("jdbc:sqlite:$path")
    }

    // Transient in-memory database.
    fun inMemory(): SqlDriver = open("jdbc:sqlite:")

    private fun open(url: String): SqlDriver {
        val properties = Properties().apply {
            // SQLite leaves foreign keys off by default, so each connection needs it.
            put("foreign_keys", "true")
            put("busy_timeout", BUSY_TIMEOUT_MS.toString())
        }
        // With the schema, the driver creates the tables in a new database.
        return JdbcSqliteDriver(url, properties, AparteDatabase.Schema)
    }
}
