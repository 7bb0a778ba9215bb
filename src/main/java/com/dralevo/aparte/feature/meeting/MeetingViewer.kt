package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.Speaker
import com.dralevo.aparte.core.session.LiveSentence

/**
 * Os trechos gravados de uma reunião como falas finais, cada uma com a sua pessoa.
 */
fun sentences(segments: List<Segment>, speakers: List<Speaker>): List<LiveSentence> {
    // If two speakers share an id, associateBy keeps the last one.
    val byId = speakers.associateBy { it.id }
    return segments.map { segment ->
        val speaker = segment.speakerId?.let(byId::get)
        // Every stored segment becomes a final sentence whose id and segmentId are both the
        // segment id.
        LiveSentence(
            source = segment.source,
            id = segment.id,
            startMs = segment.startMs,
            endMs = segment.endMs,
            text = segment.text,
            final = true,
            speaker = speaker?.ordinal,
            segmentId = segment.id,
            speakerName = speaker?.name,
            speakerRecognized = speaker?.recognized ?: false,
            original = segment.original,
            editedModel = segment.editedModel,
        )
    }
}
