package com.dralevo.aparte.app.desktop.fake

/** One decision, with the evidence that supports it. */
data class FakeDecision(val text: Bi, val evidence: List<Int>)
