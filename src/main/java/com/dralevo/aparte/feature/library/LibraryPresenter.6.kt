package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.MeetingTypeOption
import com.dralevo.aparte.core.storage.InterviewPlan
import com.dralevo.aparte.core.storage.InterviewPlanRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.PlanSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class LibraryPresenter(
    private val repository: MeetingRepository,
    private val format: TimeFormat,
    private val scope: CoroutineScope,
    private val types: () -> List<MeetingTypeOption>,
    private val plans: InterviewPlanRepository?,
    private val copyText: (String) -> Unit,
    private val access: WriteAccess,
) {
    private val _state = MutableStateFlow(LibraryUiState())

    private var meetings: List<Meeting> = emptyList()
    private var requests = 0L

    /**
     * Clears the panel only when the acknowledged request is still the current one, so a late
     * acknowledgement of an older request cannot hide a newer panel.
     */
    fun panelShown(request: Long) =
        _state.update { current ->
            if (current.panel?.request == request) current.copy(panel = null) else current
        }

    // Selects the meeting if it is not already selected, then asks the UI to show the panel.
    private fun openPanel(id: MeetingId, kind: PanelRequestKind) {
        if (meetings.none { it.id == id }) return
        if (_state.value.selected != id) open(id, null)
        _state.update {
            // Each panel request gets a new, higher number, so two requests for the same meeting
            // and kind still differ.
            requests += 1
            it.copy(panel = PanelRequest(id, kind, requests))
        }
    }

    fun startType(id: MeetingId) {
        if (!access.allows()) return
        val meeting = meetings.firstOrNull { it.id == id } ?: return
        // A failure to load the types counts as no options, and with no options no sheet opens.
        val options = runCatching { types() }.getOrDefault(emptyList())
        if (options.isEmpty()) return
        // Keeps the meeting's own type if it is still offered, otherwise preselects the first
        // option.
        val current = meeting.typeId?.takeIf { typeId -> options.any { it.id == typeId } } ?: options.first().id
        _state.update { state ->
            state.copy(
                sheet =
                    LibrarySheet.Type(
                        id = id,
                        meetingTitle = title(meeting),
                        selectedId = current,
                        options = options,
                    ),
            )
        }
    }

    fun confirmType(typeId: String) {
        if (!access.allows()) return
        val sheet = _state.value.sheet as? LibrarySheet.Type ?: return
        // Only ids from the options shown in the sheet are accepted.
        if (sheet.options.none { it.id == typeId }) return
        _state.update { it.copy(sheet = null) }
        scope.launch { repository.setType(sheet.id, typeId) }
    }

    fun startPlan(id: MeetingId) {
        if (!access.allows()) return
        val meeting = meetings.firstOrNull { it.id == id } ?: return
        // Without a plan repository, plans cannot be started for any meeting.
        val repo = plans ?: return
        if (!interview(meeting)) return
        scope.launch {
            _state.update {
                it.copy(
                    planGeneration =
                        it.planGeneration.copy(
                            meetingId = id,
                            busy = true,
                            sources = emptyList(),
                            source = PlanSourceChoice.Notes,
                            failure = null,
                        ),
                )
            }
            val sources = repo.sourcesForMeeting(id)
            val current = _state.value.planGeneration
            // Another meeting's plan may have been started while sources loaded; this stale result
            // is then dropped.
            if (current.meetingId != id) return@launch
            // If any source is custom, the generation fails and no sources are offered.
            if (sources.any { it.isCustom }) {
                _state.update {
                    it.copy(
                        planGeneration =
                            current.copy(
                                busy = false,
                                failure = LibraryStrings.PLAN_INCLUDED_SOURCE_CUSTOM,
                                sources = emptyList(),
                            ),
                    )
                }
                return@launch
            }
            _state.update {
                it.copy(
                    planGeneration =
                        current.copy(
                            busy = false,
                            sources = sources.map { source -> source.id },
                            source = PlanSourceChoice.Notes,
                            failure = null,
                        ),
                )
            }
        }
    }

    fun confirmPlan(plan: InterviewPlan) {
        if (!access.allows()) return
        // The meeting, profile and preset come from the open sheet, not from the plan.
        val sheet = _state.value.sheet as? LibrarySheet.Plan ?: return
        val repo = plans ?: return
        _state.update { it.copy(sheet = null) }
        scope.launch {
            repo.persist(sheet.meetingId, plan, sheet.profileId, sheet.preset)
        }
    }

    /**
     * For example, a source without a title shows the default title for its start time, then " ·
     * ", then the day and month.
     */
    fun sourceTitle(source: PlanSource): String =
        "${source.title ?: LibraryStrings.defaultTitle(source.startedAtEpochMs, format)} · " +
            format.dayMonth(source.startedAtEpochMs)

    fun copyNotice() = copyText(LibraryStrings.CANDIDATE_NOTICE)

    fun startDelete(id: MeetingId) {
        val meeting = meetings.firstOrNull { it.id == id } ?: return
        if (locked(id)) return
        _state.update { it.copy(sheet = LibrarySheet.Delete(id, title(meeting))) }
    }

    fun startCancel(id: MeetingId) {
        val meeting = meetings.firstOrNull { it.id == id } ?: return
        // Only planned meetings can be cancelled. Cancelling reuses the delete sheet, flagged as
        // cancelling.
        if (locked(id) || meeting.status != MeetingStatus.PLANNED) return
        _state.update { it.copy(sheet = LibrarySheet.Delete(id, title(meeting), cancelling = true)) }
    }

    fun confirmDelete() {
        val sheet = _state.value.sheet as? LibrarySheet.Delete ?: return
        _state.update { it.copy(sheet = null) }
        scope.launch { repository.deleteMeeting(sheet.id) }
    }

    fun cancel() = _state.update { it.copy(sheet = null) }
}
