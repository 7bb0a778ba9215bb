package com.dralevo.aparte.core.storage.db

/** watermark de actualización por página. */
data class IndexedPages(
    val page_id: Long,
    val updated_at: Long
)
