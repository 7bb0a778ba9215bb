/*
 * Bundles one question and answer with citations, attached ids, a failure flag and a line count.
 */
package com.dralevo.aparte.feature.audit

data class ChatTurnView(
    val question: String,
    val answer: String,
    val cited: List<ChatCitation> = emptyList(),
    val attached: List<Long> = emptyList(),
    val failed: Boolean = false,
    val lines: Int = 0,
)
