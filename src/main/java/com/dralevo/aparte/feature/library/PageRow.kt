package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.PageKind

/** One row in the Library canvas-page list. */
public data class PageRow(
    val id: Long, val title: String, val kind: PageKind, val meta: String,
    val groupId: Long? = null, val createdAt: Long = 0, val locked: Boolean = false,
)
