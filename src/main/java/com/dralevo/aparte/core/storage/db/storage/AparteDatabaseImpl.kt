/*
 * Defines the app's SQLite database object: one class hands out a query object per table area, all
 * bound to the same driver, and a nested schema object either builds the current schema on an
 * empty database or upgrades an older one step by step. New databases go through create, which
 * writes every table, index, trigger and full-text table for the current version in one pass.
 * Existing databases go through migrate, which runs each numbered step between the stored and
 * target versions and interleaves caller callbacks. Triggers assign random uids, keep both
 * full-text tables in step with their source rows, and queue changed entities for sync.
 */
package com.dralevo.aparte.core.storage.db.storage

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.dralevo.aparte.core.storage.db.AccountQueries
import com.dralevo.aparte.core.storage.db.AgentQueries
import com.dralevo.aparte.core.storage.db.AparteDatabase
import com.dralevo.aparte.core.storage.db.AssistantQueries
import com.dralevo.aparte.core.storage.db.CalendarEventQueries
import com.dralevo.aparte.core.storage.db.ChatFileQueries
import com.dralevo.aparte.core.storage.db.ConnectionQueries
import com.dralevo.aparte.core.storage.db.DataQueries
import com.dralevo.aparte.core.storage.db.EgressQueries
import com.dralevo.aparte.core.storage.db.FolderMemoryQueries
import com.dralevo.aparte.core.storage.db.InterviewPlanQueries
import com.dralevo.aparte.core.storage.db.MeetingGroupQueries
import com.dralevo.aparte.core.storage.db.MeetingQueries
import com.dralevo.aparte.core.storage.db.NoteChatQueries
import com.dralevo.aparte.core.storage.db.NoteIndexQueries
import com.dralevo.aparte.core.storage.db.NoteQueries
import com.dralevo.aparte.core.storage.db.PageQueries
import com.dralevo.aparte.core.storage.db.SearchQueries
import com.dralevo.aparte.core.storage.db.SegmentQueries
import com.dralevo.aparte.core.storage.db.SettingQueries
import com.dralevo.aparte.core.storage.db.SpeakerQueries
import com.dralevo.aparte.core.storage.db.SpeakerVoiceQueries
import com.dralevo.aparte.core.storage.db.SyncQueries
import com.dralevo.aparte.core.storage.db.VoiceProfileQueries

/**
 * Extending TransacterImpl makes transaction calls on this object run against the driver passed
 * in. Every query property below is built once, at construction, from that same driver, so
 * statements issued through different query objects inside one transaction share the driver and
 * its transaction.
 */
internal class AparteDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), AparteDatabase {
  /**
   * The query properties are plain vals built eagerly, so constructing this class builds all of
   * them at once and each later access returns the same instance.
   */
  override val accountQueries: AccountQueries = AccountQueries(driver)

  override val agentQueries: AgentQueries = AgentQueries(driver)

  override val assistantQueries: AssistantQueries = AssistantQueries(driver)

  override val calendarEventQueries: CalendarEventQueries = CalendarEventQueries(driver)

  override val chatFileQueries: ChatFileQueries = ChatFileQueries(driver)

  override val connectionQueries: ConnectionQueries = ConnectionQueries(driver)

  override val dataQueries: DataQueries = DataQueries(driver)

  override val egressQueries: EgressQueries = EgressQueries(driver)

  override val folderMemoryQueries: FolderMemoryQueries = FolderMemoryQueries(driver)

  override val interviewPlanQueries: InterviewPlanQueries = InterviewPlanQueries(driver)

  override val meetingQueries: MeetingQueries = MeetingQueries(driver)

  override val meetingGroupQueries: MeetingGroupQueries = MeetingGroupQueries(driver)

  override val noteQueries: NoteQueries = NoteQueries(driver)

  override val noteChatQueries: NoteChatQueries = NoteChatQueries(driver)

  override val noteIndexQueries: NoteIndexQueries = NoteIndexQueries(driver)

  override val pageQueries: PageQueries = PageQueries(driver)

  override val searchQueries: SearchQueries = SearchQueries(driver)

  override val segmentQueries: SegmentQueries = SegmentQueries(driver)

  override val settingQueries: SettingQueries = SettingQueries(driver)

  override val speakerQueries: SpeakerQueries = SpeakerQueries(driver)

  override val speakerVoiceQueries: SpeakerVoiceQueries = SpeakerVoiceQueries(driver)

  override val syncQueries: SyncQueries = SyncQueries(driver)

  override val voiceProfileQueries: VoiceProfileQueries = VoiceProfileQueries(driver)

