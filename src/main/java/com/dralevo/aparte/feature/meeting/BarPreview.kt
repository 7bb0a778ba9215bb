package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.InsightParse
import com.dralevo.aparte.ai.skills.SkillRender
import com.dralevo.aparte.core.storage.AssistantStatus

/** The fold's one line. */
object BarPreview {

    /// The newest card the bar has not seen yet, i.e. with an id above [after].
    fun pick(cards: List<AssistantCard>, after: Long): AssistantCard? =
        cards.filter { it.id > after }.maxByOrNull { it.id }

    fun text(card: AssistantCard): String {
        // A checklist or insight that is still streaming and does not parse yet is shown
        // as the generating placeholder rather than as partial text.
        val streaming = card.status == AssistantStatus.STREAMING
        if (streaming && card.render == SkillRender.CHECKLIST && NextSteps.parse(card.json) == null) {
            return AssistantStrings.GENERATING
        }
        if (streaming && card.render == SkillRender.INSIGHT && InsightParse.parse(card.json) == null) {
            return AssistantStrings.GENERATING
        }
        // Markdown is flattened for the one line, so "## Plan\n\n**Ship**" becomes "Plan\nShip".
        // Bold markers, leading hashes and spaces, and blank lines are dropped.
        val plain = CardText.plain(card)
            .replace("**", "")
            .lines()
            .map { it.trimStart('#', ' ') }
            .filter { it.isNotBlank() }
            .joinToString("\n")
        // An empty result falls back to the card's error, then to the generating placeholder.
        return plain.ifBlank { card.error ?: AssistantStrings.GENERATING }
    }
}
