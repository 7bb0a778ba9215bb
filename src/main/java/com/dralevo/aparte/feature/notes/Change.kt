package com.dralevo.aparte.feature.notes

/** O texto de uma entrada de página antes e depois de uma mudança. */
private data class Change(
    val pageId: Long,
    val entry: Int,
    val before: String,
    val after: String,
)
