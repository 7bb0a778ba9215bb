/*
 * Tags naming the text input's reveal control and the text area's counter.
 */
package com.dralevo.aparte.ui.designsystem

object FieldTags {
    const val REVEAL = "text-input-reveal"
    const val COUNT = "text-area-count"
}
