package com.dralevo.aparte.app.desktop.fake

/** One turn: an optional message and the reply to it. */
data class FakePrepTurn(val user: Bi?, val assistant: Bi)
