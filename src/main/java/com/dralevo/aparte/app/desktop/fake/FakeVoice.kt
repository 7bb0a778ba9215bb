package com.dralevo.aparte.app.desktop.fake

/** A voice by name, with its minutes of speech. */
data class FakeVoice(val name: Bi, val speechMinutes: Int)
