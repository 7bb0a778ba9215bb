/*
 * Pairs a bilingual question and answer with the citations listed alongside them.
 */
package com.dralevo.aparte.app.desktop.fake

data class FakeAsk(
    val question: Bi,
    val answer: Bi,
    val citations: List<FakeCitation>,
)
