/*
 * Wraps files for AWT data transfer, either as the file list or as their names joined by newlines
 * as text. Both are fixed at construction, so later changes to the caller's list are not seen.
 */
package com.dralevo.aparte.ui.designsystem

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File

internal class FileSelection(files: List<File>) : Transferable {
    private val files = files.toList()
    private val names = files.joinToString("\n") { it.name }

    override fun getTransferDataFlavors(): Array<DataFlavor> =
        arrayOf(DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor in transferDataFlavors

    /**
     * Any other flavor throws UnsupportedFlavorException.
     */
    override fun getTransferData(flavor: DataFlavor): Any =
        when (flavor) {
            DataFlavor.javaFileListFlavor -> files
            DataFlavor.stringFlavor -> names
            else -> throw UnsupportedFlavorException(flavor)
        }
}
