/*
 * Holds one interview_plan row as returned by InterviewPlanQueries.byMeeting.
 */
package com.dralevo.aparte.core.storage.db

data class Interview_plan(
  val meeting_id: Long,
  val role: String,
  val competencies: String,
  val questions: String,
  val updated_at: Long,
)
