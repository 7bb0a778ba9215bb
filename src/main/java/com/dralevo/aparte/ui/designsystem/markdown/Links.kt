package com.dralevo.aparte.ui.designsystem.markdown

// === links ================================================================================
object Links {

    // A link whose destination does not start with one of these schemes, followed by at least
    // one more character, is not allowed.
    private val SCHEMES = listOf("http://", "https://", "mailto:")

    fun allowed(url: String): Boolean = SCHEMES.any { url.startsWith(it, ignoreCase = true) && url.length > it.length }
}
