package com.dralevo.aparte.app.desktop.fake

/** Counts of what a fake seed wrote. */
data class FakeSeedReport(
    val folders: Int,
    val meetings: Int,
    val segments: Int,
    val replies: Int,
    val pages: Int,
    val events: Int,
    val voices: Int,
)
