package com.dralevo.aparte.core.documents

/** What reading one kind of document produced, and what it could not show. */
data class Extracted(
    val text: String,
    val hidden: Int = 0,
)
