package com.dralevo.aparte.feature.meeting

/** Test tags for the prep panel. */
object PrepPrototypeTags {
    /**
     * Each tag begins with the panel tag but must stay distinct from the others.
     */
    const val PANEL = "prep-panel"

    const val CONTEXT = "prep-panel-context"

    const val PREP = "prep-panel-prep"
}
