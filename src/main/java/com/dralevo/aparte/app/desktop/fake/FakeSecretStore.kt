/*
 * Keeps each secret in its own file under dir, while a fixed map is checked first on reads. Writes
 * go to a temporary file that is then renamed over the target; delete only removes the file, so an
 * override keeps answering afterwards.
 */
package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.secrets.SecretStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.text.encodeToByteArray

/** Secret store for fake data: overrides are answered first, everything else lives in files under [dir]. */
class FakeSecretStore(
    private val dir: File,
    private val overrides: Map<String, String> = emptyMap(),
) : SecretStore {
    override suspend fun put(ref: SecretRef, secret: String): Unit =
        withContext(Dispatchers.IO) {
            dir.mkdirs()
            val target = file(ref)
            // The temporary file sits in the same folder, so the rename stays on one file system
            // and can be atomic.
            val temporary = File(dir, "${target.name}.tmp")
            temporary.writeText(secret)
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }

    /**
     * An override wins even when a file exists; a missing file yields null.
     */
    override suspend fun get(ref: SecretRef): String? =
        overrides[ref.value] ?: withContext(Dispatchers.IO) { file(ref).takeIf(File::isFile)?.readText() }

    override suspend fun delete(ref: SecretRef) {
        withContext(Dispatchers.IO) { file(ref).delete() }
    }

    // The file name is the hex form of the reference's UTF-8 bytes.
    private fun file(ref: SecretRef) = File(dir, ref.value.encodeToByteArray().joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) })
}
