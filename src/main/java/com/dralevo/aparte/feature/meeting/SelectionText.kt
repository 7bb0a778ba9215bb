/*
 * Turns conversation content into copyable plain text, either for a user selection or for the
 * whole conversation. `format` looks up each selected part by a key made with `sentenceKey`, so it
 * can find the speech item and sentence behind it. It then merges neighbouring parts from the same
 * owner into groups. Finally it adds time and speaker labels only when the text spans more than
 * one run. `all` writes one entry per speech bubble and per finished answer card.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.ui.designsystem.SelectedText

internal object SelectionText {
    /**
     * The different prefixes mean a sentence key can never equal a card key.
     */
    fun sentenceKey(sentence: LiveSentence): String = "s-${sentence.key}"
    fun cardKey(card: AssistantCard): String = "a-${card.id}"

    // Only final sentences yield text; interim ones give an empty string.
    fun sentence(sentence: LiveSentence): String =
        sentence.text.trim().takeIf { sentence.final }.orEmpty()

    fun message(bubble: Bubble): String =
        bubble.sentences.filter { it.final }.map { it.text.trim() }
            .filter { it.isNotEmpty() }.joinToString(" ")

    fun format(parts: List<SelectedText>, items: List<ConversationItem>, time: (Long) -> String): String {
        // Each key maps to its item and sentence; if a key repeats, `toMap` keeps the last one.
        val speech = items.filterIsInstance<ConversationItem.Speech>()
            .flatMap { item -> item.bubble.sentences.map { sentenceKey(it) to (item to it) } }
            .toMap()
        val groups = buildList<Group> {
            for (part in parts) {
                val text = part.text.trim()
                if (text.isEmpty()) continue
                val source = part.key?.let(speech::get)
                // Speech parts are owned by their bubble, and other parts by their own key, which
                // may be null.
                val owner = source?.first?.bubble?.key ?: part.key
                val last = lastOrNull()
                // Only neighbouring parts merge, so a bubble split by another part gives two
                // groups.
                if (last != null && last.owner == owner) last.texts.add(text)
                else add(Group(owner, source?.first, source?.second?.startMs, mutableListOf(text)))
            }
        }
        if (groups.size == 1) return groups.single().text()
        // All groups belong to the same run: join them without speaker labels.
        val runKeys = groups.map { it.speech?.runKey }.distinct()
        // A non-speech group adds a null to `runKeys`, so mixed selections always get labels.
        if (runKeys.size == 1 && runKeys.single() != null)
            return groups.joinToString(" ") { it.text() }
        // The label time is the first selected sentence's start, or the bubble's start when that
        // is missing.
        return groups.joinToString("\n\n") { group ->
            val bubble = group.speech?.bubble ?: return@joinToString group.text()
            "[${time(group.startMs ?: bubble.startMs)}] ${bubble.name}: ${group.text()}"
        }
    }

    /**
     * Bubbles with no final, non-blank sentence are dropped, as are cards that are not DONE or
     * have blank text.
     */
    fun all(items: List<ConversationItem>, time: (Long) -> String): String =
        items.mapNotNull {
            when (it) {
                is ConversationItem.Speech -> it.bubble.sentences
                    .firstOrNull { sentence -> sentence.final && sentence.text.isNotBlank() }
                    ?.let { sentence ->
                        "[${time(sentence.startMs)}] ${it.bubble.name}: ${message(it.bubble)}"
                    }
                is ConversationItem.Answer -> CardText.plain(it.card)
                    .takeIf { text -> it.card.status == AssistantStatus.DONE && text.isNotBlank() }
            }
        }.joinToString("\n\n")

    /**
     * Speech text is joined with spaces and other text with newlines.
     */
    private class Group(
        val owner: String?,
        val speech: ConversationItem.Speech?,
        val startMs: Long?,
        val texts: MutableList<String>,
    ) { fun text(): String = texts.joinToString(if (speech != null) " " else "\n") }
}
