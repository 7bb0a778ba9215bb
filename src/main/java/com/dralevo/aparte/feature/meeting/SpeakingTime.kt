package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence

/**
 * How the floor is shared, in final speech time. Partial sentences are ignored.
 */
object SpeakingTime {

    fun shares(sentences: List<LiveSentence>): List<SpeakingShare> {
        val totals = linkedMapOf<String, Long>()
        // The same piece of a sentence can arrive more than once; count it only once.
        for (sentence in sentences.filter { it.final && it.endMs > it.startMs }
            .distinctBy { Triple(it.channel, it.sentenceId, it.part) to it.piece }) {
            val who = if (sentence.channel == SourceKind.MICROPHONE) MeetingStrings.YOU
            else sentence.speaker?.let { MeetingStrings.person(it) } ?: MeetingStrings.MEETING
            totals[who] = (totals[who] ?: 0L) + (sentence.endMs - sentence.startMs)
        }
        val total = totals.values.sum()
        // Guards the division below when no final sentence has a positive length.
        if (total <= 0) return emptyList()
        // Percent rounds half up: 1 s of 3 s gives (100 + 1) / 3 = 33, so shares need not sum to
        // 100. Your share sorts first, then the longest talk.
        return totals
            .map { (who, ms) -> SpeakingShare(who, ms, ((ms * 100 + total / 2) / total).toInt()) }
            .sortedWith(compareByDescending<SpeakingShare> { it.label == MeetingStrings.YOU }.thenByDescending { it.ms })
    }

    fun text(shares: List<SpeakingShare>): String =
        InterviewStrings.speaking(shares.joinToString(" · ") { "${it.label} ${it.percent}%" })
}
