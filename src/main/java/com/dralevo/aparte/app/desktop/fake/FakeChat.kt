package com.dralevo.aparte.app.desktop.fake

/**
 * Both sides hold Portuguese and English text; changed defaults to false.
 */
data class FakeChat(
    val request: Bi,
    val reply: Bi,
    val changed: Boolean = false,
)
