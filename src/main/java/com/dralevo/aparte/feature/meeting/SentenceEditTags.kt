/*
 * Compile-time tags, one for each editor element; changing a value breaks anything matching the
 * old string.
 */
package com.dralevo.aparte.feature.meeting

/** Stable tags for the transcript editor. */
object SentenceEditTags {
    const val FIELD = "sentence-edit"
    const val EDITED = "sentence-edited"
    const val FIXING = "sentence-fixing"
    const val NOTICE = "sentence-fix-notice"
    const val SUGGESTION = "sentence-fix-suggestion"
}
