package com.dralevo.aparte.core.session

internal class SentenceMover(
    private val segmentIds: List<Long>,
    private val session: RecordingSession,
    private val to: Int?,
) {
    suspend operator fun invoke() {
        if (segmentIds.isEmpty()) return

        // Without a book the move is skipped and live is left unchanged.
        val book =
            session.book ?: return

        val speaker =
            book.move(segmentIds, to)

        session.live.setSpeaker(segmentIds, speaker)
    }
}
