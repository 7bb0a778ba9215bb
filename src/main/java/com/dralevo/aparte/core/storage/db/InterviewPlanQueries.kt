/*
 * Reads and writes the interview_plan table through a SqlDriver: it fetches one meeting's plan,
 * lists the most recently updated plans of other meetings with their meeting's title and start
 * time, upserts a plan and deletes one. The reads return Query objects that run their SQL only
 * when executed. Each run binds the stored parameters again and maps cursor columns by position,
 * either into a caller's mapper or into Interview_plan and Others rows. The writes run at once and
 * then notify listeners of the interview_plan table. Both queries subscribe to that table, so
 * observers re-run after each upsert or remove.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class InterviewPlanQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column positions follow the SELECT order in ByMeetingQuery, and the !! assertions make a null
   * in any column throw instead of reaching the mapper.
   */
  public fun <T : Any> byMeeting(meeting_id: Long, mapper: (
    meeting_id: Long,
    role: String,
    competencies: String,
    questions: String,
    updated_at: Long,
  ) -> T): Query<T> = ByMeetingQuery(meeting_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun byMeeting(meeting_id: Long): Query<Interview_plan> = byMeeting(meeting_id) {
      meeting_id, role, competencies, questions, updated_at ->
    Interview_plan(
      meeting_id,
      role,
      competencies,
      questions,
      updated_at
    )
  }

  /**
   * Returns at most value plans, excluding meeting_id's own, newest updated_at first. For example,
   * meeting_id 3 and value 5 yield up to five plans from other meetings. Only title, at position
   * 5, is read without !! and may be null.
   */
  public fun <T : Any> others(
    meeting_id: Long,
    value: Long,
    mapper: (
      meeting_id: Long,
      role: String,
      competencies: String,
      questions: String,
      updated_at: Long,
      title: String?,
      started_at: Long,
    ) -> T,
  ): Query<T> = OthersQuery(meeting_id, value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!
    )
  }

  public fun others(meeting_id: Long, value_: Long): Query<Others> = others(meeting_id, value_) {
      meeting_id, role, competencies, questions, updated_at, title, started_at ->
    Others(
      meeting_id,
      role,
      competencies,
      questions,
      updated_at,
      title,
      started_at
    )
  }

  /**
   * INSERT OR REPLACE makes this an upsert: a row that clashes with an existing row on a unique
   * key replaces it, so saving again keeps only the latest values.
   */
  public fun upsert(
    meeting_id: Long?,
    role: String,
    competencies: String,
    questions: String,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1154947487, """INSERT OR REPLACE INTO interview_plan(meeting_id, role, competencies, questions, updated_at) VALUES (?, ?, ?, ?, ?)""", 5) {
          var parameterIndex = 0
          bindLong(parameterIndex++, meeting_id)
          bindString(parameterIndex++, role)
          bindString(parameterIndex++, competencies)
          bindString(parameterIndex++, questions)
          bindLong(parameterIndex++, updated_at)
        }
    // Notification uses the same identifier as the statement and comes after it, so subscribed
    // queries re-read data that already includes the write.
    notifyQueries(1154947487) { emit ->
      emit("interview_plan")
    }
    return result
  }

  /**
   * Listeners are notified even when no row matched and nothing was deleted.
   */
  public fun remove(meeting_id: Long): QueryResult<Long> {
    val result = driver.execute(1058732276, """DELETE FROM interview_plan WHERE meeting_id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, meeting_id)
        }
    notifyQueries(1058732276) { emit ->
      emit("interview_plan")
    }
    return result
  }

  private inner class ByMeetingQuery<out T : Any>(
    public val meeting_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("interview_plan", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("interview_plan", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-832405644, """SELECT interview_plan.meeting_id, interview_plan.role, interview_plan.competencies, interview_plan.questions, interview_plan.updated_at FROM interview_plan WHERE meeting_id = ?""", mapper, 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, meeting_id)
        }

    public override fun toString(): String = "InterviewPlan.sq:byMeeting"
  }

  private inner class OthersQuery<out T : Any>(
    public val meeting_id: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Also subscribes to meeting, since the joined title and start time can change without any
     * interview_plan write.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("interview_plan", "meeting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("interview_plan", "meeting", listener = listener)
    }

    /**
     * The inner JOIN drops plans whose meeting_id has no meeting row, so fewer than value rows can
     * come back.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(986538963, """
        |SELECT interview_plan.meeting_id, interview_plan.role, interview_plan.competencies, interview_plan.questions, interview_plan.updated_at, meeting.title, meeting.started_at
        |FROM interview_plan JOIN meeting ON meeting.id = interview_plan.meeting_id
        |WHERE interview_plan.meeting_id != ?
        |ORDER BY interview_plan.updated_at DESC
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, meeting_id)
          bindLong(parameterIndex++, value)
        }

    public override fun toString(): String = "InterviewPlan.sq:others"
  }
}
