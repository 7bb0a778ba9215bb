package com.dralevo.aparte.app.desktop.fake

/** A folder. [parent] makes it a sub-folder. */
data class FakeFolder(
    val key: String,
    val name: Bi,
    val color: Int? = null,
    val parent: String? = null,
)
