/*
 * Moves data between the app and AWT clipboards or drag sources. Reading checks file lists first,
 * then images, then text, and returns only the first that yields something. Images are saved as
 * temporary PNG files and reported as file paths. Any exception from a flavor query or read counts
 * as no data.
 */
package com.dralevo.aparte.ui.designsystem

import com.dralevo.aparte.core.common.localized
import java.awt.Image
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

/**
 * Leitura e gravação AWT de clipboard e arrastes. Imagens recebidas viram
 * arquivo PNG temporário.
 */
object AwtTransfers {
    // Flavors aceitos: arquivos, imagens e texto
    private val flavors = listOf(
        DataFlavor.javaFileListFlavor,
        DataFlavor.imageFlavor,
        DataFlavor.stringFlavor,
    )

    // Flavors que indicam arquivos ou imagem.
    private val fileFlavors = listOf(DataFlavor.javaFileListFlavor, DataFlavor.imageFlavor)

    fun write(
        clipboard: Clipboard,
        text: String,
    ) {
        // The null owner means no callback when another application takes over the clipboard.
        clipboard.setContents(StringSelection(text), null)
    }

    /** Publica arquivos no clipboard como lista de arquivos. */
    fun writeFiles(
        clipboard: Clipboard,
        files: List<File>,
    ) {
        // An empty list leaves the clipboard's current contents untouched.
        if (files.isEmpty()) {
            return
        }
        clipboard.setContents(FileSelection(files), null)
    }

    /**
     * A flavor query that throws counts as unsupported.
     */
    fun supports(transferable: Transferable): Boolean = flavors.any { attempt { transferable.isDataFlavorSupported(it) } == true }

    /** Indica se a origem traz arquivos ou imagem. */
    fun carriesFiles(transferable: Transferable): Boolean = fileFlavors.any { attempt { transferable.isDataFlavorSupported(it) } == true }

    /**
     * A null source gives an empty Transfer. If a drop offers both a file list and a string, only
     * the file paths come back.
     */
    fun read(transferable: Transferable?): Transfer {
        if (transferable == null) return Transfer()
        val files =
            attempt {
                // Only regular files are kept, so directories and missing paths are dropped. If
                // none remain, the image and then the text flavors are tried.
                if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    (transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>)
                        .orEmpty()
                        .filterIsInstance<File>()
                        .filter { it.isFile }
                        .map { it.absolutePath }
                } else {
                    null
                }
            }
        if (!files.isNullOrEmpty()) return Transfer(files = files)

        val image =
            attempt {
                if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                    (transferable.getTransferData(DataFlavor.imageFlavor) as? Image)?.let(::save)
                } else {
                    null
                }
            }
        if (image != null) return Transfer(files = listOf(image))

        val text =
            attempt {
                if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    transferable.getTransferData(DataFlavor.stringFlavor) as? String
                } else {
                    null
                }
            }
        // An empty string is reported as no text.
        return Transfer(text = text?.takeIf { it.isNotEmpty() })
    }

    /** Persiste a imagem num PNG temporário e devolve o caminho. */
    fun save(image: Image): String? {
        val width = image.getWidth(null)
        val height = image.getHeight(null)
        // An image that is not fully loaded reports -1 for its width or height. These give null,
        // as do zero-sized images.
        if (width <= 0 || height <= 0) return null
        val buffered =
            image as? BufferedImage ?: BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also {
                val g = it.createGraphics()
                g.drawImage(image, 0, 0, null)
                g.dispose()
            }
        // Each call gets its own temp directory, so repeated pastes don't overwrite each other
        // despite the fixed file name.
        val dir = Files.createTempDirectory("aparte-paste").toFile()
        val file = File(dir, localized("Imagem colada.png", "Pasted image.png"))
        if (!ImageIO.write(buffered, "png", file)) return null
        // Exit deletion runs in reverse order of registration, so the file is removed before its
        // now-empty directory.
        dir.deleteOnExit()
        file.deleteOnExit()
        return file.absolutePath
    }

    // Falhas do clipboard são tratadas como ausência de dados.
    private fun <T> attempt(block: () -> T?): T? =
        try {
            block()
        } catch (_: Exception) {
            null
        }
}
