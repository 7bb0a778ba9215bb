package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.platform.Typeface
import java.io.File
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle as SkiaFontStyle

/**
 * Resolves the host OS reading face at runtime from the fonts the user has
 * installed; when none is found the app keeps its fallback family.
 */
object SystemFont {

    /**
     * Order is preference: the first name the font manager matches wins. These names are only
     * tried when no system font file exists.
     */
    val candidates =
        listOf(".AppleSystemUIFont", "SF Pro", "SF Pro Text", "System Font", "Helvetica Neue")
    val monoCandidates = listOf("SF Mono", ".SF NS Mono", "Menlo", "Monaco")

    /**
     * Where the system font files live on disk: the upright face and its
     * italic, as `SFNS` variable fonts spanning the weight axis.
     */
    val files = listOf(
        File("/System/Library/Fonts/SFNS.ttf") to File("/System/Library/Fonts/SFNSItalic.ttf"),
    )

    /**
     * The weights built from the variable files: normal, medium, semibold and
     * bold. The variable's other axes are left untouched.
     */
    val weights = listOf(
        FontWeight.Normal,
        FontWeight.Medium,
        FontWeight.SemiBold,
        FontWeight.Bold,
    )

    /**
     * The reading face. Prefers the system files, which give a full weight
     * range; otherwise asks the host OS for the system font by name; otherwise
     * falls back to the default family.
     */
    fun resolve(): FontFamily = weighted(files) ?: find(candidates) ?: FontFamily.Default

    /**
     * A family drawn from real files at [weights]: the upright face, plus the
     * italic when its file exists. Null when the upright file is absent or
     * loading fails, so the caller can move on to the next source.
     */
    fun weighted(sources: List<Pair<File, File>>): FontFamily? {
        // Only the first pair whose upright file exists is used. If loading it fails, later pairs
        // are not tried.
        val (upright, italic) = sources.firstOrNull { (regular, _) -> regular.isFile } ?: return null
        // Any load failure becomes null, so resolve falls through to the name lookup instead of
        // throwing.
        return runCatching {
            val fonts =
                weights.map { weight -> face(upright, weight, FontStyle.Normal) } +
                    if (italic.isFile) {
                        weights.map { weight -> face(italic, weight, FontStyle.Italic) }
                    } else {
                        emptyList()
                    }
            FontFamily(fonts)
        }.getOrNull()
    }

    /**
     * Pins the variable font's weight axis to the requested weight, e.g. SemiBold sets wght 600,
     * so the glyphs drawn match the weight the family reports.
     */
    private fun face(file: File, weight: FontWeight, style: FontStyle) = Font(
        file = file,
        weight = weight,
        style = style,
        variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
    )

    /**
     * The system monospace face for code surfaces, falling back to the
     * generic monospace family.
     */
    fun mono(): FontFamily = find(monoCandidates) ?: FontFamily.Monospace

    /** First installed candidate family, matched by name on the Skia font manager. */
    private fun find(names: List<String>): FontFamily? {
        val manager = FontMgr.default
        for (name in names) {
            // A lookup that throws counts as not installed, and the next name is tried.
            val typeface =
                runCatching { manager.matchFamilyStyle(name, SkiaFontStyle.NORMAL) }.getOrNull()
                    ?: continue
            return FontFamily(Typeface(typeface))
        }
        return null
    }
}
