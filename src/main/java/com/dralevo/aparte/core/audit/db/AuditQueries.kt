/*
 * Reads and writes an SQLite audit log through a SqlDriver. Each recorded event is one audit_event
 * row. Optional audit_http, audit_ai and audit_ai_part rows tie to it by event_id, audit_blob rows
 * are addressed by hash, and audit_setting holds key/value rows. Every read except lastId returns
 * a Query whose listeners sit on the tables its SQL reads. Every write runs driver.execute and
 * then notifyQueries for the tables it changes, so observed queries re-run after each write. Most
 * reads come in pairs: a generic form that passes each row's columns to a caller's mapper, and a
 * form that builds the row class from them. In this class, blob content moves through insertBlob,
 * touchBlob, clearing of data and deleteOrphanBlobs, while event rows are removed only by age or
 * all at once.
 */
package com.dralevo.aparte.core.audit.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extending TransacterImpl lets callers wrap several of these calls in one transaction so they
 * commit together. Inside a transaction, notifyQueries queues its table notifications, and
 * listeners hear about them only after the transaction ends.
 */
public class AuditQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * SQLite's last_insert_rowid() reports the rowid of the latest successful INSERT on the current
   * connection, or 0 if there was none. Call it straight after insertEvent or another insert on
   * the same connection, for example inside one transaction, because the insert methods return the
   * driver's statement result rather than the new id. As an ExecutableQuery built with no table
   * list, it registers no listeners and never re-runs by itself.
   */
  public fun lastId(): ExecutableQuery<Long> = Query(-1639579662, driver, "Audit.sq", "lastId",
      "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Takes the hash of the row with the largest id, not the latest at, so rows with tied or
   * out-of-order timestamps do not change which one is picked. An empty audit_event yields no row:
   * executeAsOne throws there, while executeAsOneOrNull returns null.
   */
  public fun lastHash(): Query<String> = Query(616913445, arrayOf("audit_event"), driver, "Audit.sq",
      "lastHash", "SELECT hash FROM audit_event ORDER BY id DESC LIMIT 1") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Yields one row holding the number of audit_blob rows with this hash, 0 when there are none. A
   * blob emptied by clearBlob or clearBlobsUsedBefore keeps its row, so it still counts here even
   * though its data is gone.
   */
  public fun blobExists(hash: String): Query<Long> = BlobExistsQuery(hash) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Column 4, data, is the only column read without !!, because clearing a blob sets it to NULL
   * while size, codec and both timestamps stay. Every other column goes through !!, which throws
   * if the table ever holds NULL there.
   */
  public fun <T : Any> blob(hash: String, mapper: (
    hash: String,
    size: Long,
    stored: Long,
    codec: String,
    `data`: ByteArray?,
    first_at: Long,
    last_at: Long,
  ) -> T): Query<T> = BlobQuery(hash) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getBytes(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * An unknown hash returns no row. For a cleared blob, Audit_blob.data is null and stored is 0,
   * the values that clearBlob and clearBlobsUsedBefore write.
   */
  public fun blob(hash: String): Query<Audit_blob> = blob(hash) { hash_, size, stored, codec, data_,
      first_at, last_at ->
    Audit_blob(
      hash_,
      size,
      stored,
      codec,
      data_,
      first_at,
      last_at
    )
  }

  /**
   * Columns 6 and 7, trace and source, are the nullable ones; every other event column is read
   * with !!. Every query here that returns full event rows uses this same eleven-column order,
   * EventPageQuery included, so a mapper written for one fits all of them.
   */
  public fun <T : Any> events(
    since: Long,
    category: String?,
    limit: Long,
    mapper: (
      id: Long,
      at: Long,
      category: String,
      action: String,
      summary: String,
      detail: String,
      trace: String?,
      source: String?,
      content_hash: String,
      prev_hash: String,
      hash: String,
    ) -> T,
  ): Query<T> = EventsQuery(since, category, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }

  /**
   * With category null every category is returned; with a category, only exact matches. Rows run
   * newest at first, with id breaking ties, and at most limit rows come back; in SQLite a negative
   * LIMIT means no cap. Example: since = 1000, category = "ai", limit = 20 gives the 20 newest
   * "ai" events whose at is 1000 or more.
   */
  public fun events(
    since: Long,
    category: String?,
    limit: Long,
  ): Query<Audit_event> = events(since, category, limit) { id, at, category_, action, summary,
      detail, trace, source, content_hash, prev_hash, hash ->
    Audit_event(
      id,
      at,
      category_,
      action,
      summary,
      detail,
      trace,
      source,
      content_hash,
      prev_hash,
      hash
    )
  }

  /**
   * Adds id < before to the events filter for paging. After a page whose last row has id 120,
   * passing before = 120 asks for rows with smaller ids under the same since, category and limit.
   */
  public fun <T : Any> eventsBefore(
    before: Long,
    since: Long,
    category: String?,
    limit: Long,
    mapper: (
      id: Long,
      at: Long,
      category: String,
      action: String,
      summary: String,
      detail: String,
      trace: String?,
      source: String?,
      content_hash: String,
      prev_hash: String,
      hash: String,
    ) -> T,
  ): Query<T> = EventsBeforeQuery(before, since, category, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }

  /**
   * Returns Audit_event rows in the same order as events. An empty list comes back once no row
   * below before is left within since and the category.
   */
  public fun eventsBefore(
    before: Long,
    since: Long,
    category: String?,
    limit: Long,
  ): Query<Audit_event> = eventsBefore(before, since, category, limit) { id, at, category_, action,
      summary, detail, trace, source, content_hash, prev_hash, hash ->
    Audit_event(
      id,
      at,
      category_,
      action,
      summary,
      detail,
      trace,
      source,
      content_hash,
      prev_hash,
      hash
    )
  }

  /**
   * Newest first, as events, from since on, every category.
   */
  public fun eventsCurrent(since: Long, limit: Long): Query<Audit_event> =
      EventPageQuery(1445051351, "eventsCurrent", "at >= ?", null, since, limit)

  /**
   * Newest first, as events, below the id before, every category; since plays no part.
   */
  public fun eventsPage(before: Long, limit: Long): Query<Audit_event> =
      EventPageQuery(-449826575, "eventsPage", "id < ?", null, before, limit)

  /**
   * Same as eventsCurrent, in one category.
   */
  public fun eventsCategoryCurrent(
    category: String,
    since: Long,
    limit: Long,
  ): Query<Audit_event> = EventPageQuery(-1330028807, "eventsCategoryCurrent",
      "category = ? AND at >= ?", category, since, limit)

  /**
   * Same as eventsPage, in one category.
   */
  public fun eventsCategoryPage(
    category: String,
    before: Long,
    limit: Long,
  ): Query<Audit_event> = EventPageQuery(-1494863601, "eventsCategoryPage",
      "category = ? AND id < ?", category, before, limit)

  /**
   * Looks up a single event by exact id. An unknown id gives an empty result, so
   * executeAsOneOrNull returns null while executeAsOne throws.
   */
  public fun <T : Any> event(id: Long, mapper: (
    id: Long,
    at: Long,
    category: String,
    action: String,
    summary: String,
    detail: String,
    trace: String?,
    source: String?,
    content_hash: String,
    prev_hash: String,
    hash: String,
  ) -> T): Query<T> = EventQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }

  public fun event(id: Long): Query<Audit_event> = event(id) { id_, at, category, action, summary,
      detail, trace, source, content_hash, prev_hash, hash ->
    Audit_event(
      id_,
      at,
      category,
      action,
      summary,
      detail,
      trace,
      source,
      content_hash,
      prev_hash,
      hash
    )
  }

  /**
   * Passing null selects events whose trace is NULL, through the IS form chosen in
   * EventsOfTraceQuery. Matches come oldest id first, with no limit, so a long trace is returned
   * whole.
   */
  public fun <T : Any> eventsOfTrace(trace: String?, mapper: (
    id: Long,
    at: Long,
    category: String,
    action: String,
    summary: String,
    detail: String,
    trace: String?,
    source: String?,
    content_hash: String,
    prev_hash: String,
    hash: String,
  ) -> T): Query<T> = EventsOfTraceQuery(trace) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }

  public fun eventsOfTrace(trace: String?): Query<Audit_event> = eventsOfTrace(trace) { id, at,
      category, action, summary, detail, trace_, source, content_hash, prev_hash, hash ->
    Audit_event(
      id,
      at,
      category,
      action,
      summary,
      detail,
      trace_,
      source,
      content_hash,
      prev_hash,
      hash
    )
  }

  /**
   * Walks the whole table in ascending id order with no time or category filter, limit rows at a
   * time. Ids assigned by SQLite on insertEvent start at 1, so begin with after = 0 and pass the
   * last id seen as the next after. Example: with ids 1 to 1200 and limit 500, the calls use after
   * = 0, 500 and 1000, and the third returns 200 rows.
   */
  public fun <T : Any> allEvents(
    after: Long,
    limit: Long,
    mapper: (
      id: Long,
      at: Long,
      category: String,
      action: String,
      summary: String,
      detail: String,
      trace: String?,
      source: String?,
      content_hash: String,
      prev_hash: String,
      hash: String,
    ) -> T,
  ): Query<T> = AllEventsQuery(after, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }

  public fun allEvents(after: Long, limit: Long): Query<Audit_event> = allEvents(after, limit) { id,
      at, category, action, summary, detail, trace, source, content_hash, prev_hash, hash ->
    Audit_event(
      id,
      at,
      category,
      action,
      summary,
      detail,
      trace,
      source,
      content_hash,
      prev_hash,
      hash
    )
  }

  /**
   * Reads audit_http rows for one event. Status (column 9), request_blob, response_blob and error
   * are nullable; the rest go through !!. The two blob columns hold audit_blob hashes, the same
   * values deleteOrphanBlobs compares against, and blob() resolves them.
   */
  public fun <T : Any> http(event_id: Long, mapper: (
    event_id: Long,
    method: String,
    scheme: String,
    host: String,
    path: String,
    query: String,
    purpose: String,
    request_headers: String,
    response_headers: String,
    status: Long?,
    request_blob: String?,
    response_blob: String?,
    request_bytes: Long,
    response_bytes: Long,
    duration_ms: Long,
    error: String?,
    attempt: Long,
    direction: String,
  ) -> T): Query<T> = HttpQuery(event_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getString(17)!!
    )
  }

  /**
   * The SQL has no LIMIT, so if an event has more than one audit_http row, every one is returned
   * and executeAsOne would throw.
   */
  public fun http(event_id: Long): Query<Audit_http> = http(event_id) { event_id_, method, scheme,
      host, path, query, purpose, request_headers, response_headers, status, request_blob,
      response_blob, request_bytes, response_bytes, duration_ms, error, attempt, direction ->
    Audit_http(
      event_id_,
      method,
      scheme,
      host,
      path,
      query,
      purpose,
      request_headers,
      response_headers,
      status,
      request_blob,
      response_blob,
      request_bytes,
      response_bytes,
      duration_ms,
      error,
      attempt,
      direction
    )
  }

  /**
   * Nullable columns are setting, effort, error, the four token counts, cost_micros, prompt_id,
   * prompt_version, meeting_id and response_blob. response_blob is an audit_blob hash, and while
   * this row names it deleteOrphanBlobs keeps that blob.
   */
  public fun <T : Any> ai(event_id: Long, mapper: (
    event_id: Long,
    function: String,
    title: String,
    trigger: String,
    setting: String?,
    provider: String,
    connection: String,
    model: String,
    effort: String?,
    format: String,
    status: String,
    error: String?,
    duration_ms: Long,
    input_tokens: Long?,
    output_tokens: Long?,
    cache_read_tokens: Long?,
    cache_write_tokens: Long?,
    cost_micros: Long?,
    prompt_id: String?,
    prompt_version: String?,
    meeting_id: Long?,
    redactions: String,
    injections: String,
    chars_sent: Long,
    response_blob: String?,
  ) -> T): Query<T> = AiQuery(event_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20),
      cursor.getString(21)!!,
      cursor.getString(22)!!,
      cursor.getLong(23)!!,
      cursor.getString(24)
    )
  }

  /**
   * Builds Audit_ai from the 25 columns in the order the mapper receives them, which is also the
   * INSERT column order of insertAi.
   */
  public fun ai(event_id: Long): Query<Audit_ai> = ai(event_id) { event_id_, function, title,
      trigger, setting, provider, connection, model, effort, format, status, error, duration_ms,
      input_tokens, output_tokens, cache_read_tokens, cache_write_tokens, cost_micros, prompt_id,
      prompt_version, meeting_id, redactions, injections, chars_sent, response_blob ->
    Audit_ai(
      event_id_,
      function,
      title,
      trigger,
      setting,
      provider,
      connection,
      model,
      effort,
      format,
      status,
      error,
      duration_ms,
      input_tokens,
      output_tokens,
      cache_read_tokens,
      cache_write_tokens,
      cost_micros,
      prompt_id,
      prompt_version,
      meeting_id,
      redactions,
      injections,
      chars_sent,
      response_blob
    )
  }

  /**
   * Returns the parts of one AI event sorted by position. origin and blob may be NULL. blob is an
   * audit_blob hash, and origin is the text that partBlobsOfSource and eventsOfSource match with a
   * comma-wrapped LIKE pattern.
   */
  public fun <T : Any> parts(event_id: Long, mapper: (
    id: Long,
    event_id: Long,
    position: Long,
    role: String,
    kind: String,
    label: String,
    origin: String?,
    chars: Long,
    blob: String?,
  ) -> T): Query<T> = PartsQuery(event_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)
    )
  }

  public fun parts(event_id: Long): Query<Audit_ai_part> = parts(event_id) { id, event_id_,
      position, role, kind, label, origin, chars, blob ->
    Audit_ai_part(
      id,
      event_id_,
      position,
      role,
      kind,
      label,
      origin,
      chars,
      blob
    )
  }

  /**
   * Puts audit_event.at in front of the audit_ai columns, so every index here is one higher than
   * in ai(): event_id is read from 1 and response_blob from 25.
   */
  public fun <T : Any> aiSince(at: Long, mapper: (
    at: Long,
    event_id: Long,
    function: String,
    title: String,
    trigger: String,
    setting: String?,
    provider: String,
    connection: String,
    model: String,
    effort: String?,
    format: String,
    status: String,
    error: String?,
    duration_ms: Long,
    input_tokens: Long?,
    output_tokens: Long?,
    cache_read_tokens: Long?,
    cache_write_tokens: Long?,
    cost_micros: Long?,
    prompt_id: String?,
    prompt_version: String?,
    meeting_id: Long?,
    redactions: String,
    injections: String,
    chars_sent: Long,
    response_blob: String?,
  ) -> T): Query<T> = AiSinceQuery(at) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getLong(21),
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getLong(24)!!,
      cursor.getString(25)
    )
  }

  /**
   * The inner join leaves out any audit_ai row whose event_id is NULL (insertAi accepts null) or
   * names no audit_event row. Matched rows come newest event first, with no limit.
   */
  public fun aiSince(at: Long): Query<AiSince> = aiSince(at) { at_, event_id, function, title,
      trigger, setting, provider, connection, model, effort, format, status, error, duration_ms,
      input_tokens, output_tokens, cache_read_tokens, cache_write_tokens, cost_micros, prompt_id,
      prompt_version, meeting_id, redactions, injections, chars_sent, response_blob ->
    AiSince(
      at_,
      event_id,
      function,
      title,
      trigger,
      setting,
      provider,
      connection,
      model,
      effort,
      format,
      status,
      error,
      duration_ms,
      input_tokens,
      output_tokens,
      cache_read_tokens,
      cache_write_tokens,
      cost_micros,
      prompt_id,
      prompt_version,
      meeting_id,
      redactions,
      injections,
      chars_sent,
      response_blob
    )
  }

  /**
   * Returns the same columns as parts, limited through the join to events at or after at. The SQL
   * has no ORDER BY, so row order is whatever SQLite yields, and a caller that needs position
   * order must sort.
   */
  public fun <T : Any> partsSince(at: Long, mapper: (
    id: Long,
    event_id: Long,
    position: Long,
    role: String,
    kind: String,
    label: String,
    origin: String?,
    chars: Long,
    blob: String?,
  ) -> T): Query<T> = PartsSinceQuery(at) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)
    )
  }

  public fun partsSince(at: Long): Query<Audit_ai_part> = partsSince(at) { id, event_id, position,
      role, kind, label, origin, chars, blob ->
    Audit_ai_part(
      id,
      event_id,
      position,
      role,
      kind,
      label,
      origin,
      chars,
      blob
    )
  }

  /**
   * Like aiSince, puts audit_event.at at index 0, so status is read from 10, the blob hashes from
   * 11 and 12, and direction from 18.
   */
  public fun <T : Any> httpSince(at: Long, mapper: (
    at: Long,
    event_id: Long,
    method: String,
    scheme: String,
    host: String,
    path: String,
    query: String,
    purpose: String,
    request_headers: String,
    response_headers: String,
    status: Long?,
    request_blob: String?,
    response_blob: String?,
    request_bytes: Long,
    response_bytes: Long,
    duration_ms: Long,
    error: String?,
    attempt: Long,
    direction: String,
  ) -> T): Query<T> = HttpSinceQuery(at) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getString(18)!!
    )
  }

  /**
   * Rows come newest event first. audit_http rows without a matching event, including those
   * inserted with a null event_id, are dropped by the inner join.
   */
  public fun httpSince(at: Long): Query<HttpSince> = httpSince(at) { at_, event_id, method, scheme,
      host, path, query, purpose, request_headers, response_headers, status, request_blob,
      response_blob, request_bytes, response_bytes, duration_ms, error, attempt, direction ->
    HttpSince(
      at_,
      event_id,
      method,
      scheme,
      host,
      path,
      query,
      purpose,
      request_headers,
      response_headers,
      status,
      request_blob,
      response_blob,
      request_bytes,
      response_bytes,
      duration_ms,
      error,
      attempt,
      direction
    )
  }

  /**
   * Returns one row per category that has at least one event at or after at; a category with no
   * such events is absent rather than reported as 0. Example: "ai" events at 5, 7 and 9 plus an
   * "http" event at 8, with at = 7, give ("ai", 2) and ("http", 1).
   */
  public fun <T : Any> categoryCounts(at: Long, mapper: (category: String, total: Long) -> T):
      Query<T> = CategoryCountsQuery(at) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun categoryCounts(at: Long): Query<CategoryCounts> = categoryCounts(at) { category,
      total ->
    CategoryCounts(
      category,
      total
    )
  }

  /**
   * count(*) always yields exactly one row, 0 on an empty table, so executeAsOne never throws here
   * for lack of rows.
   */
  public fun eventCount(): Query<Long> = Query(-500598858, arrayOf("audit_event"), driver, "Audit.sq",
      "eventCount", "SELECT count(*) FROM audit_event") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * sum() over no matching rows is NULL, and coalesce turns that into 0, which the !! read needs.
   * Cleared blobs have data NULL and stored 0, so they add nothing either way.
   */
  public fun storedBytes(): Query<Long> = Query(629122439, arrayOf("audit_blob"), driver, "Audit.sq",
      "storedBytes",
      "SELECT coalesce(sum(stored), 0) FROM audit_blob WHERE data IS NOT NULL") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * null selects events that have no source, through the IS form built in EventIdsWithSourceQuery.
   */
  public fun eventIdsWithSource(source: String?): Query<Long> = EventIdsWithSourceQuery(source) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the blob hashes of parts whose origin contains value between commas, skipping parts
   * without a blob; the match rule is set out at PartBlobsOfSourceQuery.
   */
  public fun partBlobsOfSource(value: String): Query<String> = PartBlobsOfSourceQuery(value) {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * Each distinct non-NULL source appears once; the IS NOT NULL filter is what lets the !! read
   * hold.
   */
  public fun sources(): Query<String> = Query(-1262150089, arrayOf("audit_event"), driver,
      "Audit.sq", "sources",
      "SELECT DISTINCT source FROM audit_event WHERE source IS NOT NULL") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns each distinct origin string whole, so an origin holding several comma-separated
   * entries comes back as one value, not split into its entries.
   */
  public fun partOrigins(): Query<String> = Query(1613090201, arrayOf("audit_ai_part"), driver,
      "Audit.sq", "partOrigins",
      "SELECT DISTINCT origin FROM audit_ai_part WHERE origin IS NOT NULL") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Unlike eventIdsWithSource, this also matches events through the origin of their parts, and it
   * listens on audit_ai_part as well as audit_event.
   */
  public fun eventsOfSource(source: String?): Query<Long> = EventsOfSourceQuery(source) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the id and hash of each event older than at, ascending by id, with no limit.
   * deleteEventsBefore(at) removes exactly this set of events, since both use at < ?.
   */
  public fun <T : Any> oldestEvents(at: Long, mapper: (id: Long, hash: String) -> T): Query<T> =
      OldestEventsQuery(at) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun oldestEvents(at: Long): Query<OldestEvents> = oldestEvents(at) { id, hash ->
    OldestEvents(
      id,
      hash
    )
  }

  /**
   * Picks up to value blobs that still hold data, least recently touched first, with their stored
   * sizes. clearBlob sets stored to 0, so clearing these rows lowers storedBytes by the sum of
   * their stored values. Example: rows (h1, 400) and (h2, 250) free 650.
   */
  public fun <T : Any> oldestStoredBlobs(value: Long, mapper: (hash: String, stored: Long) -> T):
      Query<T> = OldestStoredBlobsQuery(value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun oldestStoredBlobs(value_: Long): Query<OldestStoredBlobs> =
      oldestStoredBlobs(value_) { hash, stored ->
    OldestStoredBlobs(
      hash,
      stored
    )
  }

  /**
   * A missing key returns no row. The !! read holds for rows written by putSetting, whose value
   * parameter is non-null.
   */
  public fun setting(key: String): Query<String> = SettingQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  public fun <T : Any> settings(mapper: (key: String, value_: String) -> T): Query<T> =
      Query(-783644284, arrayOf("audit_setting"), driver, "Audit.sq", "settings",
      "SELECT audit_setting.key, audit_setting.value FROM audit_setting") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun settings(): Query<Audit_setting> = settings { key, value_ ->
    Audit_setting(
      key,
      value_
    )
  }

  /**
   * Uses the same predicate as clearBlobsUsedBefore. Called first with the same last_at, and with
   * no blob writes in between, it gives the number of blobs that clear will empty.
   */
  public fun countStoredBefore(last_at: Long): Query<Long> = CountStoredBeforeQuery(last_at) { cursor
      ->
    cursor.getLong(0)!!
  }

  /**
   * The INSERT leaves id out, so SQLite assigns it; read it back with lastId. content_hash,
   * prev_hash and hash are stored exactly as given, and nothing in this class computes or checks
   * them.
   */
  public fun insertEvent(
    at: Long,
    category: String,
    action: String,
    summary: String,
    detail: String,
    trace: String?,
    source: String?,
    content_hash: String,
    prev_hash: String,
    hash: String,
  ): QueryResult<Long> {
    // The 10 after the SQL is the parameter count. It must equal both the number of ? and the
    // number of bind calls below, so adding a column means changing all three.
    val result = driver.execute(1889646176, """
        |INSERT INTO audit_event(at, category, action, summary, detail, trace, source, content_hash, prev_hash, hash)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // parameterIndex starts at 0 and is bumped after each bind, so the order of the bind
          // calls, not the names, decides which ? a value fills. That order must follow the column
          // list in the INSERT.
          var parameterIndex = 0
          bindLong(parameterIndex++, at)
          bindString(parameterIndex++, category)
          bindString(parameterIndex++, action)
          bindString(parameterIndex++, summary)
          bindString(parameterIndex++, detail)
          // bindString with a null value writes SQL NULL, which is how an absent trace or source
          // is stored.
          bindString(parameterIndex++, trace)
          bindString(parameterIndex++, source)
          bindString(parameterIndex++, content_hash)
          bindString(parameterIndex++, prev_hash)
          bindString(parameterIndex++, hash)
        }
    // Only listeners on audit_event are told, since only that table changed.
    notifyQueries(1889646176) { emit ->
      emit("audit_event")
    }
    // result is the driver's outcome for the statement, not the new row's id.
    return result
  }

  /**
   * event_id is nullable here, but http() and httpSince() find rows only by a matching event id,
   * so a row inserted with NULL is reached by neither. Its blob hashes still count as references
   * in deleteOrphanBlobs.
   */
  public fun insertHttp(
    event_id: Long?,
    method: String,
    scheme: String,
    host: String,
    path: String,
    query: String,
    purpose: String,
    request_headers: String,
    response_headers: String,
    status: Long?,
    request_blob: String?,
    response_blob: String?,
    request_bytes: Long,
    response_bytes: Long,
    duration_ms: Long,
    error: String?,
    attempt: Long,
    direction: String,
  ): QueryResult<Long> {
    val result = driver.execute(-493145086, """
        |INSERT INTO audit_http(event_id, method, scheme, host, path, query, purpose, request_headers, response_headers, status, request_blob, response_blob, request_bytes, response_bytes, duration_ms, error, attempt, direction)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 18) {
          var parameterIndex = 0
          bindLong(parameterIndex++, event_id)
          bindString(parameterIndex++, method)
          bindString(parameterIndex++, scheme)
          bindString(parameterIndex++, host)
          bindString(parameterIndex++, path)
          bindString(parameterIndex++, query)
          bindString(parameterIndex++, purpose)
          bindString(parameterIndex++, request_headers)
          bindString(parameterIndex++, response_headers)
          // A null status is bound as SQL NULL, and http() reads it back as null because column 9
          // is read without !!.
          bindLong(parameterIndex++, status)
          bindString(parameterIndex++, request_blob)
          bindString(parameterIndex++, response_blob)
          bindLong(parameterIndex++, request_bytes)
          bindLong(parameterIndex++, response_bytes)
          bindLong(parameterIndex++, duration_ms)
          bindString(parameterIndex++, error)
          bindLong(parameterIndex++, attempt)
          bindString(parameterIndex++, direction)
        }
    // Only audit_http listeners re-run; httpSince listens on this table too.
    notifyQueries(-493145086) { emit ->
      emit("audit_http")
    }
    return result
  }

  /**
   * Binds 25 values in the INSERT's column order. The four token counts, cost_micros, meeting_id
   * and the other nullable parameters are stored as NULL when null.
   */
  public fun insertAi(
    event_id: Long?,
    function: String,
    title: String,
    trigger: String,
    setting: String?,
    provider: String,
    connection: String,
    model: String,
    effort: String?,
    format: String,
    status: String,
    error: String?,
    duration_ms: Long,
    input_tokens: Long?,
    output_tokens: Long?,
    cache_read_tokens: Long?,
    cache_write_tokens: Long?,
    cost_micros: Long?,
    prompt_id: String?,
    prompt_version: String?,
    meeting_id: Long?,
    redactions: String,
    injections: String,
    chars_sent: Long,
    response_blob: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-1676489182, """
        |INSERT INTO audit_ai(event_id, function, title, trigger, setting, provider, connection, model, effort, format, status, error, duration_ms, input_tokens, output_tokens, cache_read_tokens, cache_write_tokens, cost_micros, prompt_id, prompt_version, meeting_id, redactions, injections, chars_sent, response_blob)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 25) {
          var parameterIndex = 0
          bindLong(parameterIndex++, event_id)
          bindString(parameterIndex++, function)
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, trigger)
          bindString(parameterIndex++, setting)
          bindString(parameterIndex++, provider)
          bindString(parameterIndex++, connection)
          bindString(parameterIndex++, model)
          bindString(parameterIndex++, effort)
          bindString(parameterIndex++, format)
          bindString(parameterIndex++, status)
          bindString(parameterIndex++, error)
          bindLong(parameterIndex++, duration_ms)
          bindLong(parameterIndex++, input_tokens)
          bindLong(parameterIndex++, output_tokens)
          bindLong(parameterIndex++, cache_read_tokens)
          bindLong(parameterIndex++, cache_write_tokens)
          bindLong(parameterIndex++, cost_micros)
          bindString(parameterIndex++, prompt_id)
          bindString(parameterIndex++, prompt_version)
          bindLong(parameterIndex++, meeting_id)
          bindString(parameterIndex++, redactions)
          bindString(parameterIndex++, injections)
          bindLong(parameterIndex++, chars_sent)
          bindString(parameterIndex++, response_blob)
        }
    // Notifies audit_ai, which ai() and aiSince both listen on.
    notifyQueries(-1676489182) { emit ->
      emit("audit_ai")
    }
    return result
  }

  /**
   * parts() sorts by position, so the values given here decide the order in which parts come back
   * for an event.
   */
  public fun insertPart(
    event_id: Long,
    position: Long,
    role: String,
    kind: String,
    label: String,
    origin: String?,
    chars: Long,
    blob: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-492925075, """
        |INSERT INTO audit_ai_part(event_id, position, role, kind, label, origin, chars, blob)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          var parameterIndex = 0
          bindLong(parameterIndex++, event_id)
          bindLong(parameterIndex++, position)
          bindString(parameterIndex++, role)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, label)
          // origin is later matched with a ',value,' LIKE pattern, so a value is found there only
          // when commas surround it inside this string.
          bindString(parameterIndex++, origin)
          bindLong(parameterIndex++, chars)
          bindString(parameterIndex++, blob)
        }
    // Only audit_ai_part listeners are told; parts, partsSince, partBlobsOfSource and
    // eventsOfSource listen on it.
    notifyQueries(-492925075) { emit ->
      emit("audit_ai_part")
    }
    return result
  }

  /**
   * Adds a new blob row; touchBlob is the update path for a hash that already has one. size and
   * stored are kept apart, and stored is what storedBytes sums and what clearing resets to 0.
   */
  public fun insertBlob(
    hash: String,
    size: Long,
    stored: Long,
    codec: String,
    data_: ByteArray?,
    first_at: Long,
    last_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-493331689,
        "INSERT INTO audit_blob(hash, size, stored, codec, data, first_at, last_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
        7) {
          var parameterIndex = 0
          bindString(parameterIndex++, hash)
          bindLong(parameterIndex++, size)
          bindLong(parameterIndex++, stored)
          bindString(parameterIndex++, codec)
          // bindBytes with null stores NULL in data, the same state that clearBlob leaves.
          bindBytes(parameterIndex++, data_)
          bindLong(parameterIndex++, first_at)
          bindLong(parameterIndex++, last_at)
        }
    notifyQueries(-493331689) { emit ->
      emit("audit_blob")
    }
    return result
  }

  /**
   * Always moves last_at to at. data, stored and codec change only when the row's data is NULL,
   * because SQLite evaluates every SET expression against the row as it was before the update.
   * Example: a cleared row (data NULL, stored 0) touched with 300 bytes and stored 300 gets the
   * bytes, stored 300 and the new codec. A row that still holds data keeps its bytes, stored and
   * codec and gets only the new last_at.
   */
  public fun touchBlob(
    at: Long,
    `data`: ByteArray?,
    stored: Long,
    codec: String,
    hash: String,
  ): QueryResult<Long> {
    // coalesce(data, ?) keeps existing bytes and falls back to the bound ones. The CASE tests read
    // the same old data, so all three assignments agree on which case applies.
    val result = driver.execute(316189243,
        """UPDATE audit_blob SET last_at = ?, data = coalesce(data, ?), stored = CASE WHEN data IS NULL THEN ? ELSE stored END, codec = CASE WHEN data IS NULL THEN ? ELSE codec END WHERE hash = ?""",
        5) {
          var parameterIndex = 0
          // Binding follows the SET clause and then WHERE: at, data, stored, codec, hash. That is
          // why hash, the key, is the last parameter.
          bindLong(parameterIndex++, at)
          bindBytes(parameterIndex++, data)
          bindLong(parameterIndex++, stored)
          bindString(parameterIndex++, codec)
          bindString(parameterIndex++, hash)
        }
    // Notifies audit_blob, so blob, blobExists and the stored-size queries re-run.
    notifyQueries(316189243) { emit ->
      emit("audit_blob")
    }
    return result
  }

  /**
   * Deletes events whose at is strictly below at. The audit_blob table is left as it is:
   * deleteOrphanBlobs removes a blob only once no audit_http, audit_ai or audit_ai_part row names
   * it.
   */
  public fun deleteEventsBefore(at: Long): QueryResult<Long> {
    val result = driver.execute(-22999196, "DELETE FROM audit_event WHERE at < ?", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, at)
        }
    // Listeners on audit_ai, audit_ai_part and audit_http are told as well as those on
    // audit_event, so queries over those tables re-run after the delete even though the statement
    // names only audit_event.
    notifyQueries(-22999196) { emit ->
      emit("audit_ai")
      emit("audit_ai_part")
      emit("audit_event")
      emit("audit_http")
    }
    return result
  }

  /**
   * Empties blobs last used before last_at but keeps their rows, so hash, size, codec and the
   * timestamps stay readable and blobExists still counts them. The data IS NOT NULL test leaves
   * already-empty rows alone, so the affected rows are the ones countStoredBefore counts.
   */
  public fun clearBlobsUsedBefore(last_at: Long): QueryResult<Long> {
    val result = driver.execute(-999400314,
        """UPDATE audit_blob SET data = NULL, stored = 0 WHERE last_at < ? AND data IS NOT NULL""",
        1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, last_at)
        }
    notifyQueries(-999400314) { emit ->
      emit("audit_blob")
    }
    return result
  }

  /**
   * Unlike clearBlobsUsedBefore, this applies whatever the row's last_at is. An unknown hash
   * changes nothing.
   */
  public fun clearBlob(hash: String): QueryResult<Long> {
    val result = driver.execute(-1318499767,
        "UPDATE audit_blob SET data = NULL, stored = 0 WHERE hash = ?", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, hash)
        }
    notifyQueries(-1318499767) { emit ->
      emit("audit_blob")
    }
    return result
  }

  /**
   * Keeps every blob whose hash appears in any of the four reference columns and deletes the rest,
   * including rows that still hold data.
   */
  public fun deleteOrphanBlobs(): QueryResult<Long> {
    // The IS NOT NULL filters matter. If the subquery yielded a NULL, hash NOT IN (...) would be
    // NULL rather than true for every unmatched hash, and no row would be deleted. UNION also
    // removes duplicate hashes before the comparison.
    val result = driver.execute(1835610594, """
        |DELETE FROM audit_blob WHERE hash NOT IN (
        |    SELECT request_blob FROM audit_http WHERE request_blob IS NOT NULL
        |    UNION SELECT response_blob FROM audit_http WHERE response_blob IS NOT NULL
        |    UNION SELECT response_blob FROM audit_ai WHERE response_blob IS NOT NULL
        |    UNION SELECT blob FROM audit_ai_part WHERE blob IS NOT NULL
        |)
        """.trimMargin(), 0)
    // Only audit_blob listeners are told, since the reference tables are only read here.
    notifyQueries(1835610594) { emit ->
      emit("audit_blob")
    }
    return result
  }

  /**
   * Removes every audit_event row. Blobs and settings stay, and the same four tables as in
   * deleteEventsBefore are notified.
   */
  public fun deleteAllEvents(): QueryResult<Long> {
    val result = driver.execute(-1330370514, "DELETE FROM audit_event", 0)
    notifyQueries(-1330370514) { emit ->
      emit("audit_ai")
      emit("audit_ai_part")
      emit("audit_event")
      emit("audit_http")
    }
    return result
  }

  /**
   * Drops every blob row, referenced or not. Hashes still held in audit_http, audit_ai or
   * audit_ai_part then find no row through blob().
   */
  public fun deleteAllBlobs(): QueryResult<Long> {
    val result = driver.execute(-1569995071, "DELETE FROM audit_blob", 0)
    notifyQueries(-1569995071) { emit ->
      emit("audit_blob")
    }
    return result
  }

  /**
   * With INSERT OR REPLACE, when the new row conflicts on a uniqueness constraint, SQLite deletes
   * the old row and inserts this one. If key is unique in audit_setting, a later put for the same
   * key therefore wins.
   */
  public fun putSetting(key: String, value_: String): QueryResult<Long> {
    val result = driver.execute(940715362,
        "INSERT OR REPLACE INTO audit_setting(key, value) VALUES (?, ?)", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
          bindString(parameterIndex++, value_)
        }
    notifyQueries(940715362) { emit ->
      emit("audit_setting")
    }
    return result
  }

  /**
   * Deleting a key that has no row changes nothing and raises no error.
   */
  public fun removeSetting(key: String): QueryResult<Long> {
    val result = driver.execute(-46712725, "DELETE FROM audit_setting WHERE key = ?", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
        }
    notifyQueries(-46712725) { emit ->
      emit("audit_setting")
    }
    return result
  }

  /**
   * Each query class holds its arguments as fields, so every re-execution after a table
   * notification binds the same values. It registers listeners on exactly the tables its SQL
   * reads, and toString gives a "file:label" name.
   */
  private inner class BlobExistsQuery<out T : Any>(
    public val hash: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the whole audit_blob table means any insert, touch, clear or delete of a blob
     * makes this count re-run, even for other hashes.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("audit_blob", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_blob", listener = listener)
    }

    /**
     * driver.executeQuery hands the cursor to the wrapping mapper it is given. The 1 is the number
     * of ? to bind.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2125062278, """SELECT count(*) FROM audit_blob WHERE hash = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, hash)
    }

    override fun toString(): String = "Audit.sq:blobExists"
  }

  /**
   * Selects every audit_blob column in the order blob()'s mapper reads them, with data at index 4.
   */
  private inner class BlobQuery<out T : Any>(
    public val hash: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_blob", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_blob", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1374541182,
        """SELECT audit_blob.hash, audit_blob.size, audit_blob.stored, audit_blob.codec, audit_blob.data, audit_blob.first_at, audit_blob.last_at FROM audit_blob WHERE hash = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, hash)
    }

    override fun toString(): String = "Audit.sq:blob"
  }

  /**
   * category decides both the SQL text and the bindings, so the text is assembled at each
   * execution.
   */
  private inner class EventsQuery<out T : Any>(
    public val since: Long,
    public val category: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    /**
     * The identifier is null because the SQL text differs with whether category is null. A driver
     * may reuse one prepared statement per identifier, which cannot serve two texts. With category
     * null the clause reads "? IS NULL OR category IS ?", and its first test is true for every
     * row, so no category filter applies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT audit_event.id, audit_event.at, audit_event.category, audit_event.action, audit_event.summary, audit_event.detail, audit_event.trace, audit_event.source, audit_event.content_hash, audit_event.prev_hash, audit_event.hash FROM audit_event WHERE at >= ? AND (? IS NULL OR category ${ if (category == null) "IS" else "=" } ?) ORDER BY at DESC, id DESC LIMIT ?""",
        mapper, 4) {
      var parameterIndex = 0
      bindLong(parameterIndex++, since)
      // category is bound twice, once for the IS NULL test and once for the comparison, matching
      // the two ? in that clause.
      bindString(parameterIndex++, category)
      bindString(parameterIndex++, category)
      bindLong(parameterIndex++, limit)
    }

    override fun toString(): String = "Audit.sq:events"
  }

  /**
   * Works like EventsQuery with id < before placed first, giving five placeholders bound as
   * before, since, category, category, limit.
   */
  private inner class EventsBeforeQuery<out T : Any>(
    public val before: Long,
    public val since: Long,
    public val category: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT audit_event.id, audit_event.at, audit_event.category, audit_event.action, audit_event.summary, audit_event.detail, audit_event.trace, audit_event.source, audit_event.content_hash, audit_event.prev_hash, audit_event.hash FROM audit_event WHERE id < ? AND at >= ? AND (? IS NULL OR category ${ if (category == null) "IS" else "=" } ?) ORDER BY at DESC, id DESC LIMIT ?""",
        mapper, 5) {
      var parameterIndex = 0
      bindLong(parameterIndex++, before)
      bindLong(parameterIndex++, since)
      bindString(parameterIndex++, category)
      bindString(parameterIndex++, category)
      bindLong(parameterIndex++, limit)
    }

    override fun toString(): String = "Audit.sq:eventsBefore"
  }

  /**
   * The page queries above: category (when given) and bound fill the placeholders of filter in
   * that order, then limit. Rows come back in the order of events.
   */
  private inner class EventPageQuery(
    private val identifier: Int,
    private val name: String,
    private val filter: String,
    public val category: String?,
    public val bound: Long,
    public val limit: Long,
  ) : Query<Audit_event>({ cursor ->
    Audit_event(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    // Unlike EventsQuery, this keeps an identifier: each public page method passes a fixed filter
    // and its own identifier, so one identifier always goes with one SQL text. A new page method
    // needs a new identifier for that reason. The parameter count is 2 without a category (bound,
    // limit) and 3 with one.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier,
        """SELECT audit_event.id, audit_event.at, audit_event.category, audit_event.action, audit_event.summary, audit_event.detail, audit_event.trace, audit_event.source, audit_event.content_hash, audit_event.prev_hash, audit_event.hash FROM audit_event WHERE $filter ORDER BY at DESC, id DESC LIMIT ?""",
        mapper, if (category == null) 2 else 3) {
      var parameterIndex = 0
      // Category is bound only when present, and first, because each filter that names category
      // puts "category = ?" before the bound's test. Example: eventsCategoryPage("ai", 120, 50)
      // binds "ai", 120, 50 into "category = ? AND id < ?" and then LIMIT ?.
      category?.let { bindString(parameterIndex++, it) }
      bindLong(parameterIndex++, bound)
      bindLong(parameterIndex++, limit)
    }

    override fun toString(): String = "Audit.sq:$name"
  }

  private inner class EventQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-335836967,
        """SELECT audit_event.id, audit_event.at, audit_event.category, audit_event.action, audit_event.summary, audit_event.detail, audit_event.trace, audit_event.source, audit_event.content_hash, audit_event.prev_hash, audit_event.hash FROM audit_event WHERE id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, id)
    }

    override fun toString(): String = "Audit.sq:event"
  }

  private inner class EventsOfTraceQuery<out T : Any>(
    public val trace: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    /**
     * The IS form is used for null because "trace = NULL" is never true in SQL. The identifier is
     * null since the text depends on trace.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT audit_event.id, audit_event.at, audit_event.category, audit_event.action, audit_event.summary, audit_event.detail, audit_event.trace, audit_event.source, audit_event.content_hash, audit_event.prev_hash, audit_event.hash FROM audit_event WHERE trace ${ if (trace == null) "IS" else "=" } ? ORDER BY id""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, trace)
    }

    override fun toString(): String = "Audit.sq:eventsOfTrace"
  }

  private inner class AllEventsQuery<out T : Any>(
    public val after: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    /**
     * Ordering by id alone matches the id > ? cursor, so as long as new ids only grow, no row is
     * skipped or repeated between pages.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-877877031,
        """SELECT audit_event.id, audit_event.at, audit_event.category, audit_event.action, audit_event.summary, audit_event.detail, audit_event.trace, audit_event.source, audit_event.content_hash, audit_event.prev_hash, audit_event.hash FROM audit_event WHERE id > ? ORDER BY id LIMIT ?""",
        mapper, 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, after)
      bindLong(parameterIndex++, limit)
    }

    override fun toString(): String = "Audit.sq:allEvents"
  }

  private inner class HttpQuery<out T : Any>(
    public val event_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_http", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_http", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1374727785,
        """SELECT audit_http.event_id, audit_http.method, audit_http.scheme, audit_http.host, audit_http.path, audit_http.query, audit_http.purpose, audit_http.request_headers, audit_http.response_headers, audit_http.status, audit_http.request_blob, audit_http.response_blob, audit_http.request_bytes, audit_http.response_bytes, audit_http.duration_ms, audit_http.error, audit_http.attempt, audit_http.direction FROM audit_http WHERE event_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, event_id)
    }

    override fun toString(): String = "Audit.sq:http"
  }

  private inner class AiQuery<out T : Any>(
    public val event_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_ai", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_ai", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(729921097,
        """SELECT audit_ai.event_id, audit_ai.function, audit_ai.title, audit_ai.trigger, audit_ai.setting, audit_ai.provider, audit_ai.connection, audit_ai.model, audit_ai.effort, audit_ai.format, audit_ai.status, audit_ai.error, audit_ai.duration_ms, audit_ai.input_tokens, audit_ai.output_tokens, audit_ai.cache_read_tokens, audit_ai.cache_write_tokens, audit_ai.cost_micros, audit_ai.prompt_id, audit_ai.prompt_version, audit_ai.meeting_id, audit_ai.redactions, audit_ai.injections, audit_ai.chars_sent, audit_ai.response_blob FROM audit_ai WHERE event_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, event_id)
    }

    override fun toString(): String = "Audit.sq:ai"
  }

  private inner class PartsQuery<out T : Any>(
    public val event_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_ai_part", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_ai_part", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-326291169,
        """SELECT audit_ai_part.id, audit_ai_part.event_id, audit_ai_part.position, audit_ai_part.role, audit_ai_part.kind, audit_ai_part.label, audit_ai_part.origin, audit_ai_part.chars, audit_ai_part.blob FROM audit_ai_part WHERE event_id = ? ORDER BY position""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, event_id)
    }

    override fun toString(): String = "Audit.sq:parts"
  }

  private inner class AiSinceQuery<out T : Any>(
    public val at: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both tables it joins, so a new audit_ai row or a deleted event makes it re-run.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("audit_event", "audit_ai", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_event", "audit_ai", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-260779407,
        """SELECT audit_event.at, audit_ai.event_id, audit_ai.function, audit_ai.title, audit_ai.trigger, audit_ai.setting, audit_ai.provider, audit_ai.connection, audit_ai.model, audit_ai.effort, audit_ai.format, audit_ai.status, audit_ai.error, audit_ai.duration_ms, audit_ai.input_tokens, audit_ai.output_tokens, audit_ai.cache_read_tokens, audit_ai.cache_write_tokens, audit_ai.cost_micros, audit_ai.prompt_id, audit_ai.prompt_version, audit_ai.meeting_id, audit_ai.redactions, audit_ai.injections, audit_ai.chars_sent, audit_ai.response_blob FROM audit_ai JOIN audit_event ON audit_event.id = audit_ai.event_id WHERE audit_event.at >= ? ORDER BY audit_event.at DESC""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, at)
    }

    override fun toString(): String = "Audit.sq:aiSince"
  }

  private inner class PartsSinceQuery<out T : Any>(
    public val at: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_ai_part", "audit_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_ai_part", "audit_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1162695333,
        """SELECT audit_ai_part.id, audit_ai_part.event_id, audit_ai_part.position, audit_ai_part.role, audit_ai_part.kind, audit_ai_part.label, audit_ai_part.origin, audit_ai_part.chars, audit_ai_part.blob FROM audit_ai_part JOIN audit_event ON audit_event.id = audit_ai_part.event_id WHERE audit_event.at >= ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, at)
    }

    override fun toString(): String = "Audit.sq:partsSince"
  }

  private inner class HttpSinceQuery<out T : Any>(
    public val at: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_event", "audit_http", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_event", "audit_http", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(121368145,
        """SELECT audit_event.at, audit_http.event_id, audit_http.method, audit_http.scheme, audit_http.host, audit_http.path, audit_http.query, audit_http.purpose, audit_http.request_headers, audit_http.response_headers, audit_http.status, audit_http.request_blob, audit_http.response_blob, audit_http.request_bytes, audit_http.response_bytes, audit_http.duration_ms, audit_http.error, audit_http.attempt, audit_http.direction FROM audit_http JOIN audit_event ON audit_event.id = audit_http.event_id WHERE audit_event.at >= ? ORDER BY audit_event.at DESC""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, at)
    }

    override fun toString(): String = "Audit.sq:httpSince"
  }

  private inner class CategoryCountsQuery<out T : Any>(
    public val at: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-179125117,
        """SELECT category, count(*) AS total FROM audit_event WHERE at >= ? GROUP BY category""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, at)
    }

    override fun toString(): String = "Audit.sq:categoryCounts"
  }

  private inner class EventIdsWithSourceQuery<out T : Any>(
    public val source: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    /**
     * The SQL is switched between IS and = as for trace, with a null identifier for the same
     * reason.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT id FROM audit_event WHERE source ${ if (source == null) "IS" else "=" } ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, source)
    }

    override fun toString(): String = "Audit.sq:eventIdsWithSource"
  }

  private inner class PartBlobsOfSourceQuery<out T : Any>(
    public val value: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_ai_part", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_ai_part", listener = listener)
    }

    /**
     * The pattern wraps value in '%,' and ',%', so origin must hold it with a comma on each side.
     * Value "b" matches ",a,b," but not "a,b", which has no trailing comma. LIKE also treats % and
     * _ inside value as wildcards, and SQLite's LIKE ignores ASCII letter case by default.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1933145588,
        """SELECT blob FROM audit_ai_part WHERE origin LIKE '%,' || ? || ',%' AND blob IS NOT NULL""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, value)
    }

    override fun toString(): String = "Audit.sq:partBlobsOfSource"
  }

  private inner class EventsOfSourceQuery<out T : Any>(
    public val source: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on audit_ai_part as well, since its match can come through a part's origin.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("audit_event", "audit_ai_part", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_event", "audit_ai_part", listener = listener)
    }

    /**
     * The LEFT JOIN keeps events that have no parts, so their own source can still match, and
     * DISTINCT collapses an event that matches through several parts. With source null, the first
     * test becomes "source IS NULL" and the LIKE compares against NULL, which is never true, so
     * only events without a source are returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DISTINCT audit_event.id FROM audit_event LEFT JOIN audit_ai_part ON audit_ai_part.event_id = audit_event.id
    |WHERE audit_event.source ${ if (source == null) "IS" else "=" } ? OR audit_ai_part.origin LIKE '%,' || ? || ',%'
    """.trimMargin(), mapper, 2) {
      // source is bound twice, once for the source comparison and once inside the LIKE pattern.
      var parameterIndex = 0
      bindString(parameterIndex++, source)
      bindString(parameterIndex++, source)
    }

    override fun toString(): String = "Audit.sq:eventsOfSource"
  }

  private inner class OldestEventsQuery<out T : Any>(
    public val at: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1081533223,
        """SELECT id, hash FROM audit_event WHERE at < ? ORDER BY id""", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, at)
    }

    override fun toString(): String = "Audit.sq:oldestEvents"
  }

  private inner class OldestStoredBlobsQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_blob", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_blob", listener = listener)
    }

    /**
     * Sorting by hash after last_at gives ties a fixed order, so repeated calls pick the same
     * blobs when last_at values are equal.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1056086739,
        """SELECT hash, stored FROM audit_blob WHERE data IS NOT NULL ORDER BY last_at, hash LIMIT ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, value)
    }

    override fun toString(): String = "Audit.sq:oldestStoredBlobs"
  }

  private inner class SettingQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_setting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_setting", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1549299505,
        """SELECT value FROM audit_setting WHERE key = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, key)
    }

    override fun toString(): String = "Audit.sq:setting"
  }

  private inner class CountStoredBeforeQuery<out T : Any>(
    public val last_at: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audit_blob", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audit_blob", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1779826544,
        """SELECT count(*) FROM audit_blob WHERE last_at < ? AND data IS NOT NULL""", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, last_at)
    }

    override fun toString(): String = "Audit.sq:countStoredBefore"
  }
}
