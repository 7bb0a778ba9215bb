package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLayoutResult

/**
 * Resolves which link, if any, sits under a pointer position.
 *
 * [TextLayoutResult.getOffsetForPosition] never reports "nothing here": past the end of a
 * line it returns the line's last offset. [getBoundingBox] is used as the honest test, so
 * the pointer must actually rest on a glyph for a link to resolve.
 */
object LinkHit {
    fun at(text: AnnotatedString, layout: TextLayoutResult?, position: Offset): String? {
        // Returns null before the first layout pass, when no layout exists.
        val result = layout ?: return null
        // Empty text has no glyph whose bounding box could be tested.
        if (text.isEmpty()) return null
        // Caret offsets snap to the nearest boundary, so a pointer on a glyph's right half reports
        // the offset after it. That is why offset - 1 is also tried.
        val offset = result.getOffsetForPosition(position)
        // The glyph at [offset] and the one before it are candidates; each is kept only if
        // its bounding box actually contains the pointer.
        return listOf(offset, offset - 1)
            .filter { it in text.indices && result.getBoundingBox(it).contains(position) }
            .firstNotNullOfOrNull { at ->
                text.getLinkAnnotations(at, at + 1)
                    .firstNotNullOfOrNull { (it.item as? LinkAnnotation.Url)?.url }
            }
    }
}
