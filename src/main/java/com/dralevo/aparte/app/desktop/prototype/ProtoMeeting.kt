package com.dralevo.aparte.app.desktop.prototype

import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.feature.meeting.AssistantCard

/** One meeting in the local model — title is null until it gets a real name. */
internal data class ProtoMeeting(
    val id: Long,
    val title: String?,
    val day: Int,
    val time: String,
    val minutes: Int?,
    val status: ProtoStatus,
    val groupId: Long? = null,
    val typeIndex: Int = 0,
    val context: String? = null,
    val prep: String? = null,
    val cards: List<AssistantCard> = emptyList(),
    val step: PrepStep = PrepStep.READY,
    /** The step that was paused, if any. */
    val paused: PrepStep? = null,
    /** Prep answers, keyed by their step. */
    val answers: Map<PrepStep, String> = emptyMap(),
    /** Drafted text for the context and prep fields. */
    val draftContext: String? = null,
    val draftPrep: String? = null,
    val sentences: List<LiveSentence> = emptyList(),
) {
    /**
     * True only for PLANNED; RECORDING, DONE and INTERRUPTED all count as not planned.
     */
    val planned get() = status == ProtoStatus.PLANNED
    /**
     * A null title shows as PrototypeStrings.UNTITLED instead.
     */
    val shownTitle get() = title ?: PrototypeStrings.UNTITLED
    /**
     * Looks only at the last card. An empty list gives null, so this is false.
     */
    val streaming get() = cards.lastOrNull()?.status == AssistantStatus.STREAMING
}
