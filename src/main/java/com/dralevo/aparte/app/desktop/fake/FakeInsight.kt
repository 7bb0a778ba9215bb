package com.dralevo.aparte.app.desktop.fake

/** A line of the summary, with its items attached. */
data class FakeInsight(
    val line: Int,
    val items: List<FakeInsightItem>,
)
