package com.dralevo.aparte.feature.library

/**
 * Pages that came in from [source], optionally out of [folder], together with the number of
 * [files] they were read from.
 */
data class ImportNotice(
    val pages: List<Long>,
    val source: String,
    val folder: String?,
    val files: Int,
)
