package com.dralevo.aparte.app.desktop.fake

/** A line of the summary, with its items attached. */
data class FakeInsight(
    val kindIndex: Int,
    val items: List<FakeInsightItem>,
)
