/*
 * Suspends to check whether any stored page is locked; no pages yields false.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.storage.PageRepository

internal class PresenterHasLockedPage(private val pages: PageRepository) {
    suspend operator fun invoke() = pages.pages().any { it.locked }
}
