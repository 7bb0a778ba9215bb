package com.dralevo.aparte.ui.designsystem

object EmptyStateTags {
    /** Tag for the empty state's art. */
    const val ART = "empty-state-art"
}
