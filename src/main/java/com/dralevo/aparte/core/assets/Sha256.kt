package com.dralevo.aparte.core.assets

import com.dralevo.aparte.core.audit.hex
import java.io.File
import java.security.MessageDigest

/** SHA-256 of model files, as the lowercase hex the catalog lists. */
internal object Sha256 {
    fun digest(): MessageDigest = MessageDigest.getInstance("SHA-256")

    /** Feeds the whole of [file] into [digest]. */
    fun update(digest: MessageDigest, file: File) {
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
    }

    fun hex(digest: MessageDigest): String = digest.digest().hex()

    fun of(file: File): String = hex(digest().also { update(it, file) })
}
