/*
 * Constant tag strings that identify the info panel's elements.
 */
package com.dralevo.aparte.feature.meeting

object InfoTags {
    const val PANEL = "info-panel"
    const val TALK = "info-talk"
    const val AI = "info-ai"
    const val AUDIT = "info-audit"
}
