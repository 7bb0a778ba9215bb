/*
 * Two constant string tags: one for the info entry and one for its sheet.
 */
package com.dralevo.aparte.feature.settings

object AppleIntelligenceInfoTags {
    const val INFO = "apple-intelligence-info"
    const val SHEET = "apple-intelligence-sheet"
}
