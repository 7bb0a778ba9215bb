package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.InterviewPlan
import com.dralevo.aparte.core.storage.InterviewPlanRepository

import kotlinx.coroutines.flow.update

/** Opens the plan editor for the recording [id].
 *
 *  Loads the recording's saved [InterviewPlan] and the
 *  [InterviewPlanRepository.others] pool, then shows the sheet. A recording
 *  with no plan yet starts from an empty [InterviewPlan]. [meeting] supplies
 *  the title line. */
internal suspend fun startPlan(
    repository: InterviewPlanRepository,
    id: MeetingId,
    presenter: LibraryPresenter,
    meeting: Meeting,
) {
    // With no saved plan the sheet gets an empty InterviewPlan, never null.
    val plan = repository.plan(id) ?: InterviewPlan()
    // Both loads finish before the state update, so the sheet opens already filled.
    val others = repository.others(id)
    // update swaps the whole state atomically; only sheet changes, everything else is copied.
    presenter._state.update {
        it.copy(
            sheet = LibrarySheet.Plan(
                id,
                presenter.title(meeting),
                plan,
                others,
            ),
        )
    }
}
