package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.storage.PageKind

/**
 * A page with its title, text and day, an optional folder, its [kind] and its chat.
 */
data class FakePage(
    val title: Bi,
    val text: Bi,
    val day: Int,
    val folder: String? = null,
    val kind: PageKind = PageKind.PLAIN,
    val chat: List<FakeChat> = emptyList(),
)
