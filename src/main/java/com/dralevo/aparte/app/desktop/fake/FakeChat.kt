/*
 * Pairs one bilingual question with its answer, optionally marked proposed.
 */
package com.dralevo.aparte.app.desktop.fake

data class FakeChat(
    val question: Bi,
    val answer: Bi,
    val proposed: Boolean = false,
)
