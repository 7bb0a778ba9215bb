/*
 * Maps each PageKind to the glyph and tint that draw it, so every Library view shows a page kind
 * with the same icon and color.
 */
package com.dralevo.aparte.feature.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac

/** Shared visual style per [PageKind]: its glyph and its tint. */
public object PageKinds {
    /**
     * Exhaustive when with no else, so a new PageKind will not compile until it gets a glyph here.
     */
    public fun glyph(kind: PageKind): Glyph = when (kind) {
        PageKind.PLAIN -> Glyph.DOCUMENT
        PageKind.CALENDAR -> Glyph.CALENDAR
        PageKind.EXPENSES -> Glyph.RECEIPT
        PageKind.TRIP -> Glyph.AIRPLANE
    }

    /**
     * Callable only from composable code; it emits no UI, just reads theme colors.
     */
    @Composable
    @ReadOnlyComposable
    public fun color(kind: PageKind): Color = when (kind) {
        PageKind.PLAIN -> Mac.colors.secondaryLabel
        PageKind.CALENDAR -> Mac.colors.red
        PageKind.EXPENSES -> Mac.colors.green
        PageKind.TRIP -> Mac.colors.blue
    }
}
