package com.dralevo.aparte.app.desktop.fake

/** A note pinned to a line of a page. */
data class FakeNote(val line: Int, val text: Bi)
