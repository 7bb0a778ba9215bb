package com.dralevo.aparte.core.documents.pdf

import com.dralevo.aparte.core.documents.ImageOcr
import com.dralevo.aparte.core.documents.PdfPages
import com.dralevo.aparte.core.documents.PdfReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.logging.Level
import java.util.logging.Logger
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.apache.pdfbox.Loader
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColor
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColorN
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColorSpace
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceCMYKColor
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceGrayColor
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceRGBColor
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

/**
 * [PdfReader] backed by PDFBox. Pages with a text layer keep their `getText` string. Pages without text
 * that draw images (a scan) are rendered and OCR'd, within the OCR page budget.
 */
class PdfBoxReader(private val dpi: Float = OCR_DPI) : PdfReader {

    override val available: Boolean = true

    init {
        // Only severe PDFBox and FontBox messages are logged.
        Logger.getLogger("org.apache.pdfbox").level = Level.SEVERE
        Logger.getLogger("org.apache.fontbox").level = Level.SEVERE
    }

    override suspend fun read(bytes: ByteArray, maxPages: Int, ocr: ImageOcr, maxOcrPages: Int): PdfPages? {
        val document = try {
            Loader.loadPDF(bytes)
        } catch (e: InvalidPasswordException) {
            // Must stay ahead of the IOException catch, since InvalidPasswordException is an
            // IOException. A password-protected file is then reported as such, with no pages,
            // rather than as unparseable (null).
            return PdfPages(0, emptyList(), 0, 0, true)
        } catch (e: IOException) {
            return null // not parseable as a PDF
        } catch (e: RuntimeException) {
            return null
        }
        // use closes the document on every exit, including cancellation thrown from the page loop.
        return document.use { pages(it, maxPages, ocr, maxOcrPages) }
    }

    private suspend fun pages(
        document: PDDocument, maxPages: Int, ocr: ImageOcr, maxOcrPages: Int,
    ): PdfPages {
        val total = document.numberOfPages
        // Only the first maxPages pages are read, but total still reports the document's full page
        // count.
        val count = minOf(total, maxPages)
        val stripper = VisibleText()
        val renderer = PDFRenderer(document).apply { isSubsamplingAllowed = true }
        val out = ArrayList<String>(count)
        var hidden = 0
        var ocrPages = 0
        for (index in 0 until count) {
            currentCoroutineContext().ensureActive() // cancellation check per page
            // Hidden runs are counted per page. hiddenY needs no reset, because with hiding false
            // the first hidden glyph always starts a new run.
            stripper.reset()
            // The stripper's pages are 1-based, while getPage and the renderer are 0-based.
            stripper.startPage = index + 1
            stripper.endPage = index + 1
            val embedded = try {
                // A failed extraction counts as blank text, so the page can still go to OCR if it
                // draws images.
                stripper.getText(document)
            } catch (e: IOException) {
                ""
            } catch (e: RuntimeException) {
                ""
            }
            val page = document.getPage(index)
            // A blank page without images stays empty and costs no OCR budget.
            val scanned = embedded.isBlank() && images(page.resources)
            when {
                // A text layer, or nothing to OCR: the extracted text stands.
                embedded.isNotBlank() || !scanned -> {
                    // Hidden counts are only kept for pages whose extracted text is used.
                    hidden += stripper.hidden
                    out.add(embedded)
                }
                // An empty entry keeps out aligned with page order, one entry per read page.
                !ocr.available || ocrPages >= maxOcrPages -> out.add("")
                else -> {
                    val rendered = render(renderer, page, index)
                    // Only a real read spends the budget; a failed render/OCR must not starve later
                    // scans of their turn.
                    val text = rendered?.let { ocr.read(it) }
                    if (text != null) ocrPages++
                    out.add(text.orEmpty())
                }
            }
        }
        return PdfPages(total, out, hidden, ocrPages)
    }

    /** Whether the resources draw any image, looking into nested forms. */
    private fun images(resources: PDResources?, depth: Int = 0): Boolean {
        // Depth 0 to MAX_FORM_DEPTH are examined (the page plus two nested form levels), which
        // also bounds forms that refer back to themselves.
        if (resources == null || depth > MAX_FORM_DEPTH) return false
        return try {
            resources.xObjectNames.any { name ->
                resources.isImageXObject(name) ||
                    (resources.getXObject(name) as? PDFormXObject)?.let {
                        images(it.resources, depth + 1)
                    } == true
            }
        } catch (e: IOException) {
            false
        } catch (e: RuntimeException) {
            false
        }
    }

