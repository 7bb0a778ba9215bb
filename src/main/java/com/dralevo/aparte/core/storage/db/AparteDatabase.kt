/*
 * Defines the database entry point as one interface that exposes a query object per area and
 * inherits transaction support from Transacter. The companion object turns an SqlDriver into a
 * working instance, gives access to the schema, and lists the table names in sorted order. Callers
 * obtain the database with AparteDatabase(driver) and then reach each area through its query
 * property.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dralevo.aparte.core.storage.db.storage.schema
import com.dralevo.aparte.core.storage.db.storage.newInstance

/**
 * The 23 query properties cover 32 tables, so a single query object can serve more than one table,
 * and Transacter lets calls across several of them run in one transaction.
 */
interface AparteDatabase : Transacter {
  public val accountQueries: AccountQueries

  public val agentQueries: AgentQueries

  public val assistantQueries: AssistantQueries

  public val calendarEventQueries: CalendarEventQueries

  public val chatFileQueries: ChatFileQueries

  public val connectionQueries: ConnectionQueries

  public val dataQueries: DataQueries

  public val egressQueries: EgressQueries

  public val folderMemoryQueries: FolderMemoryQueries

  public val interviewPlanQueries: InterviewPlanQueries

  public val meetingQueries: MeetingQueries

  public val meetingGroupQueries: MeetingGroupQueries

  public val noteQueries: NoteQueries

  public val noteChatQueries: NoteChatQueries

  public val noteIndexQueries: NoteIndexQueries

  public val pageQueries: PageQueries

  public val searchQueries: SearchQueries

  public val segmentQueries: SegmentQueries

  public val settingQueries: SettingQueries

  public val speakerQueries: SpeakerQueries

  public val speakerVoiceQueries: SpeakerVoiceQueries

  public val syncQueries: SyncQueries

  public val voiceProfileQueries: VoiceProfileQueries

  companion object {
    /**
     * Read through schema on every access rather than held in a field.
     */
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = AparteDatabase::class.schema

    /**
     * The operator form lets callers write AparteDatabase(driver), and each call hands the driver
     * to newInstance to build a new instance.
     */
    operator fun invoke(driver: SqlDriver): AparteDatabase =
        AparteDatabase::class.newInstance(driver)

    /**
     * Each call builds a new list of the 32 table names, which includes tables that share a query
     * object, such as the sync_ tables.
     */
    public fun allTableNames(): List<String> =
        listOf("account", "account_calendar", "account_revocation", "agent", "assistant_message", "calendar_event", "chat_file", "egress_log", "folder_memory", "folder_memory_version", "interview_plan", "meeting", "meeting_group", "meeting_group_member", "meeting_type_group", "note", "note_chat", "note_fts", "note_indexed", "page", "provider_connection", "segment", "segment_fts", "setting", "speaker", "speaker_voice", "sync_change", "sync_deleted", "sync_ignore", "sync_parked", "sync_record", "voice_profile")
  }
}
