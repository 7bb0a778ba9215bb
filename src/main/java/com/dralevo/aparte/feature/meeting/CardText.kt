package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.InsightParse
import com.dralevo.aparte.ai.skills.SkillRender
import com.dralevo.aparte.ui.designsystem.markdown.Markdown

/**
 * Texto simples de um card.
 *
 * Cada formato de skill tem o seu: a lista de decisões e próximos passos, os insights, ou a pergunta entre
 * aspas seguida do corpo sem markdown.
 */
internal object CardText {
    /**
     * Callers that already parsed the steps can pass them in. A checklist card with no parseable
     * steps falls through to the plain body below.
     */
    fun plain(card: AssistantCard, steps: NextSteps? = NextSteps.parse(card.json)): String {
        if (card.render == SkillRender.CHECKLIST && steps != null) {
            val linhas = buildList {
                if (steps.decisions.isNotEmpty()) {
                    add(AssistantStrings.DECISIONS)
                    steps.decisions.forEach { add("- ${it.text}") }
                    // A blank line separates the decisions from the next steps.
                    add("")
                }
                add(AssistantStrings.NEXT_STEPS)
                if (steps.items.isEmpty()) add(AssistantStrings.NO_ITEMS)
                steps.items.forEach { add("- [ ] ${AssistantStrings.step(it)}") }
            }
            return linhas.joinToString("\n").trim()
        }
        if (card.render == SkillRender.INSIGHT) {
            val items = InsightParse.parse(card.json)
            // If the insight JSON does not parse, the card falls back to its plain body.
            if (items != null) return insight(card, items)
        }
        val corpo = Markdown.plain(card.text).trim()
        // The question goes first in curly quotes, then a blank line, then the body.
        val prompt = card.question?.let { "\u201C$it\u201D" }
        return listOfNotNull(prompt, corpo).joinToString("\n\n")
    }
}
