package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.storage.PageKind

/**
 * A page with its title and body, an optional folder, its [kind], its chats, cover and day.
 */
data class FakePage(
    val title: Bi,
    val body: Bi,
    val folder: String? = null,
    val kind: PageKind = PageKind.PLAIN,
    val chats: List<FakeChat> = emptyList(),
    /** Cover art index; -1 for none. */
    val cover: Int = -1,
    val day: Int = 0,
)
