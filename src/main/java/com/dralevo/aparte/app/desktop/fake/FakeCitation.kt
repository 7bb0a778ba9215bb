package com.dralevo.aparte.app.desktop.fake

/** An answer's evidence: which meeting, which line. */
data class FakeCitation(val meeting: Int, val line: Int)
