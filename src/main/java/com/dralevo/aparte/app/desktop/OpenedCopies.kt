package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.vault.SealedFiles
import java.io.File
import kotlin.io.deleteRecursively

/**
 * The one place the desktop materialises a plaintext copy of a secure note's file. Every copy lives
 * under one temporary directory that is removed on exit.
 */
object OpenedCopies {

    /** One directory for the whole process, removed by a shutdown hook when it exits. */
    private val root: File by lazy {
        // The pid in the name keeps two running instances from sharing, or deleting, each other's
        // copies.
        File(System.getProperty("java.io.tmpdir"), "aparte-opened-${ProcessHandle.current().pid()}")
            .apply { mkdirs() }.also { dir ->
                Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
            }
    }

    /**
     * A plaintext working copy of [file], in its own delivery directory so two copies sharing a
     * name cannot collide and the copy keeps the file's real name.
     */
    fun copy(seal: SealedFiles, file: File): File {
        // A fresh subdirectory per copy lets same-named files coexist under their real names.
        val delivery = File(root, System.nanoTime().toString()).apply { mkdirs() }
        val opened = delivery.resolve(file.name)
        seal.openFile(file, opened)
        // This removes only the file; the shutdown hook on root removes the delivery directories.
        opened.deleteOnExit()
        return opened
    }

    /** Delete every copy made so far. */
    fun clear() {
        // listFiles gives null when root cannot be listed, making this a no-op; root itself stays
        // for later copies.
        root.listFiles()?.forEach { it.deleteRecursively() }
    }
}
