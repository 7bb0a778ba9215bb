package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.storage.Page
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.PageRepository

/** Forwards to [pages] and calls [created] after each page it creates. */
class ReviewedPages(
    private val pages: PageRepository,
    private val created: () -> Unit
) : PageRepository by pages {
    /**
     * A null result skips created; every other repository member forwards unchanged and never
     * calls it.
     */
    override suspend fun create(title: String, kind: PageKind, groupId: Long?, text: String, now: Long): Page? =
        pages.create(title, kind, groupId, text, now).also { if (it != null) created() }
}
