/*
 * Stores and reads one interview plan per meeting id, with competencies and questions kept as text
 * columns. Writes encode the lists with InterviewPlans.text and every read path decodes them back
 * with InterviewPlans.items. Reads come either as a live Flow or as one-shot suspend calls.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.db.AparteDatabase
import com.dralevo.aparte.core.storage.db.Interview_plan
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * SQLDelight-backed [InterviewPlanRepository]. Queries run on [dispatcher]. Plans are passed through
 * [InterviewPlans.clean] before they are stored; an empty plan removes the row instead of storing a
 * blank one.
 */
class SqlInterviewPlanRepository(driver: SqlDriver, private val dispatcher: CoroutineDispatcher) : InterviewPlanRepository {

    /**
     * Generated query object shared by all methods; internal so code in the same module can reach
     * it directly.
     */
    internal val queries = AparteDatabase(driver).interviewPlanQueries

    /**
     * Re-queries and emits again each time the table changes; emits null while the meeting has no
     * row.
     */
    override fun observe(meetingId: MeetingId): Flow<InterviewPlan?> =
        queries.byMeeting(meetingId.value).asFlow().mapToOneOrNull(dispatcher).map { it?.toPlan() }

    override suspend fun plan(meetingId: MeetingId): InterviewPlan? = withContext(dispatcher) {
        queries.byMeeting(meetingId.value).executeAsOneOrNull()?.toPlan()
    }

    /**
     * The cleaning step runs on the caller's context, and only the database work moves to the
     * dispatcher.
     */
    override suspend fun save(meetingId: MeetingId, plan: InterviewPlan, now: Long) {
        val clean = InterviewPlans.clean(plan)
        withContext(dispatcher) {
            // Deleting here means later reads return null rather than a plan with no content.
            if (clean.empty) {
                queries.remove(meetingId.value)
            } else {
                // The now value is written with the row on both insert and update.
                queries.upsert(
                    meetingId.value,
                    clean.role,
                    InterviewPlans.text(clean.competencies),
                    InterviewPlans.text(clean.questions),
                    now,
                )
            }
        }
    }

    override suspend fun others(meetingId: MeetingId, limit: Int): List<PlanSource> = withContext(dispatcher) {
        // The limit is widened to Long because the query takes it as a Long parameter.
        queries.others(meetingId.value, limit.toLong()).executeAsList().map { row ->
            PlanSource(
                MeetingId(row.meeting_id),
                row.title,
                row.started_at,
                InterviewPlan(
                    role = row.role,
                    competencies = InterviewPlans.items(row.competencies),
                    questions = InterviewPlans.items(row.questions),
                ),
            )
        }
    }

    /**
     * Decoding shared by observe and plan; others builds its InterviewPlan the same way from its
     * own row type.
     */
    private fun Interview_plan.toPlan() = InterviewPlan(
        role = role,
        competencies = InterviewPlans.items(competencies),
        questions = InterviewPlans.items(questions),
    )
}
