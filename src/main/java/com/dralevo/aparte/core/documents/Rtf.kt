package com.dralevo.aparte.core.documents

import java.awt.Color
import java.io.ByteArrayInputStream
import javax.swing.text.BadLocationException
import javax.swing.text.StyleConstants
import javax.swing.text.rtf.RTFEditorKit
import java.io.IOException

/**
 * Plain text out of an .rtf, read by the JDK's RTF reader, with the invisible runs dropped:
 * hidden (`\v`), white on no background, or tiny type. Each contiguous hidden stretch is counted.
 * A file that does not parse gives no text.
 */
internal object Rtf {
    fun read(bytes: ByteArray): Extracted {
        val kit = RTFEditorKit()
        val doc = kit.createDefaultDocument()
        try {
            kit.read(ByteArrayInputStream(bytes), doc, 0)
        } catch (e: IOException) {
            return Extracted("")
        } catch (e: BadLocationException) {
            return Extracted("")
        }
        val out = StringBuilder()
        var hidden = 0
        var lastHidden = false
        val root = doc.defaultRootElement
        for (p in 0 until root.elementCount) {
            val paragraph = root.getElement(p)
            for (r in 0 until paragraph.elementCount) {
                val run = paragraph.getElement(r)
                val text = doc.getText(run.startOffset, run.endOffset - run.startOffset)
                val style = run.attributes
                val secret = style.getAttribute("v") == true ||
                    (white(style.getAttribute(StyleConstants.Foreground)) && style.getAttribute(StyleConstants.Background) == null) ||
                    (style.getAttribute(StyleConstants.FontSize) as? Int ?: TINY_POINTS + 1) <= TINY_POINTS
                if (!secret) out.append(text)
                if (text.isNotBlank()) {
                    if (secret && !lastHidden) hidden++
                    lastHidden = secret
                }
            }
        }
        return Extracted(Clean.text(out.toString()), hidden)
    }

    // 1pt and under counts as hidden.
    private const val TINY_POINTS = 1

    // Near-white rather than pure white counts as white.
    private const val NEAR_WHITE = 245

    private fun white(color: Any?): Boolean =
        color is Color && color.red >= NEAR_WHITE && color.green >= NEAR_WHITE && color.blue >= NEAR_WHITE
}
