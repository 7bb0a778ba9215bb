package com.dralevo.aparte.app.desktop.fake

/** A question together with its answer. */
data class FakeQuestion(val question: Bi, val answer: Bi)
