package com.dralevo.aparte.core.common

import java.io.File

/**
 * Carga da biblioteca nativa de áudio.
 *
 * O diretório da biblioteca chega pela propriedade de sistema `aparte.native.dir`.
 */
object NativeLibrary {
    const val DIR_PROPERTY = "aparte.native.dir"
    const val LIBRARY = "libaparte_audio.dylib"

    @Volatile
    private var loaded = false

    /**
     * Every read calls load(). After a failure, each read retries and rechecks the property.
     */
    val available: Boolean
        get() = runCatching { load() }.isSuccess

    @Synchronized
    @Throws(NativeUnavailable::class)
    fun load() {
        // Set only after System.load succeeds, so later calls skip the checks.
        if (loaded) return
        val dir = System.getProperty(DIR_PROPERTY)
            ?: throw NativeUnavailable("$DIR_PROPERTY is not set")
        val lib = File(dir, LIBRARY)
        if (!lib.isFile) throw NativeUnavailable("missing ${lib.path}")
        System.load(lib.absolutePath)
        loaded = true
    }
}
