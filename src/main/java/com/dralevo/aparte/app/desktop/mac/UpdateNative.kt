package com.dralevo.aparte.app.desktop.mac

import com.dralevo.aparte.app.desktop.UpdateBridge
import java.io.File

/**
 * The in-app updater, macOS side: JNI into the native update library, looked
 * up by default in the directory named by the `aparte.native.dir` property.
 */
internal object UpdateNative {
    const val LIBRARY = "libaparte_update.dylib"

    @JvmStatic external fun start(): Boolean

    @JvmStatic external fun check()

    @JvmStatic external fun busy(busy: Boolean)

    /**
     * Null when the property is unset or blank, or when the file is absent or not a regular file.
     */
    fun library(dir: String? = System.getProperty("aparte.native.dir"))
        = dir?.takeIf(String::isNotBlank)?.let { File(it, LIBRARY).takeIf(File::isFile) }

    /** Loads [file]; null when it is missing or fails to load. */
    fun bridge(file: File? = library()): UpdateBridge? {
        val library = file ?: return null
        // Any Throwable from loading, including UnsatisfiedLinkError, yields null instead of
        // propagating.
        runCatching { System.load(library.absolutePath) }.exceptionOrNull()?.let { return null }

        return object : UpdateBridge {
            override fun start() = UpdateNative.start()
            override fun check() = UpdateNative.check()
            override fun busy(busy: Boolean) = UpdateNative.busy(busy)
        }
    }
}
