/*
 * Opens an encrypted database, rewinds it by hand to the schema of version 38, and reopens it to
 * check three things: the migration to version 40, that the file is not plaintext, and that
 * another key is refused.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

class EncryptedDatabaseTest {
    @TempDir
    lateinit var dir: File

    private val key = ByteArray(32) { it.toByte() }

    @Test
    fun `an encrypted database migrates from version 38 and refuses another key`() {
        val path = File(dir, "notebook.db").path
        // Version 38 lacked speaker_voice and meeting_group.private_numbers.
        EncryptedDatabase.open(path, key).use { driver ->
            driver.execute(null, "INSERT INTO meeting_group(name, sort_order, created_at) VALUES ('Work', 0, 1)", 0)
            // Dropping the table and the column and setting user_version to 38 make the next open
            // run every migration past 38.
            driver.execute(null, "DROP TABLE speaker_voice", 0)
            driver.execute(null, "ALTER TABLE meeting_group DROP COLUMN private_numbers", 0)
            driver.execute(null, "PRAGMA user_version = 38", 0)
        }
        assertFalse(EncryptedDatabase.plaintext(File(path)))

        EncryptedDatabase.open(path, key).use { driver ->
            assertEquals(40L, driver.long("PRAGMA user_version"))
            // The row written before the rewind gets 0 in the restored column, and the restored
            // table starts empty.
            assertEquals(0L, driver.long("SELECT private_numbers FROM meeting_group WHERE name = 'Work'"))
            assertEquals(0L, driver.long("SELECT count(*) FROM speaker_voice"))
        }

        // A key of other bytes makes open throw DatabaseKeyException instead of returning a
        // driver.
        assertFailsWith<DatabaseKeyException> { EncryptedDatabase.open(path, ByteArray(32) { 7 }) }
    }

    private fun SqlDriver.long(sql: String): Long = executeQuery(null, sql, { cursor ->
        cursor.next()
        QueryResult.Value(cursor.getLong(0)!!)
    }, 0).value

    /**
     * Closes the driver even when the block throws.
     */
    private fun <T> SqlDriver.use(block: (SqlDriver) -> T): T = try {
        block(this)
    } finally {
        (this as JdbcSqliteDriver).close()
    }
}
