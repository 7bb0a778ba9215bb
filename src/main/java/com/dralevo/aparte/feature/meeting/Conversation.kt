/*
 * Builds the meeting conversation list and formats insight card text. items merges transcript
 * bubbles with assistant cards in time order, then passes the merged list to runs. runs rewrites
 * each Speech entry with its run's lead flag, the run's segment ids and the first bubble's key.
 * insight works on its own and turns a card plus its items into display text.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.InsightItem

/**
 * Interleaves transcript bubbles and assistant cards into one time-ordered stream
 * and folds bubbles that continue the previous one into a single speaker run.
 */
object Conversation {
    fun items(
        bubbles: List<Bubble>,
        cards: List<AssistantCard>,
    ): List<ConversationItem> {
        val out = mutableListOf<ConversationItem>()
        // Sorting by anchor and then by id gives a fixed order for equal anchors. A card goes
        // before a bubble only when its anchor is strictly earlier, so a card at 1000 ms lands
        // after a bubble that starts at 1000 ms.
        val pending = cards.sortedWith(compareBy({ it.anchorMs }, { it.id })).toMutableList()

        for (bubble in bubbles) {
            while (pending.isNotEmpty() && pending.first().anchorMs < bubble.startMs) {
                out += ConversationItem.Answer(pending.removeAt(0))
            }
            out += ConversationItem.Speech(bubble)
        }
        // These are the cards anchored at or after the last bubble's start, or every card when
        // there are no bubbles.
        for (card in pending) {
            out += ConversationItem.Answer(card)
        }
        return runs(out)
    }

    private fun runs(items: List<ConversationItem>): List<ConversationItem> {
        val out = items.toMutableList()
        var i = 0
        while (i < out.size) {
            val first = out[i] as? ConversationItem.Speech
            if (first == null) {
                i++
                continue
            }
            // A run grows only over directly adjacent Speech items flagged continues. An Answer
            // ends the run, and the first bubble's own continues flag is never read.
            var j = i + 1
            while (j < out.size) {
                val next = out[j] as? ConversationItem.Speech
                if (next?.bubble?.continues == true) {
                    j++
                } else {
                    break
                }
            }
            val bubbles = (i until j).map { (out[it] as ConversationItem.Speech).bubble }
            // distinct keeps first-seen order, so each segment id in the run appears once.
            val ids = bubbles.flatMap { it.segmentIds }.distinct()
            for (k in bubbles.indices) {
                out[i + k] =
                    ConversationItem.Speech(
                        bubble = bubbles[k],
                        lead = k == 0,
                        run = ids,
                        runKey = first.bubble.key,
                    )
            }
            i = j
        }
        return out
    }
}

internal fun insight(card: AssistantCard, items: List<InsightItem>): String {
    val body =
        if (items.isEmpty()) AssistantStrings.NOTHING_TO_ADD
        else
            items.joinToString("\n\n") { item ->
                buildList {
                    if (item.title.isNotEmpty()) add(item.title)
                    item.meeting?.let { add("${AssistantStrings.FROM_MEETING}: $it") }
                    item.knowledge?.let { add("${AssistantStrings.FROM_MODEL}: $it") }
                }
                    .joinToString("\n")
            }
    // The quoted question comes first only when it is non-null, followed by a blank line and then
    // the body.
    return listOfNotNull(card.question?.let { "“$it”" }, body).joinToString("\n\n")
}
