package com.dralevo.aparte.app.desktop.fake

/**
 * The whole fake data set in one object.
 */
data class FakeScript(
    val folders: List<FakeFolder>,
    val meetings: List<FakeMeeting>,
    val pages: List<FakePage>,
    val memory: Bi,
    val everything: FakeAsk,
    val accounts: List<FakeAccount>,
    val events: List<FakeEvent>,
    val voices: List<FakeVoice>,
)

/** Builds a [Bi] from both texts with their common indent removed. */
fun bi(
    pt: String,
    en: String,
): Bi = Bi(pt.trimIndent(), en.trimIndent())
