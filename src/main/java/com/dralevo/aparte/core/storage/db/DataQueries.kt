/*
 * Clears the local database in one call: eraseAll runs a DELETE on each listed table inside one
 * transaction, then tells query listeners which tables changed so their observers reload.
 * Notification runs only after the transaction block has returned.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies the transaction helpers and the driver that every
 * statement below runs on.
 */
public class DataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Deletes every row from the listed tables in a single transaction, then
   * notifies listeners of all affected tables.
   */
  public fun eraseAll(): QueryResult<Long> {
    // If any statement throws, the transaction rolls back and the exception propagates, so the
    // notification below is skipped and no table is left partly cleared.
    val result = transactionWithResult {
      // The first argument is the driver's statement identifier, and the final 0 is the number of
      // bound parameters, since no DELETE here takes any.
      driver.execute(643_010_028, """DELETE FROM chat_file""", 0)
      driver.execute(643_010_029, """DELETE FROM note_fts""", 0)
      driver.execute(643_010_030, """DELETE FROM note_indexed""", 0)
      driver.execute(643_010_031, """DELETE FROM note_chat""", 0)
      driver.execute(643_010_032, """DELETE FROM page""", 0)
      driver.execute(643_010_033, """DELETE FROM folder_memory_version""", 0)
      driver.execute(643_010_034, """DELETE FROM folder_memory""", 0)
      driver.execute(643_010_035, """DELETE FROM meeting_type_group""", 0)
      driver.execute(643_010_036, """DELETE FROM meeting_group_member""", 0)
      driver.execute(643_010_037, """DELETE FROM meeting_group""", 0)
      driver.execute(-1_541_525_533, """DELETE FROM interview_plan""", 0)
      driver.execute(-1_541_525_532, """DELETE FROM note""", 0)
      driver.execute(-1_541_525_531, """DELETE FROM assistant_message""", 0)
      // The block runs in a fixed sequence: speaker_voice is emptied before speaker and
      // voice_profile, and segment before meeting.
      driver.execute(-1_541_525_530, """DELETE FROM speaker_voice""", 0)
      driver.execute(-1_541_525_529, """DELETE FROM speaker""", 0)
      driver.execute(-1_541_525_528, """DELETE FROM voice_profile""", 0)
      driver.execute(-1_541_525_527, """DELETE FROM agent""", 0)
      driver.execute(-1_541_525_526, """DELETE FROM segment""", 0)
      driver.execute(-1_541_525_525, """DELETE FROM meeting""", 0)
      driver.execute(-1_541_525_524, """DELETE FROM egress_log""", 0)
      driver.execute(-1_541_525_502, """DELETE FROM calendar_event""", 0)
      driver.execute(-1_541_525_501, """DELETE FROM account_calendar""", 0)
      driver.execute(-1_541_525_500, """DELETE FROM account_revocation""", 0)
      driver.execute(-1_541_525_499, """DELETE FROM account""", 0)
      driver.execute(-1_541_525_498, """DELETE FROM provider_connection""", 0)
      driver.execute(-1_541_525_497, """DELETE FROM setting""", 0)
      driver.execute(-1_541_525_496, """DELETE FROM sync_change""", 0)
      driver.execute(-1_541_525_495, """DELETE FROM sync_record""", 0)
      driver.execute(-1_541_525_494, """DELETE FROM sync_parked""", 0)
      driver.execute(-1_541_525_493, """DELETE FROM sync_ignore""", 0)
      driver.execute(-1_541_525_471, """DELETE FROM sync_deleted""", 0)
    }
    // Listeners are notified under this identifier, and each emit names a table so that queries
    // watching it are re-run.
    notifyQueries(1_614_075_131) { emit ->
      emit("account")
      emit("account_calendar")
      emit("account_revocation")
      emit("agent")
      emit("assistant_message")
      emit("calendar_event")
      emit("chat_file")
      emit("egress_log")
      emit("folder_memory")
      emit("folder_memory_version")
      emit("interview_plan")
      emit("meeting")
      emit("meeting_group")
      emit("meeting_group_member")
      emit("meeting_type_group")
      emit("note")
      emit("note_chat")
      emit("note_fts")
      emit("note_indexed")
      emit("page")
      emit("provider_connection")
      emit("segment")
      emit("segment_fts")
      emit("setting")
      emit("speaker")
      emit("speaker_voice")
      emit("sync_change")
      emit("sync_deleted")
      emit("sync_ignore")
      emit("sync_parked")
      emit("sync_record")
      emit("voice_profile")
    }
    // The block's value is its last expression, so this result carries the outcome of the
    // sync_deleted DELETE alone, not a total across tables.
    return result
  }
}
