package com.dralevo.aparte.feature.agenda

/** Test tags for the agenda's nodes. */
internal object AgendaTags {
    /**
     * Tests find nodes by these exact strings, so change both together.
     */
    const val GROUP = "agenda-group"
    const val HEADER = "agenda-header"
    const val ROW = "agenda-row"
    const val MORE = "agenda-more"
}