    /** Null on a malformed page: OCR of that page is skipped, the rest of the read carries on. */
    private fun render(renderer: PDFRenderer, page: PDPage, index: Int): ByteArray? = try {
        val size = page.cropBox
        // For A4 (842 pt tall), 842 / 72 * 200 ≈ 2339 px, so 200 dpi stands. For A3 (1191 pt), the
        // long side is ≈ 3308 px, so capped ≈ 200 * 3000 / 3308 ≈ 181 dpi.
        val longSide = maxOf(size.width, size.height) / POINTS_PER_INCH * dpi
        // Lower the resolution so the longest side stays within MAX_SIDE pixels.
        val capped = if (longSide > MAX_SIDE) dpi * MAX_SIDE / longSide else dpi
        // Rendering in grayscale keeps the image a third the size of RGB for OCR.
        val image = renderer.renderImageWithDPI(index, capped, ImageType.GRAY)
        ByteArrayOutputStream().use { out -> ImageIO.write(image, "png", out); out.toByteArray() }
    } catch (e: IOException) {
        null
    } catch (e: RuntimeException) {
        null
    }

    /**
     * The page's text without the text it doesn't visibly paint: neither filled nor stroked, scaled
     * away, near-white, or off the page. Hidden runs are counted in [hidden].
     */
    private class VisibleText : PDFTextStripper() {

        var hidden = 0
            private set

        // Whether the last non-blank glyph was hidden.
        private var hiding = false

        // y of the last hidden glyph; hidden glyphs on the same line count as one run.
        private var hiddenY = 0f

        init {
            // The text stripper doesn't track colour by default; these operators keep the fill and
            // stroke colours in the graphics state.
            addOperator(SetStrokingColorSpace(this))
            addOperator(SetNonStrokingColorSpace(this))
            addOperator(SetStrokingColor(this))
            addOperator(SetNonStrokingColor(this))
            addOperator(SetStrokingColorN(this))
            addOperator(SetNonStrokingColorN(this))
            addOperator(SetStrokingDeviceGrayColor(this))
            addOperator(SetNonStrokingDeviceGrayColor(this))
            addOperator(SetStrokingDeviceRGBColor(this))
            addOperator(SetNonStrokingDeviceRGBColor(this))
            addOperator(SetStrokingDeviceCMYKColor(this))
            addOperator(SetNonStrokingDeviceCMYKColor(this))
        }

        fun reset() {
            hidden = 0
            hiding = false
        }

        override fun processTextPosition(text: TextPosition) {
            // Blank glyphs such as spaces never start or end a hidden run.
            val visible = text.unicode?.isNotBlank() == true
            if (invisible(text)) {
                if (visible) {
                    // A new run starts when the y gap exceeds the larger of 1 pt and the glyph
                    // height. With height 10, glyphs at y 700 and 700.2 share a run, while y 712
                    // starts another.
                    if (!hiding || abs(text.y - hiddenY) > max(MIN_POINTS, text.heightDir)) hidden++
                    hiding = true
                    hiddenY = text.y
                }
                // Skipping super keeps the hidden glyph out of the extracted text.
                return
            }
            // A visible glyph ends the run, so a later hidden glyph on the same line counts again.
            if (visible) hiding = false
            super.processTextPosition(text)
        }

        private fun invisible(text: TextPosition): Boolean {
            val state = graphicsState
            val mode = state.textState.renderingMode
            return when {
                // Neither filled nor stroked: nothing is painted.
                !mode.isFill && !mode.isStroke -> true
                // Scaled to a point or less by the text matrix.
                abs(text.textMatrix.scalingFactorY) <= MIN_POINTS -> true
                // Near-white text; a pattern or an unreadable colour counts as not white.
                white(if (mode.isFill) state.nonStrokingColor else state.strokingColor) -> true
                // Positioned more than MARGIN points off the page.
                text.x < -MARGIN || text.y < -MARGIN ||
                    text.x > text.pageWidth + MARGIN || text.y > text.pageHeight + MARGIN -> true
                else -> false
            }
        }

        private fun white(color: PDColor?): Boolean {
            // A pattern has no single colour to compare.
            if (color == null || color.colorSpace is PDPattern) return false
            return try {
                val rgb = color.toRGB()
                // Infix shr/and bind tighter than >=, so each channel is masked first. 0xF5F5F5 is
                // white; 0xF4FFFF is not.
                rgb shr 16 and 0xFF >= NEAR_WHITE &&
                    rgb shr 8 and 0xFF >= NEAR_WHITE &&
                    rgb and 0xFF >= NEAR_WHITE
            } catch (e: IOException) {
                false
            } catch (e: RuntimeException) {
                false
            }
        }
    }

    companion object {
        // Default rendering resolution for OCR.
        const val OCR_DPI = 200f

        private const val POINTS_PER_INCH = 72f

        // Longest rendered side, in pixels.
        private const val MAX_SIDE = 3000f

        // How deep images() looks into nested forms.
        private const val MAX_FORM_DEPTH = 2

        private const val MIN_POINTS = 1f
        private const val MARGIN = 2f

        /** RGB channel value from which a colour counts as white. */
        private const val NEAR_WHITE = 245
    }
}
