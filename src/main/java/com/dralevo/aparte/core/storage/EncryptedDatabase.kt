package com.dralevo.aparte.core.storage

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import com.dralevo.aparte.core.storage.db.AparteDatabase

import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Properties

import org.sqlite.mc.SQLiteMCChacha20Config

/**
 * The one door into the encrypted notebook database.
 *
 * The notebook is a single file encrypted with SQLite3MultipleCiphers (ChaCha20) under a 32-byte
 * database key. Opening, creating, rekeying, copying, and checking the file all go through here.
 *
 * Encryption is keyed directly rather than through a passphrase: the key is handed over raw and
 * unsalted, and rekeys use a `raw:` hex form of the same 32 bytes.
 */
object EncryptedDatabase {

    /** The SQLite file header of a database that was written without encryption. */
    private const val PLAIN_HEADER = "SQLite format 3\u0000"

    /** Temporary name used while the unencrypted file is being turned into an encrypted one. */
    private const val SUFFIX = ".encrypting"

    private const val KEY_BYTES = 32

    /**
     * Opens (creating if needed) the notebook database at [path], encrypts an unencrypted file in
     * place first, checks the key, and applies the schema.
     */
    fun open(
        path: String,
        key: ByteArray,
        schema: SqlSchema<QueryResult.Value<Unit>> = AparteDatabase.Schema,
    ): SqlDriver {
        File(path).apply { parentFile?.mkdirs() }
        // A work copy left behind by an interrupted encryption is dropped so it cannot be mistaken
        // for current data.
        File(path + SUFFIX).delete()
        if (plaintext(File(path))) encrypt(File(path), key)
        // A wrong key fails here as DatabaseKeyException, before the driver opens the file and
        // applies the schema.
        check(File(path), key)
        return JdbcSqliteDriver("jdbc:sqlite:$path", properties(key), schema)
    }

    /** Whether the file is an unencrypted SQLite database. */
    fun plaintext(file: File): Boolean {
        if (!file.isFile || file.length() < 16) return false
        val header = ByteArray(16)
        FileInputStream(file).use { it.readNBytes(header, 0, header.size) }
        // An encrypted file does not start with this 16-byte header.
        return header.decodeToString() == PLAIN_HEADER
    }

    /**
     * Encrypts the plaintext database at [file]: pending journal pages are folded in, a copy is
     * rekeyed, checked against the key, and only then moved over [file]. The leftover journal
     * files of [file] are removed afterwards.
     */
    fun encrypt(file: File, key: ByteArray) {
        val work = File(file.path + SUFFIX)
        // Committed pages still sitting in a journal are folded in first, otherwise the copy below
        // would miss them.
        listOf("-journal", "-wal").forEach { suffix ->
            if (File(file.path + suffix).exists()) flush(file)
        }
        Files.copy(file.toPath(), work.toPath(), StandardCopyOption.REPLACE_EXISTING)
        try {
            DriverManager.getConnection("jdbc:sqlite:${work.path}", Properties()).use { connection ->
                connection.createStatement().use { it.execute("PRAGMA journal_mode = DELETE") }
                connection.createStatement().use { it.execute("PRAGMA cipher = 'chacha20'") }
                connection.createStatement().use { it.execute("PRAGMA rekey = '${secret(key)}'") }
            }
            // Opening with the key alone does not prove the pages were encrypted, so the header is
            // tested as well.
            check(work, key)
            if (plaintext(work)) throw DatabaseKeyException("the database is still plain text after the rekey")
            // The original is replaced only after both tests pass. If anything before this throws,
            // it stays untouched.
            Files.move(
                work.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
            // These journals belonged to the plaintext file and do not match the encrypted one.
            listOf("-journal", "-wal", "-shm").forEach { File(file.path + it).delete() }
        } finally {
            // After a successful move this finds nothing, so it only cleans up after a failure.
            work.delete()
        }
    }

    /** Re-encrypts the existing database from [old] to [new]. */
    fun rekey(file: File, old: ByteArray, new: ByteArray) {
        // With no database file there is nothing to rekey.
        if (!file.isFile) return
        connect(file, old).use { connection ->
            connection.createStatement().use { it.execute("PRAGMA rekey = '${secret(new)}'") }
        }
        check(file, new)
    }

    /** Writes an encrypted copy of the database to [target] with `VACUUM INTO`. */
    fun snapshot(file: File, key: ByteArray, target: File) {
        // VACUUM INTO refuses a target that already exists and is not empty.
        target.delete()
        target.parentFile?.mkdirs()
        connect(file, key).use { connection ->
            connection.prepareStatement("VACUUM INTO ?").use { statement ->
                statement.setString(1, target.path)
                statement.execute()
            }
        }
        if (plaintext(target)) {
            target.delete()
            throw DatabaseKeyException("the snapshot came out in plain text")
        }
        check(target, key)
    }

    /** Throws unless [file] opens with [key]. An empty file opens under anything and proves nothing. */
    fun check(file: File, key: ByteArray) {
        // A missing or empty file passes without any error.
        if (!file.isFile || file.length() == 0L) return
        try {
            connect(file, key).use { connection: Connection ->
                connection.createStatement().use { statement ->
                    statement.executeQuery("SELECT count(*) FROM sqlite_master").use { it.next() }
                }
            }
        } catch (error: SQLException) {
            throw DatabaseKeyException("the database does not open with this key", error)
        }
    }

    /**
     * Deletes the stored value of the setting [name] from the database at [file] if the database
     * has a setting table.
     */
    fun forgetSetting(file: File, key: ByteArray, name: String) {
        connect(file, key).use { connection ->
            val exists = connection.prepareStatement(
                "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = 'setting'",
            ).use { statement ->
                statement.executeQuery().use { it.next() && it.getInt(1) > 0 }
            }
            if (!exists) return
            connection.prepareStatement("DELETE FROM setting WHERE key = ?").use { statement ->
                statement.setString(1, name)
                statement.executeUpdate()
            }
        }
    }

    /**
     * Folds the remaining journal pages into the main file and closes the handle that did it.
     * Failures are thrown.
     */
    private fun flush(file: File) {
        // Errors are passed on, so encryption stops before copying a main file that misses pages.
        DriverManager.getConnection("jdbc:sqlite:${file.path}", Properties()).use { connection ->
            connection.createStatement().use { statement ->
                statement.executeQuery("PRAGMA wal_checkpoint(TRUNCATE)").use { result ->
                    if (result.next() && result.getInt(1) != 0) {
                        throw SQLException("the journal could not be folded into the database")
                    }
                }
            }
        }
    }

    /** A short-lived direct connection with [key] applied and no plaintext fallback. */
    private fun connect(file: File, key: ByteArray): Connection =
        DriverManager.getConnection("jdbc:sqlite:${file.path}", properties(key))

    /** Connection properties carrying the raw ChaCha20 key, with foreign keys on and a busy timeout. */
    fun properties(key: ByteArray): Properties =
        SQLiteMCChacha20Config.getDefault().withRawUnsaltedKey(key).build().toProperties().apply {
            put("foreign_keys", "true")
            put("busy_timeout", "5000")
        }

    private fun secret(key: ByteArray): String {
        require(key.size == KEY_BYTES) { "the database key must have $KEY_BYTES bytes" }
        // Example: bytes 0x0a, 0xff give "0aff", so 32 bytes give 64 hex digits after "raw:".
        return "raw:" + key.joinToString("") { "%02x".format(it) }
    }
}
