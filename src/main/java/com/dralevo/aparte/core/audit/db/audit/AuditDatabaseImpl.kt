/*
 * Defines the audit database: a query object that runs on the given driver, and a version 1 schema
 * whose create step builds six tables and their indexes. The core table is audit_event. The
 * audit_http, audit_ai and audit_ai_part tables point at its id, and audit_blob and audit_setting
 * are keyed stores. Two extension members on KClass<AuditDatabase> hand out the schema and build
 * instances, so callers never name the internal class. Nothing here opens the driver or checks the
 * stored version; the caller passes a ready driver.
 */
package com.dralevo.aparte.core.audit.db.audit

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dralevo.aparte.core.audit.db.AuditDatabase
import com.dralevo.aparte.core.audit.db.AuditQueries
import kotlin.reflect.KClass

/**
 * Transactions come from TransacterImpl and queries come from auditQueries, and both use the same
 * driver, so queries run inside transact see that transaction.
 */
internal class AuditDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), AuditDatabase {
  /**
   * Built once per database instance and shared by every caller of this property.
   */
  public override val auditQueries: AuditQueries = AuditQueries(driver)

  /**
   * Version is fixed at 1. create writes that layout from empty, and migrate leaves an existing
   * file as it is.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 1

    // Runs the CREATE statements one after another with no IF NOT EXISTS, so a second call on the
    // same database fails at the first table.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE audit_event (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    at INTEGER NOT NULL,
          |    category TEXT NOT NULL,
          |    action TEXT NOT NULL,
          |    summary TEXT NOT NULL,
          |    detail TEXT NOT NULL,
          |    trace TEXT,
          |    source TEXT,
          |    content_hash TEXT NOT NULL,
          |    prev_hash TEXT NOT NULL,
          |    hash TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // event_id is both the primary key and the link to audit_event, so each event has at most
      // one HTTP row. The link declares ON DELETE CASCADE.
      driver.execute(null, """
          |CREATE TABLE audit_http (
          |    event_id INTEGER PRIMARY KEY REFERENCES audit_event(id) ON DELETE CASCADE,
          |    method TEXT NOT NULL,
          |    scheme TEXT NOT NULL,
          |    host TEXT NOT NULL,
          |    path TEXT NOT NULL,
          |    query TEXT NOT NULL,
          |    purpose TEXT NOT NULL,
          |    request_headers TEXT NOT NULL,
          |    response_headers TEXT NOT NULL,
          |    status INTEGER,
          |    request_blob TEXT,
          |    response_blob TEXT,
          |    request_bytes INTEGER NOT NULL,
          |    response_bytes INTEGER NOT NULL,
          |    duration_ms INTEGER NOT NULL,
          |    error TEXT,
          |    attempt INTEGER NOT NULL,
          |    direction TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Same one-row-per-event key as audit_http. The nullable token, cost and setting columns may
      // be left empty while status and format are required.
      driver.execute(null, """
          |CREATE TABLE audit_ai (
          |    event_id INTEGER PRIMARY KEY REFERENCES audit_event(id) ON DELETE CASCADE,
          |    function TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    trigger TEXT NOT NULL,
          |    setting TEXT,
          |    provider TEXT NOT NULL,
          |    connection TEXT NOT NULL,
          |    model TEXT NOT NULL,
          |    effort TEXT,
          |    format TEXT NOT NULL,
          |    status TEXT NOT NULL,
          |    error TEXT,
          |    duration_ms INTEGER NOT NULL,
          |    input_tokens INTEGER,
          |    output_tokens INTEGER,
          |    cache_read_tokens INTEGER,
          |    cache_write_tokens INTEGER,
          |    cost_micros INTEGER,
          |    prompt_id TEXT,
          |    prompt_version TEXT,
          |    meeting_id INTEGER,
          |    redactions TEXT NOT NULL,
          |    injections TEXT NOT NULL,
          |    chars_sent INTEGER NOT NULL,
          |    response_blob TEXT
          |)
          """.trimMargin(), 0)
      // Has its own id, so one event can own many parts. position orders them, and the (event_id,
      // position) index serves reading an event's parts in order.
      driver.execute(null, """
          |CREATE TABLE audit_ai_part (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    event_id INTEGER NOT NULL REFERENCES audit_event(id) ON DELETE CASCADE,
          |    position INTEGER NOT NULL,
          |    role TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    label TEXT NOT NULL,
          |    origin TEXT,
          |    chars INTEGER NOT NULL,
          |    blob TEXT
          |)
          """.trimMargin(), 0)
      // hash is the primary key, so each hash is stored once. first_at and last_at bound when it
      // was seen, and the last_at index serves range scans on that time.
      driver.execute(null, """
          |CREATE TABLE audit_blob (
          |    hash TEXT PRIMARY KEY,
          |    size INTEGER NOT NULL,
          |    stored INTEGER NOT NULL,
          |    codec TEXT NOT NULL,
          |    data BLOB,
          |    first_at INTEGER NOT NULL,
          |    last_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Holds one text value per key, and a second insert with the same key violates the primary
      // key.
      driver.execute(null, """
          |CREATE TABLE audit_setting (
          |    key TEXT PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX audit_event_at ON audit_event(at)", 0)
      // The index leads with category and then at, so a lookup for one category can read its rows
      // already in time order.
      driver.execute(null, "CREATE INDEX audit_event_category ON audit_event(category, at)", 0)
      driver.execute(null, "CREATE INDEX audit_event_trace ON audit_event(trace)", 0)
      driver.execute(null, "CREATE INDEX audit_event_source ON audit_event(source)", 0)
      driver.execute(null, "CREATE INDEX audit_http_host ON audit_http(host)", 0)
      driver.execute(null, "CREATE INDEX audit_ai_function ON audit_ai(function)", 0)
      driver.execute(null, "CREATE INDEX audit_ai_part_event ON audit_ai_part(event_id, position)",
          0)
      driver.execute(null, "CREATE INDEX audit_ai_part_origin ON audit_ai_part(origin)", 0)
      driver.execute(null, "CREATE INDEX audit_blob_last ON audit_blob(last_at)", 0)
      return QueryResult.Unit
    }

    // Runs no statements and ignores the callbacks, so any oldVersion to newVersion request leaves
    // the tables unchanged.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

/**
 * Exposes the same Schema object on every call, so callers can create the tables without seeing
 * the internal class.
 */
public val KClass<AuditDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = AuditDatabaseImpl.Schema

/**
 * Each call wraps the driver in a new AuditDatabaseImpl with its own AuditQueries.
 */
public fun KClass<AuditDatabase>.newInstance(driver: SqlDriver): AuditDatabase =
    AuditDatabaseImpl(driver)
