package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.InterviewPlan
import com.dralevo.aparte.core.storage.InterviewPlanRepository

/**
 * Saves [plan] for the group the plan sheet belongs to, stamped with the current
 * wall-clock time.
 */
suspend fun LibraryPresenter.savePlan(
    repository: InterviewPlanRepository,
    sheet: LibrarySheet.Plan,
    plan: InterviewPlan,
) {
    // The plan is stored under the sheet's id, with the current wall-clock time as its stamp.
    repository.save(
        sheet.id,
        plan,
        wallClock.epochMillis(),
    )
}
