package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.PageRepository
import org.koin.core.scope.Scope

/** Creates a plain page with the given title and text, stamped with the current time; returns its id. */
private class PageCreateAction(private val scope: Scope) : suspend (String, String) -> Long? {
    /**
     * The clock is read at call time, so each page gets its own stamp; a null from create yields
     * null.
     */
    override suspend operator fun invoke(title: String, markdown: String): Long? =
        scope.get<PageRepository>(null, null)
            .create(title, PageKind.PLAIN, null, markdown, scope.get<WallClock>(null, null).epochMillis())
            ?.id
}
