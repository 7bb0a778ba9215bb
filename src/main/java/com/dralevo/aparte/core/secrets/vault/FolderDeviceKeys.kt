/*
 * Keeps each device key as raw bytes in its own file under dir, named by the key. Every name is
 * checked against a fixed pattern before a path is built, and writes go through a temporary file
 * that is atomically moved over the target.
 */
package com.dralevo.aparte.core.secrets.vault

import com.dralevo.aparte.core.secrets.DeviceKeys
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** A [DeviceKeys] store over loose files in a folder — one key per named file. */
class FolderDeviceKeys(private val dir: File) : DeviceKeys {

    override fun get(name: String): ByteArray? = file(name).takeIf { it.isFile }?.readBytes()

    override fun put(name: String, key: ByteArray) {
        dir.mkdirs()
        val target = file(name)
        // NAME allows no dot, so this temporary name can never collide with a real key file.
        val tmp = File(dir, "${target.name}.tmp")
        tmp.writeBytes(key)
        Files.move(tmp.toPath(), target.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    override fun delete(name: String) {
        file(name).delete()
    }

    private fun file(name: String): File {
        // Rejects separators and dots, keeping every key inside dir.
        require(NAME.matches(name)) { "invalid key name: $name" }
        return File(dir, name)
    }

    private companion object {
        val NAME = Regex("[A-Za-z0-9_-]{1,128}")
    }
}
