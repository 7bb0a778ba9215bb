package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString

/**
 * Tags text with a selection key as a string annotation, so a container can read the key back off
 * each text and reassemble the selected parts.
 */
internal object Selectable {
    /** Annotation tag marking a selectable key. */
    private const val TAG = "om.selectable"

    /**
     * Tags [key] over the whole of [text].
     */
    fun text(
        key: String,
        text: String,
    ): AnnotatedString = text(key, AnnotatedString(text))

    /** As [text] for an [AnnotatedString] source, so its span styling and child links survive. */
    fun text(
        key: String,
        text: AnnotatedString,
    ): AnnotatedString =
        buildAnnotatedString {
            // Appending the source keeps its span styles and links under the new tag.
            append(text)
            // The range covers every character. Empty text gets an empty range, and parts() drops
            // it anyway.
            addStringAnnotation(TAG, key, 0, text.length)
        }

    /**
     * Maps each non-empty text to a [SelectedText] holding its first tagged key (or null) and its
     * plain text.
     */
    fun parts(texts: List<AnnotatedString>): List<SelectedText> =
        texts
            .filter { it.length > 0 }
            .map { text ->
                val key = text.getStringAnnotations(TAG, 0, text.length).firstOrNull()?.item
                // The key is null when no tag is present. Only plain text is kept, and styling is
                // dropped.
                SelectedText(key, text.text)
            }
}
