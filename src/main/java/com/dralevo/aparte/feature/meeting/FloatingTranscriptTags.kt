/*
 * Test tags matching the literals set on the overlay area, the live pill and each line.
 */
package com.dralevo.aparte.feature.meeting

object FloatingTranscriptTags {
    const val AREA = "floating-transcript"
    const val LIVE = "floating-live"
    const val LINE = "floating-line"
}