  /**
   * The QueryResult.Value type argument makes create and migrate synchronous: each runs its
   * statements in order and returns QueryResult.Unit directly. Schema is the single place where
   * the table layout is defined, both for new databases and for upgrades.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // 40 is the version that create produces. migrateInternal holds steps 1 through 39, where step
    // N moves a database from N to N+1. Raising this number needs a new step there and the same
    // change mirrored in create, or new and upgraded databases will differ.
    override val version: Long
      get() = 40

    // Writes the final layout directly rather than replaying the migration steps. Columns that
    // some step added and a later step removed, such as voice_profile.consent_at from step 5,
    // therefore never appear here. Each statement passes a null identifier and zero parameters
    // because none binds values. Tables come first, then indexes and triggers, and the two FTS5
    // tables come last.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // provider plus subject is made unique by the account_identity index further down, so the
      // same remote identity cannot be stored twice under two different uids. scopes defaults to
      // the empty string rather than NULL, while tenant, account_type, display_name, synced_at,
      // error and nickname may stay NULL.
      driver.execute(null, """
          |CREATE TABLE account (
          |    uid TEXT NOT NULL PRIMARY KEY,
          |    provider TEXT NOT NULL,
          |    subject TEXT NOT NULL,
          |    tenant TEXT,
          |    account_type TEXT,
          |    email TEXT NOT NULL,
          |    display_name TEXT,
          |    scopes TEXT NOT NULL DEFAULT '',
          |    state TEXT NOT NULL,
          |    secret_ref TEXT NOT NULL,
          |    consent_at INTEGER NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    synced_at INTEGER,
          |    error TEXT,
          |    nickname TEXT
          |)
          """.trimMargin(), 0)
      // The composite key (account_uid, remote_id) stops one account from listing the same
      // calendar twice. When foreign key enforcement is on for the connection, deleting an account
      // also deletes its calendars. is_primary and selected are 0/1 integers that default to 0.
      driver.execute(null, """
          |CREATE TABLE account_calendar (
          |    account_uid TEXT NOT NULL REFERENCES account(uid) ON DELETE CASCADE,
          |    remote_id TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    color TEXT,
          |    is_primary INTEGER NOT NULL DEFAULT 0,
          |    selected INTEGER NOT NULL DEFAULT 0,
          |    access_role TEXT,
          |    PRIMARY KEY (account_uid, remote_id)
          |)
          """.trimMargin(), 0)
      // This table has no reference to account, so its rows outlive the account they were written
      // for; each row holds only a provider, a secret_ref and a time.
      driver.execute(null, """
          |CREATE TABLE account_revocation (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    provider TEXT NOT NULL,
          |    secret_ref TEXT NOT NULL,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // If a provider_connection is deleted, connection_id becomes NULL and the agent itself
      // stays. command is unique through agent_command, but SQLite unique indexes accept any
      // number of NULLs, so many agents may have no command at all. A NULL uid is replaced by
      // agent_uid_fill after the insert.
      driver.execute(null, """
          |CREATE TABLE agent (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    description TEXT NOT NULL DEFAULT '',
          |    instructions TEXT NOT NULL,
          |    command TEXT,
          |    connection_id INTEGER REFERENCES provider_connection(id) ON DELETE SET NULL,
          |    model TEXT,
          |    scope TEXT NOT NULL,
          |    max_output_tokens INTEGER NOT NULL,
          |    enabled INTEGER NOT NULL DEFAULT 1,
          |    version INTEGER NOT NULL DEFAULT 1,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    trigger_text TEXT NOT NULL DEFAULT '',
          |    automatic INTEGER NOT NULL DEFAULT 0,
          |    uid TEXT
          |)
          """.trimMargin(), 0)
      // Rows are tied to a meeting and cascade with it. The assistant_message_meeting index on
      // (meeting_id, anchor_ms) serves reads of one meeting's messages in anchor order.
      // connection_id carries no foreign key, so deleting a connection leaves the stored value
      // unchanged. content_text defaults to '' and code defaults to 0.
      driver.execute(null, """
          |CREATE TABLE assistant_message (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    meeting_id INTEGER NOT NULL REFERENCES meeting(id) ON DELETE CASCADE,
          |    anchor_ms INTEGER NOT NULL,
          |    skill_id TEXT NOT NULL,
          |    skill_version INTEGER NOT NULL,
          |    question TEXT,
          |    connection_id INTEGER,
          |    provider_label TEXT NOT NULL,
          |    model TEXT NOT NULL,
          |    content_text TEXT NOT NULL DEFAULT '',
          |    content_json TEXT,
          |    status TEXT NOT NULL,
          |    error TEXT,
          |    input_tokens INTEGER,
          |    output_tokens INTEGER,
          |    created_at INTEGER NOT NULL,
          |    code INTEGER NOT NULL DEFAULT 0,
          |    title TEXT,
          |    uid TEXT
          |)
          """.trimMargin(), 0)
      // Keyed by account, calendar and event id together. The table has no foreign keys, so
      // deleting an account or an account_calendar row does not remove events here. attendees
      // defaults to the text '[]' and my_response to 'none'. The calendar_event_time index serves
      // range reads over start and end times.
      driver.execute(null, """
          |CREATE TABLE calendar_event (
          |    account_uid TEXT NOT NULL,
          |    calendar_remote_id TEXT NOT NULL,
          |    remote_id TEXT NOT NULL,
          |    series_id TEXT,
          |    ical_uid TEXT,
          |    title TEXT NOT NULL,
          |    starts_at INTEGER NOT NULL,
          |    ends_at INTEGER NOT NULL,
          |    all_day INTEGER NOT NULL DEFAULT 0,
          |    time_zone TEXT,
          |    location TEXT,
          |    description TEXT,
          |    meeting_url TEXT,
          |    meeting_app TEXT,
          |    organizer TEXT,
          |    attendees TEXT NOT NULL DEFAULT '[]',
          |    my_response TEXT NOT NULL DEFAULT 'none',
          |    web_link TEXT,
          |    updated_at INTEGER,
          |    PRIMARY KEY (account_uid, calendar_remote_id, remote_id)
          |)
          """.trimMargin(), 0)
      // meeting_id and message_id are both nullable, and a row cascades with whichever parent it
      // references. The chat and entry_key columns are indexed together by chat_file_chat. The
      // flag and counter columns ocr_pages, hidden, cut and send_image all default to 0.
      driver.execute(null, """
          |CREATE TABLE chat_file (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    meeting_id INTEGER REFERENCES meeting(id) ON DELETE CASCADE,
          |    message_id INTEGER REFERENCES assistant_message(id) ON DELETE CASCADE,
          |    chat TEXT NOT NULL,
          |    entry_key TEXT,
          |    name TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    size INTEGER NOT NULL,
          |    pages INTEGER,
          |    read_pages INTEGER,
          |    ocr_pages INTEGER NOT NULL DEFAULT 0,
          |    hidden INTEGER NOT NULL DEFAULT 0,
          |    cut INTEGER NOT NULL DEFAULT 0,
          |    send_image INTEGER NOT NULL DEFAULT 0,
          |    text TEXT NOT NULL,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // enabled_models_json defaults to the text '[]', and consent_at stays NULL until something
      // sets it. Agents refer to rows here with ON DELETE SET NULL.
      driver.execute(null, """
          |CREATE TABLE provider_connection (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    kind TEXT NOT NULL,
          |    display_name TEXT NOT NULL,
          |    base_url TEXT,
          |    secret_ref TEXT NOT NULL,
          |    enabled_models_json TEXT NOT NULL DEFAULT '[]',
          |    default_model TEXT,
          |    consent_at INTEGER,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Deleting a meeting sets meeting_id to NULL, but meeting_title is stored as text on the
      // row, so a log entry still names its meeting afterwards. The egress_log_kind index on
      // (kind, created_at) serves reads of one kind in time order.
      driver.execute(null, """
          |CREATE TABLE egress_log (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    connection_label TEXT NOT NULL,
          |    meeting_id INTEGER REFERENCES meeting(id) ON DELETE SET NULL,
          |    meeting_title TEXT NOT NULL,
          |    skill_id TEXT NOT NULL,
          |    model TEXT NOT NULL,
          |    chars_sent INTEGER NOT NULL,
          |    input_tokens INTEGER,
          |    output_tokens INTEGER,
          |    created_at INTEGER NOT NULL,
          |    context_chars INTEGER,
          |    memory_chars INTEGER,
          |    files_sent INTEGER,
          |    redactions TEXT,
          |    injections TEXT,
          |    kind TEXT NOT NULL DEFAULT 'ai',
          |    detail TEXT
          |)
          """.trimMargin(), 0)
      // group_id is the primary key, so each meeting_group has at most one memory row, and that
      // row is deleted with its group. Inserting or updating a row fires the sync_folder_memory
      // triggers, which queue the owning group rather than the memory row.
      driver.execute(null, """
          |CREATE TABLE folder_memory (
          |    group_id INTEGER PRIMARY KEY REFERENCES meeting_group(id) ON DELETE CASCADE,
          |    text TEXT NOT NULL,
          |    summary TEXT NOT NULL,
          |    source_hash TEXT,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Each row keeps before_text and before_summary copies alongside change_text. The
      // folder_memory_version_group index on (group_id, id) returns one group's history in
      // insertion order, because AUTOINCREMENT ids only grow.
      driver.execute(null, """
          |CREATE TABLE folder_memory_version (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    group_id INTEGER NOT NULL REFERENCES meeting_group(id) ON DELETE CASCADE,
          |    change_text TEXT NOT NULL,
          |    before_text TEXT NOT NULL,
          |    before_summary TEXT NOT NULL,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // meeting_id is the primary key, so a meeting has at most one plan, deleted with the
      // meeting. The three text fields default to '' rather than NULL.
      driver.execute(null, """
          |CREATE TABLE interview_plan (
          |    meeting_id INTEGER PRIMARY KEY REFERENCES meeting(id) ON DELETE CASCADE,
          |    role TEXT NOT NULL DEFAULT '',
          |    competencies TEXT NOT NULL DEFAULT '',
          |    questions TEXT NOT NULL DEFAULT '',
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // uid is nullable in the column definition. The meeting_uid_fill trigger fills it after
      // insert, and the unique meeting_uid index rejects duplicates. The sync triggers on segment
      // and speaker compare status against 'DONE' and 'INTERRUPTED'. consent_manual defaults to 0.
      driver.execute(null, """
          |CREATE TABLE meeting (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    title TEXT,
          |    started_at INTEGER NOT NULL,
          |    ended_at INTEGER,
          |    duration_ms INTEGER,
          |    language TEXT NOT NULL,
          |    status TEXT NOT NULL,
          |    speaker_count INTEGER,
          |    consent_status TEXT,
          |    consent_request_seq INTEGER,
          |    consent_response_seqs TEXT,
          |    consent_reason TEXT,
          |    consent_model TEXT,
          |    consent_manual INTEGER NOT NULL DEFAULT 0,
          |    consent_checked_at INTEGER,
          |    context TEXT,
          |    end_reason TEXT,
          |    type_id TEXT,
          |    prep TEXT,
          |    uid TEXT
          |)
          """.trimMargin(), 0)
      // parent_id points back into this table. Deleting a parent sets its children's parent_id to
      // NULL instead of deleting them. The meeting_group_parent index on (parent_id, sort_order)
      // serves reads of one parent's children in order. collapsed and private_numbers default to
      // 0.
      driver.execute(null, """
          |CREATE TABLE meeting_group (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    color_index INTEGER,
          |    sort_order INTEGER NOT NULL,
          |    collapsed INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL,
          |    uid TEXT,
          |    parent_id INTEGER REFERENCES meeting_group(id) ON DELETE SET NULL,
          |    private_numbers INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // meeting_id is the primary key, so a meeting belongs to at most one group, and inserting a
      // second membership for the same meeting fails. Deleting either the meeting or the group
      // removes the membership through the cascade.
      driver.execute(null, """
          |CREATE TABLE meeting_group_member (
          |    meeting_id INTEGER PRIMARY KEY REFERENCES meeting(id) ON DELETE CASCADE,
          |    group_id INTEGER NOT NULL REFERENCES meeting_group(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // type_id is the primary key, so each type maps to at most one group. The row is deleted
      // when that group is deleted.
      driver.execute(null, """
          |CREATE TABLE meeting_type_group (
          |    type_id TEXT PRIMARY KEY,
          |    group_id INTEGER NOT NULL REFERENCES meeting_group(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Deleting the referenced segment sets segment_id to NULL, so a note survives the loss of
      // the segment it was attached to. quote is stored on the note itself.
      driver.execute(null, """
          |CREATE TABLE note (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    meeting_id INTEGER NOT NULL REFERENCES meeting(id) ON DELETE CASCADE,
          |    text TEXT NOT NULL,
          |    anchor_ms INTEGER,
          |    segment_id INTEGER REFERENCES segment(id) ON DELETE SET NULL,
          |    quote TEXT,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    uid TEXT
          |)
          """.trimMargin(), 0)
      // page_id is nullable. Rows that name a page are deleted with that page, and note_chat_page
      // on (page_id, id) returns a page's entries in insertion order.
      driver.execute(null, """
          |CREATE TABLE note_chat (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    page_id INTEGER REFERENCES page(id) ON DELETE CASCADE,
          |    entry_json TEXT NOT NULL,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Holds one row per page with updated_at and a chunks count. The lock trigger and migration
      // step 30 clear this table together with note_fts, so that no page is recorded here while
      // its index rows are gone.
      driver.execute(null, """
          |CREATE TABLE note_indexed (
          |    page_id INTEGER PRIMARY KEY REFERENCES page(id) ON DELETE CASCADE,
          |    updated_at INTEGER NOT NULL,
          |    chunks INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // uid is NOT NULL UNIQUE and, unlike the other uid tables, no fill trigger exists for it, so
      // every insert must supply its own uid. locked defaults to 0. A change from 0 to a nonzero
      // value fires note_fts_page_lock.
      driver.execute(null, """
          |CREATE TABLE page (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    uid TEXT NOT NULL UNIQUE,
          |    title TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    group_id INTEGER REFERENCES meeting_group(id) ON DELETE SET NULL,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    locked INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // UNIQUE(meeting_id, seq) rejects a second segment with the same seq in one meeting, while
      // the same seq may repeat across meetings. speaker_id carries no foreign key. segment_fts
      // mirrors text under rowid equal to id through the three segment_fts triggers.
      driver.execute(null, """
          |CREATE TABLE segment (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    meeting_id INTEGER NOT NULL REFERENCES meeting(id) ON DELETE CASCADE,
          |    seq INTEGER NOT NULL,
          |    start_ms INTEGER NOT NULL,
          |    end_ms INTEGER NOT NULL,
          |    text TEXT NOT NULL,
          |    words_json TEXT NOT NULL,
          |    speaker_id INTEGER,
          |    speaker_source TEXT,
          |    source TEXT NOT NULL,
          |    original_text TEXT,
          |    edited_model TEXT,
          |    UNIQUE(meeting_id, seq)
          |)
          """.trimMargin(), 0)
      // A text key/value store. The sync triggers check for the row with key 'sync.enabled', and
      // they record changes only when its value is exactly 'on'. A missing row or any other value
      // turns recording off.
      driver.execute(null, """
          |CREATE TABLE setting (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Deleting a voice_profile sets profile_id to NULL, so speakers survive their profile. The
      // speaker_meeting index on (meeting_id, ordinal) returns one meeting's speakers in ordinal
      // order.
      driver.execute(null, """
          |CREATE TABLE speaker (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    meeting_id INTEGER NOT NULL REFERENCES meeting(id) ON DELETE CASCADE,
          |    ordinal INTEGER NOT NULL,
          |    color_index INTEGER NOT NULL,
          |    label TEXT,
          |    suggested_name TEXT,
          |    suggested_model TEXT,
          |    suggested_evidence TEXT,
          |    suggested_memory TEXT,
          |    rejected_names TEXT,
          |    profile_id INTEGER REFERENCES voice_profile(id) ON DELETE SET NULL,
          |    name_source TEXT
          |)
          """.trimMargin(), 0)
      // speaker_id is the primary key, so each speaker has at most one stored vector, and the
      // vector is deleted with the speaker.
      driver.execute(null, """
          |CREATE TABLE speaker_voice (
          |    speaker_id INTEGER PRIMARY KEY REFERENCES speaker(id) ON DELETE CASCADE,
          |    vector BLOB NOT NULL,
          |    speech_ms INTEGER NOT NULL,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The primary key (entity, uid), together with INSERT OR IGNORE in every trigger, collapses
      // repeated changes into one row. For example, three updates to one meeting before the queue
      // is read leave a single ('meeting', uid) row. The row does not record whether the change
      // was an insert, an update or a delete.
      driver.execute(null, """
          |CREATE TABLE sync_change (
          |    entity TEXT NOT NULL,
          |    uid TEXT NOT NULL,
          |    PRIMARY KEY (entity, uid)
          |)
          """.trimMargin(), 0)
      // name is the primary key. local_key is made unique by sync_record_key, and parent and state
      // get plain indexes for lookups. state defaults to 0.
      driver.execute(null, """
          |CREATE TABLE sync_record (
          |    name TEXT NOT NULL PRIMARY KEY,
          |    type TEXT NOT NULL,
          |    local_key TEXT NOT NULL,
          |    parent TEXT,
          |    keys TEXT NOT NULL,
          |    system_fields BLOB,
          |    state INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // A single uid column used as the primary key, so inserting the same uid twice fails unless
      // the insert ignores conflicts.
      driver.execute(null, """
          |CREATE TABLE sync_ignore (
          |    uid TEXT NOT NULL PRIMARY KEY
          |)
          """.trimMargin(), 0)
      // Holds payload blobs keyed by name, with their type text.
      driver.execute(null, """
          |CREATE TABLE sync_parked (
          |    name TEXT NOT NULL PRIMARY KEY,
          |    type TEXT NOT NULL,
          |    payload BLOB NOT NULL
          |)
          """.trimMargin(), 0)
      // Like sync_ignore, a single uid primary key, so each uid appears at most once.
      driver.execute(null, """
          |CREATE TABLE sync_deleted (
          |    uid TEXT NOT NULL PRIMARY KEY
          |)
          """.trimMargin(), 0)
      // meetings defaults to 1 for a newly inserted profile. Speakers refer to rows here through
      // speaker.profile_id with ON DELETE SET NULL.
      driver.execute(null, """
          |CREATE TABLE voice_profile (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    vector BLOB NOT NULL,
          |    speech_ms INTEGER NOT NULL,
          |    meetings INTEGER NOT NULL DEFAULT 1,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Unique across (provider, subject). An insert that repeats an existing pair fails instead
      // of creating a second account row.
      driver.execute(null, "CREATE UNIQUE INDEX account_identity ON account(provider, subject)", 0)
      // Because the index is unique, two agents cannot share a non-null command. NULL commands do
      // not conflict with each other.
      driver.execute(null, "CREATE UNIQUE INDEX agent_command ON agent(command)", 0)
      driver.execute(null, "CREATE INDEX assistant_message_meeting ON assistant_message(meeting_id, anchor_ms)", 0)
      driver.execute(null, "CREATE INDEX calendar_event_time ON calendar_event(starts_at, ends_at)", 0)
      driver.execute(null, "CREATE INDEX chat_file_meeting ON chat_file(meeting_id, message_id)", 0)
      driver.execute(null, "CREATE INDEX chat_file_chat ON chat_file(chat, entry_key)", 0)
      driver.execute(null, "CREATE INDEX egress_log_created ON egress_log(created_at)", 0)
      driver.execute(null, "CREATE INDEX egress_log_kind ON egress_log(kind, created_at)", 0)
      driver.execute(null, "CREATE INDEX folder_memory_version_group ON folder_memory_version(group_id, id)", 0)
      // Serves reads of meetings ordered or filtered by started_at.
      driver.execute(null, "CREATE INDEX meeting_started ON meeting(started_at)", 0)
      driver.execute(null, "CREATE INDEX meeting_group_parent ON meeting_group(parent_id, sort_order)", 0)
      // Serves lookups of all members of one group, because meeting_group_member's primary key is
      // meeting_id and does not help those lookups.
      driver.execute(null, "CREATE INDEX meeting_group_member_group ON meeting_group_member(group_id)", 0)
      driver.execute(null, "CREATE INDEX note_meeting ON note(meeting_id, anchor_ms)", 0)
      driver.execute(null, "CREATE INDEX note_chat_page ON note_chat(page_id, id)", 0)
      // Compares against the text form of the id. For page 12 it deletes the note_fts rows whose
      // page_id equals '12'. The trigger is attached to page and names note_fts only in its body,
      // so it exists even though note_fts is created later in this method.
      driver.execute(null, """
          |CREATE TRIGGER note_fts_page_delete AFTER DELETE ON page BEGIN
          |    DELETE FROM note_fts WHERE page_id = CAST(old.id AS TEXT);
          |END
          """.trimMargin(), 0)
      // Fires only when locked changes from 0 to a nonzero value. Updates that leave locked
      // unchanged, unlock a page or move it from 1 to 2 do not fire it. It removes the page's
      // search rows and its note_indexed marker together.
      driver.execute(null, """
          |CREATE TRIGGER note_fts_page_lock AFTER UPDATE OF locked ON page WHEN new.locked != 0 AND old.locked = 0 BEGIN
          |    DELETE FROM note_fts WHERE page_id = CAST(new.id AS TEXT);
          |    DELETE FROM note_indexed WHERE page_id = new.id;
          |END
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX page_group ON page(group_id)", 0)
      // Uses the segment id as the FTS rowid, so a match in segment_fts leads straight back to its
      // segment by id.
      driver.execute(null, """
          |CREATE TRIGGER segment_fts_insert AFTER INSERT ON segment BEGIN
          |    INSERT INTO segment_fts(rowid, text) VALUES (new.id, new.text);
          |END
          """.trimMargin(), 0)
      // Fires only when text appears in the UPDATE's column list, so edits to speaker_id or other
      // columns leave the index untouched. The old entry is deleted before the new one is inserted
      // under the same rowid.
      driver.execute(null, """
          |CREATE TRIGGER segment_fts_update AFTER UPDATE OF text ON segment BEGIN
          |    DELETE FROM segment_fts WHERE rowid = old.id;
          |    INSERT INTO segment_fts(rowid, text) VALUES (new.id, new.text);
          |END
          """.trimMargin(), 0)
      // Removes the FTS row sharing the deleted segment's id. This keeps segment_fts holding
      // exactly one row per existing segment.
      driver.execute(null, """
          |CREATE TRIGGER segment_fts_delete AFTER DELETE ON segment BEGIN
          |    DELETE FROM segment_fts WHERE rowid = old.id;
          |END
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX segment_meeting_start ON segment(meeting_id, start_ms)", 0)
      driver.execute(null, "CREATE INDEX speaker_meeting ON speaker(meeting_id, ordinal)", 0)
      // The unique uid indexes on meeting, note, assistant_message, agent and meeting_group pair
      // with the fill triggers. An insert that supplies an existing uid fails, while an insert
      // without a uid gets a new random one.
      driver.execute(null, "CREATE UNIQUE INDEX meeting_uid ON meeting(uid)", 0)
      driver.execute(null, "CREATE UNIQUE INDEX note_uid ON note(uid)", 0)
      driver.execute(null, "CREATE UNIQUE INDEX assistant_message_uid ON assistant_message(uid)", 0)
      driver.execute(null, "CREATE UNIQUE INDEX agent_uid ON agent(uid)", 0)
      driver.execute(null, "CREATE UNIQUE INDEX meeting_group_uid ON meeting_group(uid)", 0)
      // Unique on local_key, so two sync records cannot map to the same local key.
      driver.execute(null, "CREATE UNIQUE INDEX sync_record_key ON sync_record(local_key)", 0)
      driver.execute(null, "CREATE INDEX sync_record_parent ON sync_record(parent)", 0)
      driver.execute(null, "CREATE INDEX sync_record_state ON sync_record(state)", 0)
      // When a meeting is inserted without a uid, sets the uid to 16 random bytes written as 32
      // lowercase hex characters. A supplied uid is left alone. Because this is an UPDATE on
      // meeting, it also fires sync_meeting_update, which is what queues such a meeting, since
      // sync_meeting_insert skips rows whose new.uid is NULL.
      driver.execute(null, """
          |CREATE TRIGGER meeting_uid_fill AFTER INSERT ON meeting WHEN new.uid IS NULL BEGIN
          |    UPDATE meeting SET uid = lower(hex(randomblob(16))) WHERE id = new.id;
          |END
          """.trimMargin(), 0)
      // The same fill for notes. Its UPDATE likewise fires sync_note_update, so a note inserted
      // without a uid is still queued once the uid exists.
      driver.execute(null, """
          |CREATE TRIGGER note_uid_fill AFTER INSERT ON note WHEN new.uid IS NULL BEGIN
          |    UPDATE note SET uid = lower(hex(randomblob(16))) WHERE id = new.id;
          |END
          """.trimMargin(), 0)
      // The same fill for assistant messages, which fires sync_message_update in turn.
      driver.execute(null, """
          |CREATE TRIGGER assistant_message_uid_fill AFTER INSERT ON assistant_message WHEN new.uid IS NULL BEGIN
          |    UPDATE assistant_message SET uid = lower(hex(randomblob(16))) WHERE id = new.id;
          |END
          """.trimMargin(), 0)
      // The same fill for agents, which fires sync_agent_update in turn.
      driver.execute(null, """
          |CREATE TRIGGER agent_uid_fill AFTER INSERT ON agent WHEN new.uid IS NULL BEGIN
          |    UPDATE agent SET uid = lower(hex(randomblob(16))) WHERE id = new.id;
          |END
          """.trimMargin(), 0)
      // The same fill for groups, which fires sync_group_update in turn.
      driver.execute(null, """
          |CREATE TRIGGER meeting_group_uid_fill AFTER INSERT ON meeting_group WHEN new.uid IS NULL BEGIN
          |    UPDATE meeting_group SET uid = lower(hex(randomblob(16))) WHERE id = new.id;
          |END
          """.trimMargin(), 0)
      // The WHEN clause is evaluated per row and needs both a non-null uid and the setting
      // 'sync.enabled' = 'on'. If either is missing, the insert queues nothing.
      driver.execute(null, """
          |CREATE TRIGGER sync_meeting_insert AFTER INSERT ON meeting
          |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('meeting', new.uid);
          |END
          """.trimMargin(), 0)
      // Fires on an update of any meeting column, including the uid fill and status changes, so
      // every edit while sync is on leaves a ('meeting', uid) row.
      driver.execute(null, """
          |CREATE TRIGGER sync_meeting_update AFTER UPDATE ON meeting
          |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('meeting', new.uid);
          |END
          """.trimMargin(), 0)
      // Uses old.uid because the row is gone. The queued uid therefore no longer matches any
      // meeting row.
      driver.execute(null, """
          |CREATE TRIGGER sync_meeting_delete AFTER DELETE ON meeting
          |WHEN old.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('meeting', old.uid);
          |END
          """.trimMargin(), 0)
      // Queues the parent meeting's uid under entity 'transcript', but only when that meeting's
      // status is 'DONE' or 'INTERRUPTED'. The conditions sit in the SELECT rather than a WHEN
      // clause, so a segment of a meeting in any other status inserts zero rows.
      driver.execute(null, """
          |CREATE TRIGGER sync_segment_insert AFTER INSERT ON segment BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid)
          |    SELECT 'transcript', m.uid FROM meeting m
          |    WHERE m.id = new.meeting_id AND m.uid IS NOT NULL AND m.status IN ('DONE', 'INTERRUPTED')
          |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
          |END
          """.trimMargin(), 0)
      // Same rule for segment updates, so editing segment text of a finished meeting queues its
      // transcript once.
      driver.execute(null, """
          |CREATE TRIGGER sync_segment_update AFTER UPDATE ON segment BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid)
          |    SELECT 'transcript', m.uid FROM meeting m
          |    WHERE m.id = new.meeting_id AND m.uid IS NOT NULL AND m.status IN ('DONE', 'INTERRUPTED')
          |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
          |END
          """.trimMargin(), 0)
      // Same rule for deleted segments, looked up through old.meeting_id.
      driver.execute(null, """
          |CREATE TRIGGER sync_segment_delete AFTER DELETE ON segment BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid)
          |    SELECT 'transcript', m.uid FROM meeting m
          |    WHERE m.id = old.meeting_id AND m.uid IS NOT NULL AND m.status IN ('DONE', 'INTERRUPTED')
          |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
          |END
          """.trimMargin(), 0)
      // Speaker changes queue the meeting under entity 'meeting', not 'transcript', with the same
      // status filter as the segment triggers.
      driver.execute(null, """
          |CREATE TRIGGER sync_speaker_insert AFTER INSERT ON speaker BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid)
          |    SELECT 'meeting', m.uid FROM meeting m
          |    WHERE m.id = new.meeting_id AND m.uid IS NOT NULL AND m.status IN ('DONE', 'INTERRUPTED')
          |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
          |END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER sync_speaker_update AFTER UPDATE ON speaker BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid)
          |    SELECT 'meeting', m.uid FROM meeting m
          |    WHERE m.id = new.meeting_id AND m.uid IS NOT NULL AND m.status IN ('DONE', 'INTERRUPTED')
          |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
          |END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER sync_speaker_delete AFTER DELETE ON speaker BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid)
          |    SELECT 'meeting', m.uid FROM meeting m
          |    WHERE m.id = old.meeting_id AND m.uid IS NOT NULL AND m.status IN ('DONE', 'INTERRUPTED')
          |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
          |END
          """.trimMargin(), 0)
      // Membership changes queue the meeting whatever its status. Moving a meeting between groups
      // is thus recorded even while the meeting is in a status that the segment triggers would
      // skip.
      driver.execute(null, """
          |CREATE TRIGGER sync_member_insert AFTER INSERT ON meeting_group_member BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid)
          |    SELECT 'meeting', m.uid FROM meeting m
          |    WHERE m.id = new.meeting_id AND m.uid IS NOT NULL
          |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
          |END
          """.trimMargin(), 0)
      // Removing a membership queues the meeting as well, looked up through old.meeting_id.
      driver.execute(null, """
          |CREATE TRIGGER sync_member_delete AFTER DELETE ON meeting_group_member BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid)
          |    SELECT 'meeting', m.uid FROM meeting m
          |    WHERE m.id = old.meeting_id AND m.uid IS NOT NULL
          |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
          |END
          """.trimMargin(), 0)
      // The same insert, update and delete pattern as for meeting, recorded under entity 'note'.
      driver.execute(null, """
          |CREATE TRIGGER sync_note_insert AFTER INSERT ON note
          |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('note', new.uid);
          |END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER sync_note_update AFTER UPDATE ON note
          |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('note', new.uid);
          |END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER sync_note_delete AFTER DELETE ON note
          |WHEN old.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('note', old.uid);
          |END
          """.trimMargin(), 0)
      // Assistant messages are recorded under entity 'message'.
      driver.execute(null, """
          |CREATE TRIGGER sync_message_insert AFTER INSERT ON assistant_message
          |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('message', new.uid);
          |END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER sync_message_update AFTER UPDATE ON assistant_message
          |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('message', new.uid);
          |END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER sync_message_delete AFTER DELETE ON assistant_message
          |WHEN old.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('message', old.uid);
          |END
          """.trimMargin(), 0)
      // Agents are recorded under entity 'agent'.
      driver.execute(null, """
          |CREATE TRIGGER sync_agent_insert AFTER INSERT ON agent
          |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('agent', new.uid);
          |END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER sync_agent_update AFTER UPDATE ON agent
          |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('agent', new.uid);
          |END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER sync_agent_delete AFTER DELETE ON agent
          |WHEN old.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('agent', old.uid);
          |END
          """.trimMargin(), 0)
      // Groups are recorded under entity 'group'. The folder memory triggers below reuse this
      // entity.
      driver.execute(null, """
          |CREATE TRIGGER sync_group_insert AFTER INSERT ON meeting_group
          |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('group', new.uid);
          |END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER sync_group_update AFTER UPDATE ON meeting_group
          |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('group', new.uid);
          |END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER sync_group_delete AFTER DELETE ON meeting_group
          |WHEN old.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('group', old.uid);
          |END
          """.trimMargin(), 0)
      // folder_memory has no uid of its own, so the trigger looks up the owning group's uid and
      // queues it as 'group'. If that group has a NULL uid, the SELECT returns no row and nothing
      // is queued.
      driver.execute(null, """
          |CREATE TRIGGER sync_folder_memory_insert AFTER INSERT ON folder_memory
          |WHEN EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) SELECT 'group', uid FROM meeting_group WHERE id = new.group_id AND uid IS NOT NULL;
          |END
          """.trimMargin(), 0)
      // Same lookup on update. Only inserts and updates of folder_memory are tracked here.
      driver.execute(null, """
          |CREATE TRIGGER sync_folder_memory_update AFTER UPDATE ON folder_memory
          |WHEN EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
          |    INSERT OR IGNORE INTO sync_change(entity, uid) SELECT 'group', uid FROM meeting_group WHERE id = new.group_id AND uid IS NOT NULL;
          |END
          """.trimMargin(), 0)
      // Only text is searchable. page_id, line, label and source are stored alongside each row but
      // are not tokenized. With 'unicode61 remove_diacritics 2', accented letters fold to their
      // base form, so 'café' and 'cafe' match.
      driver.execute(null, """
          |CREATE VIRTUAL TABLE note_fts USING fts5(
          |    text,
          |    page_id UNINDEXED,
          |    line UNINDEXED,
          |    label UNINDEXED,
          |    source UNINDEXED,
          |    tokenize = 'unicode61 remove_diacritics 2'
          |)
          """.trimMargin(), 0)
      // Holds a single text column whose rowid is kept equal to segment.id by the three
      // segment_fts triggers.
      driver.execute(null, """
          |CREATE VIRTUAL TABLE segment_fts USING fts5(text, tokenize = 'unicode61 remove_diacritics 2')
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Runs the numbered steps from oldVersion up to newVersion and calls each AfterVersion block
    // once its version has been reached. For example, with oldVersion 10, newVersion 40 and one
    // callback at 20, it runs steps 10 through 20, then the callback, then steps 21 through 39.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Marks where the next run of migrateInternal starts. It advances past each callback's
      // version.
      var lastVersion = oldVersion
      // The half-open range keeps callbacks whose afterVersion falls inside [oldVersion,
      // newVersion). A callback at 40, or at a version below oldVersion, is dropped. Sorting makes
      // callbacks run in version order whatever order they were passed in.
      callbacks.filter { it.afterVersion in oldVersion..<newVersion }.sortedBy { it.afterVersion }.forEach {
        // Upgrades to afterVersion + 1 so that step afterVersion has already run when the block
        // sees the database. A callback at 20 after a start at 10 calls migrateInternal(10, 21).
        migrateInternal(driver, lastVersion, it.afterVersion + 1)
        it.block(driver)
        // Two callbacks at the same version both run. The second one calls migrateInternal with
        // equal bounds, which runs no step, so both blocks see the same database state.
        lastVersion = it.afterVersion + 1
      }
      // Runs whatever steps remain after the last callback. With no callbacks it covers the whole
      // range, and when oldVersion equals newVersion nothing runs at all.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }

    // Each block guarded by 'oldVersion <= N && newVersion > N' is step N, so exactly the steps
    // with N in [oldVersion, newVersion) run. For example, (17, 20) runs steps 17, 18 and 19.
    // Blocks are checked in ascending order, so every step can rely on the tables and columns that
    // earlier steps created.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ) {
      // Step 1 creates speaker with a label column. Step 15 later rebuilds the table without
      // label, and step 19 adds label back.
      if (oldVersion <= 1L && newVersion > 1L) {
        driver.execute(null, """
        |CREATE TABLE speaker (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    meeting_id INTEGER NOT NULL REFERENCES meeting(id) ON DELETE CASCADE,
        |    ordinal INTEGER NOT NULL,
        |    label TEXT,
        |    color_index INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE INDEX speaker_meeting ON speaker(meeting_id, ordinal)
        """.trimMargin(), 0)
      }
      // Step 2 adds segment search: the FTS table, the three triggers that keep it current, and
      // then a backfill of the segments already stored.
      if (oldVersion <= 2L && newVersion > 2L) {
        driver.execute(null, """
        |CREATE VIRTUAL TABLE segment_fts USING fts5(text, tokenize = 'unicode61 remove_diacritics 2')
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER segment_fts_insert AFTER INSERT ON segment BEGIN
        |    INSERT INTO segment_fts(rowid, text) VALUES (new.id, new.text);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER segment_fts_update AFTER UPDATE OF text ON segment BEGIN
        |    DELETE FROM segment_fts WHERE rowid = old.id;
        |    INSERT INTO segment_fts(rowid, text) VALUES (new.id, new.text);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER segment_fts_delete AFTER DELETE ON segment BEGIN
        |    DELETE FROM segment_fts WHERE rowid = old.id;
        |END
        """.trimMargin(), 0)
        // The triggers only react to writes on segment, not to this statement, so the backfill is
        // the only thing that indexes old rows. It copies each segment's id as the FTS rowid.
        driver.execute(null, "INSERT INTO segment_fts(rowid, text) SELECT id, text FROM segment",
            0)
      }
      // Step 3 creates the assistant, connection, egress and setting tables. setting first exists
      // from this step on, and the sync triggers in step 18 depend on it.
      if (oldVersion <= 3L && newVersion > 3L) {
        driver.execute(null, """
        |CREATE TABLE assistant_message (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    meeting_id INTEGER NOT NULL REFERENCES meeting(id) ON DELETE CASCADE,
        |    anchor_ms INTEGER NOT NULL,
        |    skill_id TEXT NOT NULL,
        |    skill_version INTEGER NOT NULL,
        |    question TEXT,
        |    connection_id INTEGER,
        |    provider_label TEXT NOT NULL,
        |    model TEXT NOT NULL,
        |    content_text TEXT NOT NULL DEFAULT '',
        |    content_json TEXT,
        |    status TEXT NOT NULL,
        |    error TEXT,
        |    input_tokens INTEGER,
        |    output_tokens INTEGER,
        |    created_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE INDEX assistant_message_meeting ON assistant_message(meeting_id, anchor_ms)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE provider_connection (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    kind TEXT NOT NULL,
        |    display_name TEXT NOT NULL,
        |    base_url TEXT,
        |    secret_ref TEXT NOT NULL,
        |    enabled_models_json TEXT NOT NULL DEFAULT '[]',
        |    default_model TEXT,
        |    consent_at INTEGER,
        |    created_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE egress_log (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    connection_label TEXT NOT NULL,
        |    meeting_id INTEGER REFERENCES meeting(id) ON DELETE SET NULL,
        |    meeting_title TEXT NOT NULL,
        |    skill_id TEXT NOT NULL,
        |    model TEXT NOT NULL,
        |    chars_sent INTEGER NOT NULL,
        |    input_tokens INTEGER,
        |    output_tokens INTEGER,
        |    created_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE INDEX egress_log_created ON egress_log(created_at)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE setting (
        |    key TEXT NOT NULL PRIMARY KEY,
        |    value TEXT NOT NULL
        |)
        """.trimMargin(), 0)
      }
      // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given.
      // consent_manual therefore declares DEFAULT 0, and every existing meeting reads 0.
      if (oldVersion <= 4L && newVersion > 4L) {
        driver.execute(null, "ALTER TABLE meeting ADD COLUMN consent_status TEXT", 0)
        driver.execute(null, "ALTER TABLE meeting ADD COLUMN consent_request_seq INTEGER", 0)
        driver.execute(null, "ALTER TABLE meeting ADD COLUMN consent_response_seqs TEXT", 0)
        driver.execute(null, "ALTER TABLE meeting ADD COLUMN consent_reason TEXT", 0)
        driver.execute(null, "ALTER TABLE meeting ADD COLUMN consent_model TEXT", 0)
        driver.execute(null, """
        |ALTER TABLE meeting ADD COLUMN consent_manual INTEGER NOT NULL DEFAULT 0
        """.trimMargin(), 0)
        driver.execute(null, "ALTER TABLE meeting ADD COLUMN consent_checked_at INTEGER", 0)
      }
      // Step 5 creates voice_profile with a consent_at column and links speakers to it. Step 15
      // removes these again, and step 36 recreates them, with voice_profile this time lacking
      // consent_at.
      if (oldVersion <= 5L && newVersion > 5L) {
        driver.execute(null, """
        |CREATE TABLE voice_profile (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    name TEXT NOT NULL,
        |    vector BLOB NOT NULL,
        |    speech_ms INTEGER NOT NULL,
        |    meetings INTEGER NOT NULL DEFAULT 1,
        |    consent_at INTEGER NOT NULL,
        |    created_at INTEGER NOT NULL,
        |    updated_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |ALTER TABLE speaker ADD COLUMN profile_id INTEGER REFERENCES voice_profile(id) ON DELETE SET NULL
        """.trimMargin(), 0)
        driver.execute(null, "ALTER TABLE speaker ADD COLUMN name_source TEXT", 0)
      }
      // Both added columns are nullable, so existing meetings and log rows read NULL.
      if (oldVersion <= 6L && newVersion > 6L) {
        driver.execute(null, "ALTER TABLE meeting ADD COLUMN context TEXT", 0)
        driver.execute(null, "ALTER TABLE egress_log ADD COLUMN context_chars INTEGER", 0)
      }
      // Existing messages receive 0 through the default, which the NOT NULL constraint requires.
      if (oldVersion <= 7L && newVersion > 7L) {
        driver.execute(null, "ALTER TABLE assistant_message ADD COLUMN code INTEGER NOT NULL DEFAULT 0",
            0)
      }
      // Step 8 creates agent without uid, trigger_text or automatic. Steps 10 and 18 add those
      // later.
      if (oldVersion <= 8L && newVersion > 8L) {
        driver.execute(null, """
        |CREATE TABLE agent (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    name TEXT NOT NULL,
        |    description TEXT NOT NULL DEFAULT '',
        |    instructions TEXT NOT NULL,
        |    command TEXT,
        |    connection_id INTEGER REFERENCES provider_connection(id) ON DELETE SET NULL,
        |    model TEXT,
        |    scope TEXT NOT NULL,
        |    max_output_tokens INTEGER NOT NULL,
        |    enabled INTEGER NOT NULL DEFAULT 1,
        |    version INTEGER NOT NULL DEFAULT 1,
        |    created_at INTEGER NOT NULL,
        |    updated_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, "CREATE UNIQUE INDEX agent_command ON agent(command)", 0)
        driver.execute(null, "ALTER TABLE assistant_message ADD COLUMN title TEXT", 0)
      }
      // Step 9 creates notes without uid. Step 18 adds the uid and backfills it.
      if (oldVersion <= 9L && newVersion > 9L) {
        driver.execute(null, """
        |CREATE TABLE note (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    meeting_id INTEGER NOT NULL REFERENCES meeting(id) ON DELETE CASCADE,
        |    text TEXT NOT NULL,
        |    anchor_ms INTEGER,
        |    segment_id INTEGER REFERENCES segment(id) ON DELETE SET NULL,
        |    quote TEXT,
        |    created_at INTEGER NOT NULL,
        |    updated_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX note_meeting ON note(meeting_id, anchor_ms)", 0)
      }
      // The NOT NULL columns need defaults to be added, so existing agents get '' and 0.
      if (oldVersion <= 10L && newVersion > 10L) {
        driver.execute(null, """
        |ALTER TABLE agent ADD COLUMN trigger_text TEXT NOT NULL DEFAULT ''
        """.trimMargin(), 0)
        driver.execute(null, "ALTER TABLE agent ADD COLUMN automatic INTEGER NOT NULL DEFAULT 0", 0)
      }
      if (oldVersion <= 11L && newVersion > 11L) {
        driver.execute(null, "ALTER TABLE meeting ADD COLUMN end_reason TEXT", 0)
      }
      // Adds suggestion columns to speaker. The rebuild in step 15 discards them, and step 19 adds
      // them again along with label and suggested_memory.
      if (oldVersion <= 12L && newVersion > 12L) {
        driver.execute(null, """
        |ALTER TABLE speaker ADD COLUMN suggested_name TEXT
        """.trimMargin(), 0)
        driver.execute(null, """
        |ALTER TABLE speaker ADD COLUMN suggested_model TEXT
        """.trimMargin(), 0)
        driver.execute(null, """
        |ALTER TABLE speaker ADD COLUMN suggested_evidence TEXT
        """.trimMargin(), 0)
        driver.execute(null, """
        |ALTER TABLE speaker ADD COLUMN rejected_names TEXT
        """.trimMargin(), 0)
      }
      // Adds type_id to meeting and creates interview_plan, with one plan per meeting keyed by
      // meeting_id.
      if (oldVersion <= 13L && newVersion > 13L) {
        driver.execute(null, "ALTER TABLE meeting ADD COLUMN type_id TEXT", 0)
        driver.execute(null, """
        |CREATE TABLE interview_plan (
        |    meeting_id INTEGER PRIMARY KEY REFERENCES meeting(id) ON DELETE CASCADE,
        |    role TEXT NOT NULL DEFAULT '',
        |    competencies TEXT NOT NULL DEFAULT '',
        |    questions TEXT NOT NULL DEFAULT '',
        |    updated_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
      }
      // Step 14 creates groups without uid, parent_id or private_numbers. Steps 18, 23 and 38 add
      // those.
      if (oldVersion <= 14L && newVersion > 14L) {
        driver.execute(null, """
        |CREATE TABLE meeting_group (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    name TEXT NOT NULL,
        |    color_index INTEGER,
        |    sort_order INTEGER NOT NULL,
        |    collapsed INTEGER NOT NULL DEFAULT 0,
        |    created_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE meeting_group_member (
        |    meeting_id INTEGER PRIMARY KEY REFERENCES meeting(id) ON DELETE CASCADE,
        |    group_id INTEGER NOT NULL REFERENCES meeting_group(id) ON DELETE CASCADE
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE INDEX meeting_group_member_group ON meeting_group_member(group_id)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE meeting_type_group (
        |    type_id TEXT PRIMARY KEY,
        |    group_id INTEGER NOT NULL REFERENCES meeting_group(id) ON DELETE CASCADE
        |)
        """.trimMargin(), 0)
      }
      // Step 15 rebuilds speaker and keeps only id, meeting_id, ordinal and color_index. The old
      // table is renamed, a new one is created, rows are copied, and the old table is dropped, so
      // label, profile_id, name_source and the suggestion columns are discarded for every speaker.
      if (oldVersion <= 15L && newVersion > 15L) {
        driver.execute(null, "ALTER TABLE speaker RENAME TO speaker_named", 0)
        // The index follows the renamed table but keeps its name. It has to be dropped so that the
        // same name can be created again on the new table a few statements later.
        driver.execute(null, "DROP INDEX speaker_meeting", 0)
        driver.execute(null, """
        |CREATE TABLE speaker (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    meeting_id INTEGER NOT NULL REFERENCES meeting(id) ON DELETE CASCADE,
        |    ordinal INTEGER NOT NULL,
        |    color_index INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        // Copying id keeps every speaker's id, so integers stored elsewhere, such as
        // segment.speaker_id, still refer to the same speaker.
        driver.execute(null, """
        |INSERT INTO speaker(id, meeting_id, ordinal, color_index)
        |SELECT id, meeting_id, ordinal, color_index FROM speaker_named
        """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE speaker_named", 0)
        driver.execute(null, "CREATE INDEX speaker_meeting ON speaker(meeting_id, ordinal)", 0)
        // After the rebuild no column refers to voice_profile, so dropping it breaks no reference.
        // The table comes back in step 36.
        driver.execute(null, "DROP TABLE voice_profile", 0)
        // Removes the two named settings. Keys that are absent are simply not matched.
        driver.execute(null, """
        |DELETE FROM setting WHERE key IN ('names.ai', 'model.skill.speaker-names')
        """.trimMargin(), 0)
        // INSERT OR REPLACE writes 'true' whether or not the key already existed.
        driver.execute(null, """
        |INSERT OR REPLACE INTO setting(key, value) VALUES ('speakers.identity_purge', 'true')
        """.trimMargin(), 0)
      }
      if (oldVersion <= 16L && newVersion > 16L) {
        driver.execute(null, "ALTER TABLE meeting ADD COLUMN prep TEXT", 0)
      }
      if (oldVersion <= 17L && newVersion > 17L) {
        driver.execute(null, "ALTER TABLE egress_log ADD COLUMN memory_chars INTEGER", 0)
      }
      // Step 18 introduces uids and sync. It adds the uid columns, backfills them, adds unique
      // indexes, creates the queue tables, then the fill triggers and the sync triggers. Because
      // the triggers come last, the backfill queues nothing, and rows that exist before this step
      // get no sync_change entry.
      if (oldVersion <= 18L && newVersion > 18L) {
        driver.execute(null, "ALTER TABLE meeting ADD COLUMN uid TEXT", 0)
        driver.execute(null, "ALTER TABLE note ADD COLUMN uid TEXT", 0)
        driver.execute(null, "ALTER TABLE assistant_message ADD COLUMN uid TEXT", 0)
        driver.execute(null, "ALTER TABLE agent ADD COLUMN uid TEXT", 0)
        driver.execute(null, "ALTER TABLE meeting_group ADD COLUMN uid TEXT", 0)
        // randomblob is evaluated per row, so each meeting that lacks a uid gets its own
        // 32-character hex value.
        driver.execute(null, "UPDATE meeting SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL",
            0)
        driver.execute(null, "UPDATE note SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL", 0)
        driver.execute(null, """
        |UPDATE assistant_message SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL
        """.trimMargin(), 0)
        driver.execute(null, "UPDATE agent SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL", 0)
        driver.execute(null, """
        |UPDATE meeting_group SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL
        """.trimMargin(), 0)
        // The unique indexes are created after the backfill, when every existing row already holds
        // a uid.
        driver.execute(null, "CREATE UNIQUE INDEX meeting_uid ON meeting(uid)", 0)
        driver.execute(null, "CREATE UNIQUE INDEX note_uid ON note(uid)", 0)
        driver.execute(null, "CREATE UNIQUE INDEX assistant_message_uid ON assistant_message(uid)", 0)
        driver.execute(null, "CREATE UNIQUE INDEX agent_uid ON agent(uid)", 0)
        driver.execute(null, "CREATE UNIQUE INDEX meeting_group_uid ON meeting_group(uid)", 0)
        // These five tables match the definitions in create, so upgraded and new databases have
        // the same sync layout.
        driver.execute(null, """
        |CREATE TABLE sync_change (
        |    entity TEXT NOT NULL,
        |    uid TEXT NOT NULL,
        |    PRIMARY KEY (entity, uid)
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE sync_record (
        |    name TEXT NOT NULL PRIMARY KEY,
        |    type TEXT NOT NULL,
        |    local_key TEXT NOT NULL,
        |    parent TEXT,
        |    keys TEXT NOT NULL,
        |    system_fields BLOB,
        |    state INTEGER NOT NULL DEFAULT 0
        |)
        """.trimMargin(), 0)
        driver.execute(null, "CREATE UNIQUE INDEX sync_record_key ON sync_record(local_key)", 0)
        driver.execute(null, "CREATE INDEX sync_record_parent ON sync_record(parent)", 0)
        driver.execute(null, "CREATE INDEX sync_record_state ON sync_record(state)", 0)
        driver.execute(null, """
        |CREATE TABLE sync_ignore (
        |    uid TEXT NOT NULL PRIMARY KEY
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE sync_parked (
        |    name TEXT NOT NULL PRIMARY KEY,
        |    type TEXT NOT NULL,
        |    payload BLOB NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE sync_deleted (
        |    uid TEXT NOT NULL PRIMARY KEY
        |)
        """.trimMargin(), 0)
        // The fill triggers match those in create. From here on, every insert without a uid gets
        // one.
        driver.execute(null, """
        |CREATE TRIGGER meeting_uid_fill AFTER INSERT ON meeting WHEN new.uid IS NULL BEGIN
        |    UPDATE meeting SET uid = lower(hex(randomblob(16))) WHERE id = new.id;
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER note_uid_fill AFTER INSERT ON note WHEN new.uid IS NULL BEGIN
        |    UPDATE note SET uid = lower(hex(randomblob(16))) WHERE id = new.id;
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER assistant_message_uid_fill AFTER INSERT ON assistant_message WHEN new.uid IS NULL BEGIN
        |    UPDATE assistant_message SET uid = lower(hex(randomblob(16))) WHERE id = new.id;
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER agent_uid_fill AFTER INSERT ON agent WHEN new.uid IS NULL BEGIN
        |    UPDATE agent SET uid = lower(hex(randomblob(16))) WHERE id = new.id;
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER meeting_group_uid_fill AFTER INSERT ON meeting_group WHEN new.uid IS NULL BEGIN
        |    UPDATE meeting_group SET uid = lower(hex(randomblob(16))) WHERE id = new.id;
        |END
        """.trimMargin(), 0)
        // The sync triggers match create one for one, with the same 'sync.enabled' = 'on' gate and
        // the same status filter on segment and speaker.
        driver.execute(null, """
        |CREATE TRIGGER sync_meeting_insert AFTER INSERT ON meeting
        |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('meeting', new.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_meeting_update AFTER UPDATE ON meeting
        |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('meeting', new.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_meeting_delete AFTER DELETE ON meeting
        |WHEN old.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('meeting', old.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_segment_insert AFTER INSERT ON segment BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid)
        |    SELECT 'transcript', m.uid FROM meeting m
        |    WHERE m.id = new.meeting_id AND m.uid IS NOT NULL AND m.status IN ('DONE', 'INTERRUPTED')
        |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_segment_update AFTER UPDATE ON segment BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid)
        |    SELECT 'transcript', m.uid FROM meeting m
        |    WHERE m.id = new.meeting_id AND m.uid IS NOT NULL AND m.status IN ('DONE', 'INTERRUPTED')
        |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_segment_delete AFTER DELETE ON segment BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid)
        |    SELECT 'transcript', m.uid FROM meeting m
        |    WHERE m.id = old.meeting_id AND m.uid IS NOT NULL AND m.status IN ('DONE', 'INTERRUPTED')
        |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_speaker_insert AFTER INSERT ON speaker BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid)
        |    SELECT 'meeting', m.uid FROM meeting m
        |    WHERE m.id = new.meeting_id AND m.uid IS NOT NULL AND m.status IN ('DONE', 'INTERRUPTED')
        |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_speaker_update AFTER UPDATE ON speaker BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid)
        |    SELECT 'meeting', m.uid FROM meeting m
        |    WHERE m.id = new.meeting_id AND m.uid IS NOT NULL AND m.status IN ('DONE', 'INTERRUPTED')
        |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_speaker_delete AFTER DELETE ON speaker BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid)
        |    SELECT 'meeting', m.uid FROM meeting m
        |    WHERE m.id = old.meeting_id AND m.uid IS NOT NULL AND m.status IN ('DONE', 'INTERRUPTED')
        |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_member_insert AFTER INSERT ON meeting_group_member BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid)
        |    SELECT 'meeting', m.uid FROM meeting m
        |    WHERE m.id = new.meeting_id AND m.uid IS NOT NULL
        |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_member_delete AFTER DELETE ON meeting_group_member BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid)
        |    SELECT 'meeting', m.uid FROM meeting m
        |    WHERE m.id = old.meeting_id AND m.uid IS NOT NULL
        |      AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on');
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_note_insert AFTER INSERT ON note
        |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('note', new.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_note_update AFTER UPDATE ON note
        |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('note', new.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_note_delete AFTER DELETE ON note
        |WHEN old.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('note', old.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_message_insert AFTER INSERT ON assistant_message
        |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('message', new.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_message_update AFTER UPDATE ON assistant_message
        |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('message', new.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_message_delete AFTER DELETE ON assistant_message
        |WHEN old.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('message', old.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_agent_insert AFTER INSERT ON agent
        |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('agent', new.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_agent_update AFTER UPDATE ON agent
        |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('agent', new.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_agent_delete AFTER DELETE ON agent
        |WHEN old.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('agent', old.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_group_insert AFTER INSERT ON meeting_group
        |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('group', new.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_group_update AFTER UPDATE ON meeting_group
        |WHEN new.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('group', new.uid);
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_group_delete AFTER DELETE ON meeting_group
        |WHEN old.uid IS NOT NULL AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) VALUES ('group', old.uid);
        |END
        """.trimMargin(), 0)
      }
      // Step 19 restores the columns that the step 15 rebuild dropped and adds suggested_memory.
      // Existing speakers read NULL in all of them.
      if (oldVersion <= 19L && newVersion > 19L) {
        driver.execute(null, "ALTER TABLE speaker ADD COLUMN label TEXT", 0)
        driver.execute(null, "ALTER TABLE speaker ADD COLUMN suggested_name TEXT", 0)
        driver.execute(null, "ALTER TABLE speaker ADD COLUMN suggested_model TEXT", 0)
        driver.execute(null, "ALTER TABLE speaker ADD COLUMN suggested_evidence TEXT", 0)
        driver.execute(null, "ALTER TABLE speaker ADD COLUMN suggested_memory TEXT", 0)
        driver.execute(null, "ALTER TABLE speaker ADD COLUMN rejected_names TEXT", 0)
      }
      // Clears the consent fields on every meeting. There is no WHERE clause, so each row's
      // status, sequences, reason, model and check time become NULL and consent_manual becomes 0.
      if (oldVersion <= 20L && newVersion > 20L) {
        driver.execute(null, """
        |UPDATE meeting
        |SET consent_status = NULL, consent_request_seq = NULL, consent_response_seqs = NULL, consent_reason = NULL, consent_model = NULL,
        |    consent_manual = 0, consent_checked_at = NULL
        """.trimMargin(), 0)
        // Deletes the one consent setting key. If the key is absent, no row matches.
        driver.execute(null, """
        |DELETE FROM setting WHERE key = 'recording.consent.check'
        """.trimMargin(), 0)
      }
      // Both columns are nullable, so existing segments read NULL for original_text and
      // edited_model.
      if (oldVersion <= 21L && newVersion > 21L) {
        driver.execute(null, "ALTER TABLE segment ADD COLUMN original_text TEXT", 0)
        driver.execute(null, "ALTER TABLE segment ADD COLUMN edited_model TEXT", 0)
      }
      // Step 22 creates page without locked, which step 29 adds with default 0.
      if (oldVersion <= 22L && newVersion > 22L) {
        driver.execute(null, """
        |CREATE TABLE page (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    uid TEXT NOT NULL UNIQUE,
        |    title TEXT NOT NULL,
        |    kind TEXT NOT NULL,
        |    group_id INTEGER REFERENCES meeting_group(id) ON DELETE SET NULL,
        |    created_at INTEGER NOT NULL,
        |    updated_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX page_group ON page(group_id)", 0)
      }
      // SQLite adds a REFERENCES column only when its default is NULL. parent_id has no default,
      // so every existing group starts with a NULL parent.
      if (oldVersion <= 23L && newVersion > 23L) {
        driver.execute(null, """
        |ALTER TABLE meeting_group ADD COLUMN parent_id INTEGER REFERENCES meeting_group(id) ON DELETE SET NULL
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE INDEX meeting_group_parent ON meeting_group(parent_id, sort_order)
        """.trimMargin(), 0)
      }
      // note_chat is created together with its (page_id, id) index, matching create.
      if (oldVersion <= 24L && newVersion > 24L) {
        driver.execute(null, """
        |CREATE TABLE note_chat (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    page_id INTEGER REFERENCES page(id) ON DELETE CASCADE,
        |    entry_json TEXT NOT NULL,
        |    created_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX note_chat_page ON note_chat(page_id, id)", 0)
      }
      // files_sent is nullable, so older egress rows read NULL.
      if (oldVersion <= 25L && newVersion > 25L) {
        driver.execute(null, "ALTER TABLE egress_log ADD COLUMN files_sent INTEGER", 0)
      }
      // Step 26 creates the note index, the note_indexed table and the page delete trigger. It
      // indexes nothing itself, so every existing page starts with no note_indexed row.
      if (oldVersion <= 26L && newVersion > 26L) {
        driver.execute(null, """
        |CREATE VIRTUAL TABLE note_fts USING fts5(
        |    text,
        |    page_id UNINDEXED,
        |    line UNINDEXED,
        |    label UNINDEXED,
        |    source UNINDEXED,
        |    tokenize = 'unicode61 remove_diacritics 2'
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE note_indexed (
        |    page_id INTEGER PRIMARY KEY REFERENCES page(id) ON DELETE CASCADE,
        |    updated_at INTEGER NOT NULL,
        |    chunks INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER note_fts_page_delete AFTER DELETE ON page BEGIN
        |    DELETE FROM note_fts WHERE page_id = CAST(old.id AS TEXT);
        |END
        """.trimMargin(), 0)
      }
      // redactions is nullable text, so older rows read NULL.
      if (oldVersion <= 27L && newVersion > 27L) {
        driver.execute(null, "ALTER TABLE egress_log ADD COLUMN redactions TEXT", 0)
      }
      // injections is nullable text, likewise NULL for older rows.
      if (oldVersion <= 28L && newVersion > 28L) {
        driver.execute(null, "ALTER TABLE egress_log ADD COLUMN injections TEXT", 0)
      }
      // All existing pages read 0, so none is locked after this step.
      if (oldVersion <= 29L && newVersion > 29L) {
        driver.execute(null, """
        |ALTER TABLE page ADD COLUMN locked INTEGER NOT NULL DEFAULT 0
        """.trimMargin(), 0)
      }
      // Step 30 drops and recreates note_fts with the same definition and empties note_indexed, so
      // that no page is recorded as indexed while the index is empty. Dropping note_fts leaves
      // note_fts_page_delete in place, because that trigger belongs to page.
      if (oldVersion <= 30L && newVersion > 30L) {
        driver.execute(null, "DROP TABLE note_fts", 0)
        driver.execute(null, """
        |CREATE VIRTUAL TABLE note_fts USING fts5(
        |    text,
        |    page_id UNINDEXED,
        |    line UNINDEXED,
        |    label UNINDEXED,
        |    source UNINDEXED,
        |    tokenize = 'unicode61 remove_diacritics 2'
        |)
        """.trimMargin(), 0)
        driver.execute(null, "DELETE FROM note_indexed", 0)
        // Adds the lock trigger, which fires only on a change of locked from 0 to a nonzero value.
        driver.execute(null, """
        |CREATE TRIGGER note_fts_page_lock AFTER UPDATE OF locked ON page WHEN new.locked != 0 AND old.locked = 0 BEGIN
        |    DELETE FROM note_fts WHERE page_id = CAST(new.id AS TEXT);
        |    DELETE FROM note_indexed WHERE page_id = new.id;
        |END
        """.trimMargin(), 0)
      }
      // chat_file is created with both of its indexes, matching create.
      if (oldVersion <= 31L && newVersion > 31L) {
        driver.execute(null, """
        |CREATE TABLE chat_file (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    meeting_id INTEGER REFERENCES meeting(id) ON DELETE CASCADE,
        |    message_id INTEGER REFERENCES assistant_message(id) ON DELETE CASCADE,
        |    chat TEXT NOT NULL,
        |    entry_key TEXT,
        |    name TEXT NOT NULL,
        |    kind TEXT NOT NULL,
        |    size INTEGER NOT NULL,
        |    pages INTEGER,
        |    read_pages INTEGER,
        |    ocr_pages INTEGER NOT NULL DEFAULT 0,
        |    hidden INTEGER NOT NULL DEFAULT 0,
        |    cut INTEGER NOT NULL DEFAULT 0,
        |    send_image INTEGER NOT NULL DEFAULT 0,
        |    text TEXT NOT NULL,
        |    created_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE INDEX chat_file_meeting ON chat_file(meeting_id, message_id)
        """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX chat_file_chat ON chat_file(chat, entry_key)", 0)
      }
      // calendar_event is created without foreign keys, matching create.
      if (oldVersion <= 32L && newVersion > 32L) {
        driver.execute(null, """
        |CREATE TABLE calendar_event (
        |    account_uid TEXT NOT NULL,
        |    calendar_remote_id TEXT NOT NULL,
        |    remote_id TEXT NOT NULL,
        |    series_id TEXT,
        |    ical_uid TEXT,
        |    title TEXT NOT NULL,
        |    starts_at INTEGER NOT NULL,
        |    ends_at INTEGER NOT NULL,
        |    all_day INTEGER NOT NULL DEFAULT 0,
        |    time_zone TEXT,
        |    location TEXT,
        |    description TEXT,
        |    meeting_url TEXT,
        |    meeting_app TEXT,
        |    organizer TEXT,
        |    attendees TEXT NOT NULL DEFAULT '[]',
        |    my_response TEXT NOT NULL DEFAULT 'none',
        |    web_link TEXT,
        |    updated_at INTEGER,
        |    PRIMARY KEY (account_uid, calendar_remote_id, remote_id)
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE INDEX calendar_event_time ON calendar_event(starts_at, ends_at)
        """.trimMargin(), 0)
      }
      // kind is NOT NULL with default 'ai', so every log row written before this step reads 'ai'.
      // detail stays NULL for those rows.
      if (oldVersion <= 33L && newVersion > 33L) {
        driver.execute(null, """
        |ALTER TABLE egress_log ADD COLUMN kind TEXT NOT NULL DEFAULT 'ai'
        """.trimMargin(), 0)
        driver.execute(null, "ALTER TABLE egress_log ADD COLUMN detail TEXT", 0)
        driver.execute(null, "CREATE INDEX egress_log_kind ON egress_log(kind, created_at)", 0)
      }
      // Step 34 creates the account tables and the unique (provider, subject) index. nickname
      // follows in step 35.
      if (oldVersion <= 34L && newVersion > 34L) {
        driver.execute(null, """
        |CREATE TABLE account (
        |    uid TEXT NOT NULL PRIMARY KEY,
        |    provider TEXT NOT NULL,
        |    subject TEXT NOT NULL,
        |    tenant TEXT,
        |    account_type TEXT,
        |    email TEXT NOT NULL,
        |    display_name TEXT,
        |    scopes TEXT NOT NULL DEFAULT '',
        |    state TEXT NOT NULL,
        |    secret_ref TEXT NOT NULL,
        |    consent_at INTEGER NOT NULL,
        |    created_at INTEGER NOT NULL,
        |    synced_at INTEGER,
        |    error TEXT
        |)
        """.trimMargin(), 0)
        driver.execute(null, "CREATE UNIQUE INDEX account_identity ON account(provider, subject)",
            0)
        driver.execute(null, """
        |CREATE TABLE account_calendar (
        |    account_uid TEXT NOT NULL REFERENCES account(uid) ON DELETE CASCADE,
        |    remote_id TEXT NOT NULL,
        |    name TEXT NOT NULL,
        |    color TEXT,
        |    is_primary INTEGER NOT NULL DEFAULT 0,
        |    selected INTEGER NOT NULL DEFAULT 0,
        |    access_role TEXT,
        |    PRIMARY KEY (account_uid, remote_id)
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE account_revocation (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    provider TEXT NOT NULL,
        |    secret_ref TEXT NOT NULL,
        |    created_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
      }
      // nickname is nullable, so existing accounts read NULL.
      if (oldVersion <= 35L && newVersion > 35L) {
        driver.execute(null, "ALTER TABLE account ADD COLUMN nickname TEXT", 0)
      }
      // Step 36 recreates voice_profile, this time without consent_at, and links speakers to it
      // again.
      if (oldVersion <= 36L && newVersion > 36L) {
        driver.execute(null, """
        |CREATE TABLE voice_profile (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    name TEXT NOT NULL,
        |    vector BLOB NOT NULL,
        |    speech_ms INTEGER NOT NULL,
        |    meetings INTEGER NOT NULL DEFAULT 1,
        |    created_at INTEGER NOT NULL,
        |    updated_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |ALTER TABLE speaker ADD COLUMN profile_id INTEGER REFERENCES voice_profile(id) ON DELETE SET NULL
        """.trimMargin(), 0)
        driver.execute(null, "ALTER TABLE speaker ADD COLUMN name_source TEXT", 0)
        // Speakers whose label is non-null get name_source 'USER'. Unlabeled speakers keep NULL.
        driver.execute(null, "UPDATE speaker SET name_source = 'USER' WHERE label IS NOT NULL", 0)
      }
      // Step 37 creates folder memory, its version history, its index and the two sync triggers
      // that queue the owning group.
      if (oldVersion <= 37L && newVersion > 37L) {
        driver.execute(null, """
        |CREATE TABLE folder_memory (
        |    group_id INTEGER PRIMARY KEY REFERENCES meeting_group(id) ON DELETE CASCADE,
        |    text TEXT NOT NULL,
        |    summary TEXT NOT NULL,
        |    source_hash TEXT,
        |    updated_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE folder_memory_version (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    group_id INTEGER NOT NULL REFERENCES meeting_group(id) ON DELETE CASCADE,
        |    change_text TEXT NOT NULL,
        |    before_text TEXT NOT NULL,
        |    before_summary TEXT NOT NULL,
        |    created_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE INDEX folder_memory_version_group ON folder_memory_version(group_id, id)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_folder_memory_insert AFTER INSERT ON folder_memory
        |WHEN EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) SELECT 'group', uid FROM meeting_group WHERE id = new.group_id AND uid IS NOT NULL;
        |END
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TRIGGER sync_folder_memory_update AFTER UPDATE ON folder_memory
        |WHEN EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on') BEGIN
        |    INSERT OR IGNORE INTO sync_change(entity, uid) SELECT 'group', uid FROM meeting_group WHERE id = new.group_id AND uid IS NOT NULL;
        |END
        """.trimMargin(), 0)
      }
      // The NOT NULL column needs a default, so existing groups read 0.
      if (oldVersion <= 38L && newVersion > 38L) {
        driver.execute(null, """
        |ALTER TABLE meeting_group ADD COLUMN private_numbers INTEGER NOT NULL DEFAULT 0
        """.trimMargin(), 0)
      }
      // Step 39 creates one vector row per speaker, deleted with its speaker, and reaches version
      // 40.
      if (oldVersion <= 39L && newVersion > 39L) {
        driver.execute(null, """
        |CREATE TABLE speaker_voice (
        |    speaker_id INTEGER PRIMARY KEY REFERENCES speaker(id) ON DELETE CASCADE,
        |    vector BLOB NOT NULL,
        |    speech_ms INTEGER NOT NULL,
        |    created_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
      }
    }
  }
}
