package com.dralevo.aparte.feature.library

/** A search result for one page, with an optional [snippet] of text. */
public data class PageResult(val pageId: Long, val title: String, val meta: String, val snippet: String?)
