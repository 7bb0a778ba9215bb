/*
 * Holds one immutable set of 24 named Compose colors, two built-in instances of it, and a builder
 * that turns a raw ARGB int array into a palette. The speakers property derives an eight-color
 * list from the hue fields in a fixed order, so a given index always maps to the same hue within
 * any palette. The builder maps array positions to constructor parameters in declaration order, so
 * the array layout, SIZE and the parameter list must change together.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * macOS-style system colors for Compose, with a light and a dark default.
 * A palette can also be built from [SIZE] ARGB ints via [fromArgb].
 */
@Immutable
data class MacPalette(
    val accent: Color,
    val windowBackground: Color,
    val controlBackground: Color,
    val textBackground: Color,
    val underPageBackground: Color,
    val label: Color,
    val secondaryLabel: Color,
    val tertiaryLabel: Color,
    val quaternaryLabel: Color,
    val separator: Color,
    val selectedContentBackground: Color,
    val unemphasizedSelectedContentBackground: Color,
    val control: Color,
    val focusRing: Color,
    val red: Color,
    val green: Color,
    val orange: Color,
    val purple: Color,
    val teal: Color,
    val pink: Color,
    val blue: Color,
    val yellow: Color,
    val placeholder: Color,
    val controlText: Color,
) {
    /** The eight speaker tints. */
    val speakers: List<Color> get() = listOf(blue, orange, green, purple, pink, teal, yellow, red)

    /**
     * Shared by every palette: the element count, the two defaults and the array builder.
     */
    companion object {
        // Equals the count of constructor parameters, from accent (index 0) through controlText
        // (index 23); adding a field means raising this and extending the index mapping in
        // fromArgb.
        const val SIZE: Int = 24

        /** System defaults. */
        val Light = MacPalette(
            accent = Color(0xFF0088FF),
            windowBackground = Color(0xFFECECEC),
            controlBackground = Color(0xFFFFFFFF),
            textBackground = Color(0xFFFFFFFF),
            underPageBackground = Color(0xFF969696),
            label = Color(0xD8000000),
            secondaryLabel = Color(0x7F000000),
            tertiaryLabel = Color(0x42000000),
            quaternaryLabel = Color(0x19000000),
            separator = Color(0x19000000),
            selectedContentBackground = Color(0xFF0064E1),
            unemphasizedSelectedContentBackground = Color(0xFFDCDCDC),
            control = Color(0xFFFFFFFF),
            focusRing = Color(0x7F0088FF),
            red = Color(0xFFFF383C),
            green = Color(0xFF34C759),
            orange = Color(0xFFFF8D28),
            purple = Color(0xFFCB30E0),
            teal = Color(0xFF00C3D0),
            pink = Color(0xFFFF2D55),
            blue = Color(0xFF0088FF),
            yellow = Color(0xFFFFCC00),
            placeholder = Color(0x3F000000),
            controlText = Color(0xD8000000),
        )

        // Sets the same fields as Light; as there, accent and blue share one value and focusRing
        // reuses it with alpha 0x7F, about half opacity.
        val Dark = MacPalette(
            accent = Color(0xFF0091FF),
            windowBackground = Color(0xFF323232),
            controlBackground = Color(0xFF1E1E1E),
            textBackground = Color(0xFF1E1E1E),
            underPageBackground = Color(0xFF282828),
            label = Color(0xD8FFFFFF),
            secondaryLabel = Color(0x8CFFFFFF),
            tertiaryLabel = Color(0x3FFFFFFF),
            quaternaryLabel = Color(0x19FFFFFF),
            separator = Color(0x19FFFFFF),
            selectedContentBackground = Color(0xFF0059D1),
            unemphasizedSelectedContentBackground = Color(0xFF464646),
            control = Color(0x3FFFFFFF),
            focusRing = Color(0x7F0091FF),
            red = Color(0xFFFF4245),
            green = Color(0xFF30D158),
            orange = Color(0xFFFF9230),
            purple = Color(0xFFDB34F2),
            teal = Color(0xFF00D2E0),
            pink = Color(0xFFFF375F),
            blue = Color(0xFF0091FF),
            yellow = Color(0xFFFFD600),
            placeholder = Color(0x3FFFFFFF),
            controlText = Color(0xD8FFFFFF),
        )

        /** Builds a palette from [SIZE] ARGB ints in field order; null on a wrong size or any 0. */
        fun fromArgb(values: IntArray): MacPalette? {
            // Both checks run before any indexing, so a short array returns null instead of
            // throwing, and a single 0 entry, which Color reads as fully transparent black,
            // rejects the whole array rather than yielding a partly invisible palette.
            if (values.size != SIZE || values.any { it == 0 }) return null
            // Color(Int) reads the int as 0xAARRGGBB, so an entry like 0xFF0088FF.toInt() gives an
            // opaque color; the index is always in range thanks to the size check above.
            fun c(i: Int) = Color(values[i])
            // Index order here must match the field order in the array's producer: for example,
            // values[5] becomes label and values[23] becomes controlText.
            return MacPalette(
                accent = c(0), windowBackground = c(1), controlBackground = c(2),
                textBackground = c(3), underPageBackground = c(4), label = c(5),
                secondaryLabel = c(6), tertiaryLabel = c(7), quaternaryLabel = c(8),
                separator = c(9), selectedContentBackground = c(10),
                unemphasizedSelectedContentBackground = c(11), control = c(12),
                focusRing = c(13), red = c(14), green = c(15), orange = c(16),
                purple = c(17), teal = c(18), pink = c(19), blue = c(20), yellow = c(21),
                placeholder = c(22), controlText = c(23),
            )
        }
    }
}
