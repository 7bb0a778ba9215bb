package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.InsightMode
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.feature.meeting.AssistantCard
import com.dralevo.aparte.feature.meeting.AssistantUiState
import com.dralevo.aparte.feature.meeting.BarAssistant
import com.dralevo.aparte.feature.meeting.BarInsights
import com.dralevo.aparte.feature.meeting.InsightAvailability
import com.dralevo.aparte.feature.meeting.InsightLive

/**
 * Derives the meeting-bar assistant strip from the global assistant state.
 *
 * The bar belongs to a single live meeting, but [AssistantUiState] is app-wide, so the
 * strip only reports the assistant as showing this meeting when it is this meeting's run.
 * [live] is nullable; a null id means "no live session yet", which keeps that flag off
 * rather than throwing.
 */
internal object BarAssistants {

    /**
     * Unlike cards(), this keeps the app-wide skills and models for any meeting; only
     * showingMeeting is scoped to live.
     */
    fun of(
        state: AssistantUiState?,
        live: MeetingId?,
        insights: BarInsights? = null,
    ): BarAssistant? {
        // With no state there is no strip at all, not an empty one.
        if (state == null) return null
        val composer = state.composer
        // A disconnected composer never counts as showing this meeting, even when the ids match.
        val isThisMeeting = composer.connected &&
            live != null &&
            state.meetingId == live
        // Ids of skills whose answers are still streaming.
        val inFlight = state.cards
            .filter { it.status == AssistantStatus.STREAMING }
            .map { it.skillId }
            .toSet()
        // connected depends on the composer alone. The set in inFlight merges two streaming cards
        // of one skill into a single entry.
        return BarAssistant(
            connected = composer.connected,
            available = isThisMeeting,
            skills = composer.skills,
            running = inFlight,
            models = composer.models,
            selectedModel = composer.selectedModel,
            insights = insights,
        )
    }

    /**
     * The insight switch's verdict. Returns null — the row hides — when insights are
     * not enabled.
     */
    fun insights(availability: InsightAvailability, live: InsightLive): BarInsights? =
        BarInsights(
            automatic = availability.mode == InsightMode.AUTOMATIC,
            paused = live.paused,
            used = live.used,
            limit = live.limit,
        ).takeIf { availability.enabled }

    /**
     * The answer cards of the assistant, scoped to [live]: a mismatched or missing id
     * yields nothing rather than carrying one meeting's cards into another's window.
     */
    fun cards(
        state: AssistantUiState?,
        live: MeetingId?,
    ): List<AssistantCard> =
        if (state != null && live != null && state.meetingId == live) state.cards else emptyList()
}
