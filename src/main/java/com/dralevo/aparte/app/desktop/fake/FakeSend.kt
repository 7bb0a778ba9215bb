package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.audit.AiTrigger
import com.dralevo.aparte.core.audit.PartKind

/**
 * One AI interaction, as the seed writes it.
 *
 * @property prompt the prompt's body.
 * @property sent what was sent for the interaction.
 * @property response the answer that came back.
 * @property redactions `category -> count`; empty by default.
 */
data class FakeSend(
    val function: String,
    val title: Bi,
    val at: FakeTime.At,
    val trigger: AiTrigger,
    val model: String,
    val input: Long,
    val output: Long,
    val durationMs: Long,
    val prompt: Bi,
    val kind: PartKind,
    val sent: Bi,
    val response: Bi,
    val redactions: Map<String, Int> = emptyMap(),
)
