package com.dralevo.aparte.app.desktop.fake

/** An item from the summary. */
data class FakeInsightItem(
    val kind: Bi,
    val text: Bi? = null,
    /** Evidence lines cited for this item; empty means none. */
    val evidence: List<Int> = emptyList(),
    /** Set when it was promoted to a knowledge document. */
    val prepText: Bi? = null,
)
