package com.dralevo.aparte.core.audit

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.audit.db.AuditDatabase
import com.dralevo.aparte.core.audit.db.AuditQueries
import com.dralevo.aparte.core.audit.db.Audit_ai
import com.dralevo.aparte.core.audit.db.Audit_ai_part
import com.dralevo.aparte.core.audit.db.Audit_event
import com.dralevo.aparte.core.audit.db.Audit_http
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The audit log: what the app sent over the network and what it sent to the model, kept as
 * a hash chain in the audit database.
 *
 * Every read maps the generated rows into domain types — enums from their stored key,
 * detail and header JSON decoded — so callers never see table or column names.
 *
 * All work runs on [dispatcher]; every write runs inside a single database transaction.
 */
class AuditStore(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
    private val now: () -> Long,
) {
    private val db = AuditDatabase.invoke(driver)
    internal val q: AuditQueries = db.auditQueries

    /**
     * Fires after every change to the log, as plain [Unit] ticks — what a live view watches
     * to refresh without polling.
     */
    fun changes(): Flow<Unit> =
        q.eventCount().asFlow().map { }

    // ── Writes ──────────────────────────────────────────────────────────────

    /**
     * Writes one event — its metadata, its content at the level [settings] allows, and its
     * chain position — and returns its id.
     */
    suspend fun write(event: AuditEvent, settings: AuditSettings = AuditSettings()): Long =
        withContext(dispatcher) {
            // The returned id comes from inside the same transaction as the chain link.
            db.transactionWithResult { insert(event, settings) }
        }

    // ── History ─────────────────────────────────────────────────────────────

    /**
     * A page of the log. [before] is the id of the last row already shown, so paging goes
     * by key rather than by offset.
     */
    suspend fun entries(
        since: Long = 0,
        category: AuditCategory? = null,
        limit: Long = PAGE,
        before: Long? = null,
    ): List<AuditEntry> = withContext(dispatcher) {
        // A non-null before takes over from since. Those two queries are not given since at all.
        when {
            category != null && before != null ->
                q.eventsCategoryPage(category.key, before, limit).executeAsList()
            category != null ->
                q.eventsCategoryCurrent(category.key, since, limit).executeAsList()
            before != null ->
                q.eventsPage(before, limit).executeAsList()
            else ->
                q.eventsCurrent(since, limit).executeAsList()
        }.map(::entry)
    }

    /** One row with its detail, or null. */
    suspend fun entry(id: Long): AuditEntry? = withContext(dispatcher) {
        q.event(id).executeAsOneOrNull()?.let(::entry)
    }

    /** Every event that carries [trace]. */
    suspend fun trace(trace: String): List<AuditEntry> = withContext(dispatcher) {
        q.eventsOfTrace(trace).executeAsList().map(::entry)
    }

    /** The inference call and what it was sent, or null. */
    suspend fun ai(id: Long): AiCall? = withContext(dispatcher) {
        // Null both for an unknown id and for an event that is not an inference call.
        val row = q.event(id).executeAsOneOrNull() ?: return@withContext null
        val call = q.ai(id).executeAsOneOrNull() ?: return@withContext null
        val entry = entry(row)
        val parts = q.parts(id).executeAsList().map(::part)
        ai(entry, call, parts)
    }

    /** The call itself, or null. */
    suspend fun http(id: Long): HttpCall? = withContext(dispatcher) {
        val row = q.event(id).executeAsOneOrNull() ?: return@withContext null
        val call = q.http(id).executeAsOneOrNull() ?: return@withContext null
        http(entry(row), call)
    }

    /**
     * Every inference call at or after [since], with what was sent into each one, read in
     * two queries rather than one lookup per call.
     */
    suspend fun aiSince(since: Long): List<AiCall> = withContext(dispatcher) {
        // All parts since the cutoff are fetched once and grouped by event id. An AI call with no
        // parts gets an empty list.
        val partsByEvent = q.partsSince(since).executeAsList().groupBy { it.event_id }
        q.aiSince(since).executeAsList().mapNotNull { row ->
            val event = q.event(row.event_id).executeAsOneOrNull() ?: return@mapNotNull null
            ai(
                entry(event),
                Audit_ai(
                    event_id = row.event_id, function = row.function, title = row.title,
                    trigger = row.trigger, setting = row.setting, provider = row.provider,
                    connection = row.connection, model = row.model, effort = row.effort,
                    format = row.format, status = row.status, error = row.error,
                    duration_ms = row.duration_ms, input_tokens = row.input_tokens,
                    output_tokens = row.output_tokens, cache_read_tokens = row.cache_read_tokens,
                    cache_write_tokens = row.cache_write_tokens, cost_micros = row.cost_micros,
                    prompt_id = row.prompt_id, prompt_version = row.prompt_version,
                    meeting_id = row.meeting_id, redactions = row.redactions,
                    injections = row.injections, chars_sent = row.chars_sent,
                    response_blob = row.response_blob,
                ),
                (partsByEvent[row.event_id] ?: emptyList())
                    .sortedBy { it.position }
                    .map(::part),
            )
        }
    }

    /** Every HTTP call at or after [since], read without one lookup per call. */
    suspend fun httpSince(since: Long): List<HttpCall> = withContext(dispatcher) {
        q.httpSince(since).executeAsList().mapNotNull { row ->
            val event = q.event(row.event_id).executeAsOneOrNull() ?: return@mapNotNull null
            http(
                entry(event),
                Audit_http(
                    event_id = row.event_id, method = row.method, scheme = row.scheme,
                    host = row.host, path = row.path, query = row.query,
                    purpose = row.purpose, request_headers = row.request_headers,
                    response_headers = row.response_headers, status = row.status,
                    request_blob = row.request_blob, response_blob = row.response_blob,
                    request_bytes = row.request_bytes, response_bytes = row.response_bytes,
                    duration_ms = row.duration_ms, error = row.error, attempt = row.attempt,
                    direction = row.direction,
                ),
            )
        }
    }

    /** How many events of each category, in one pass. */
    suspend fun counts(since: Long): Map<AuditCategory, Long> = withContext(dispatcher) {
        q.categoryCounts(since).executeAsList().associate {
            AuditCategory.of(it.category) to it.total
        }
    }

    /** Every source an event or a part was attributed to. */
    suspend fun sources(): Set<String> = withContext(dispatcher) {
        val direct = q.sources().executeAsList().filterNotNull()
        val fromOrigins = q.partOrigins().executeAsList()
            .filterNotNull()
            .flatMap { originsOf(it) }
        (direct + fromOrigins).toSet()
    }

    /** The AI calls that carried [source]. */
    suspend fun seen(source: String): List<AiCall> = withContext(dispatcher) {
        q.eventsOfSource(source).executeAsList().mapNotNull { id ->
            val event = q.event(id).executeAsOneOrNull() ?: return@mapNotNull null
            val call = q.ai(id).executeAsOneOrNull() ?: return@mapNotNull null
            val entry = entry(event)
            val parts = q.parts(id).executeAsList().map(::part)
            ai(entry, call, parts)
        }
    }

    // ── Bodies ──────────────────────────────────────────────────────────────

    /** A piece of content, decompressed — null if it was cleared. */
    suspend fun body(hash: String?): String? = withContext(dispatcher) {
        val row = hash?.let { q.blob(it).executeAsOneOrNull() } ?: return@withContext null
        // A cleared body keeps its row but has no data, and reads as null like a missing one.
        val bytes = row.data_ ?: return@withContext null
        // The stored size is the expected inflated length, raised to at least 1.
        val plain = if (row.codec == DEFLATE) AuditCodec.inflate(bytes, row.size.toInt().coerceAtLeast(1)) else bytes
        plain?.decodeToString()
    }

    // ── Retention ───────────────────────────────────────────────────────────

    /** Where the store stands against [limit]. */
    suspend fun usage(limit: Long): AuditUsage = withContext(dispatcher) {
        AuditUsage(q.eventCount().executeAsOne(), q.storedBytes().executeAsOne(), limit)
    }

    /**
     * Enforces the retention policy:
     *
     * 1. Bodies last used before the content window are cleared.
     * 2. Events older than the metadata window are deleted, with the newest deleted hash
     *    kept as the chain's anchor, and bodies no longer referenced go with them.
     * 3. While still over the ceiling, the oldest remaining bodies are cleared in batches.
     *
     * A purge that changed anything is itself recorded.
     */
    suspend fun purge(settings: AuditSettings): PurgeResult = withContext(dispatcher) {
        db.transactionWithResult {
            val time = now()
            val before = q.storedBytes().executeAsOne()

            var bodies = 0

            // now() is in milliseconds (DAY is 86_400_000). For example, contentDays = 30 puts the
            // cutoff 2_592_000_000 ms before now.
            val contentCutoff = time - settings.contentDays * DAY
            // Counted before the clear, because afterwards these bodies no longer hold content to
            // count.
            bodies += countStored(contentCutoff)
            q.clearBlobsUsedBefore(contentCutoff)

            // Carry the anchor forward before deleting, so the chain still says where it
            // started.
            val metadataCutoff = time - settings.metadataDays * DAY
            // The anchor is taken from the last row of this list, so oldestEvents has to return
            // the rows oldest first.
            val expired = q.oldestEvents(metadataCutoff).executeAsList()
            if (expired.isNotEmpty()) {
                // Written before the delete, so the first surviving row's prev_hash still matches
                // what verify starts from.
                q.putSetting(ANCHOR, expired.last().hash)
                q.deleteEventsBefore(metadataCutoff)
                q.deleteOrphanBlobs()
            }

            // Still over the ceiling? Drop bodies, oldest first, until it isn't.
            while (q.storedBytes().executeAsOne() > settings.limitBytes) {
                val oldest = q.oldestStoredBlobs(BATCH).executeAsList()
                // Nothing left to clear, so stop even if metadata alone still exceeds the ceiling.
                // Otherwise the loop would never end.
                if (oldest.isEmpty()) break
                for (blob in oldest) q.clearBlob(blob.hash)
                bodies += oldest.size
            }

            // freedBytes is measured before the purge record below is written. That record adds no
            // bodies, since it has neither an HTTP nor an AI part.
            val result = PurgeResult(
                clearedBodies = bodies,
                deletedEvents = expired.size,
                freedBytes = before - q.storedBytes().executeAsOne(),
            )
            // Only a purge that changed something is recorded.
            if (result.changed) {
                insert(
                    AuditEvent(
                        category = AuditCategory.AUDIT,
                        action = ACTION_PURGE,
                        summary = "retention",
                        detail = mapOf(
                            "bodies" to result.clearedBodies.toString(),
                            "events" to result.deletedEvents.toString(),
                            "bytes" to result.freedBytes.toString(),
                        ),
                    ),
                    settings,
                )
            }
            result
        }
    }

    /**
     * Clears every body that carried [source] — the HTTP bodies, AI responses and parts of
     * the events attributed to it, and the parts that drew on it. The events themselves stay;
     * a forget that cleared anything is recorded.
     *
     * Returns how many bodies were cleared.
     */
    suspend fun forgetSource(source: String, settings: AuditSettings = AuditSettings()): Int =
        withContext(dispatcher) {
            db.transactionWithResult {
                val events = q.eventIdsWithSource(source).executeAsList()
                // A body shared by several events, or by an event and a part, is cleared and
                // counted once. The order of first sight is kept.
                val hashes = LinkedHashSet<String>()
                for (id in events) {
                    q.http(id).executeAsOneOrNull()?.let {
                        hashes += listOfNotNull(it.request_blob, it.response_blob)
                    }
                    q.ai(id).executeAsOneOrNull()?.response_blob?.let { hashes += it }
                    q.parts(id).executeAsList().mapNotNull { it.blob }.let { hashes += it }
                }
                hashes += q.partBlobsOfSource(source).executeAsList().filterNotNull()

                // Only bodies that still hold content count as cleared.
                hashes.retainAll { q.blob(it).executeAsOneOrNull()?.data_ != null }

                // Runs only after the filter above, so the count returned and recorded covers only
                // bodies that actually lost content.
                for (hash in hashes) q.clearBlob(hash)

                if (hashes.isNotEmpty()) {
                    insert(
                        AuditEvent(
                            category = AuditCategory.AUDIT,
                            action = ACTION_FORGET,
                            summary = source,
                            detail = mapOf("bodies" to hashes.size.toString()),
                        ),
                        settings,
                    )
                }
                hashes.size
            }
        }

    /**
     * Deletes every event and every body, then records the wipe.
     *
     * The last event's hash is kept as the anchor before the rows go, so the recorded
     * [ACTION_CLEAR] event still links to the chain that came before it.
     */
    suspend fun clear(settings: AuditSettings = AuditSettings()) = withContext(dispatcher) {
        db.transaction {
            // With no events there is no last hash, and any earlier anchor is left as it was.
            q.lastHash().executeAsOneOrNull()?.let { q.putSetting(ANCHOR, it) }
            q.deleteAllEvents()
            q.deleteAllBlobs()
            insert(
                AuditEvent(category = AuditCategory.AUDIT, action = ACTION_CLEAR, summary = "all"),
                settings,
            )
        }
    }

    /**
     * Walks the chain from the anchor, page by page.
     *
     * Each row's content is hashed again ([contentHash]) with the same canonical bytes
     * [insert] wrote; a row passes only if its content is unchanged and it links to the one
     * before it.
     */
    suspend fun verify(): IntegrityResult = withContext(dispatcher) {
        // Must match the prev_hash of the oldest remaining row. Purge and clear write the anchor
        // for exactly that reason.
        var previous = q.setting(ANCHOR).executeAsOneOrNull() ?: GENESIS
        var checked = 0
        var cursor = 0L
        while (true) {
            // Paged by id rather than by offset, with cursor set to the last id checked.
            val page = q.allEvents(cursor, BATCH).executeAsList()
            if (page.isEmpty()) break
            for (row in page) {
                val content = contentHash(row)
                // Three checks per row: the content still hashes to what was recorded, the row
                // points at the hash before it, and its own hash is the chain of the two.
                if (content != row.content_hash ||
                    row.prev_hash != previous ||
                    chain(previous, content) != row.hash
                ) {
                    // checked counts the rows that passed before this one.
                    return@withContext IntegrityResult.Broken(checked, row.id, row.at)
                }
                previous = row.hash
                checked++
                cursor = row.id
            }
        }
        // An empty log verifies as Intact(0).
        IntegrityResult.Intact(checked)
    }

    // ── Settings ────────────────────────────────────────────────────────────

    /**
     * The stored policy. A value that is missing or does not parse falls back to the
     * [AuditSettings] default.
     */
    suspend fun settings(): AuditSettings = withContext(dispatcher) {
        val stored = q.settings().executeAsList().associate { it.key to it.value_ }
        val defaults = AuditSettings()
        // A stored "off" of "" parses to an empty set, not to the default, so clearing every
        // category round-trips. Unknown values fall back one key at a time.
        AuditSettings(
            enabled = stored["enabled"]?.toBooleanStrictOrNull() ?: defaults.enabled,
            off = stored["off"]?.split(',')?.filter(String::isNotBlank)
                ?.map { AuditCategory.of(it) }?.toSet() ?: defaults.off,
            aiContent = ContentLevel.of(stored["ai_content"]),
            networkContent = ContentLevel.of(stored["network_content"]),
            bodyLimitBytes = stored["body_limit"]?.toIntOrNull() ?: defaults.bodyLimitBytes,
            contentDays = stored["content_days"]?.toIntOrNull() ?: defaults.contentDays,
            metadataDays = stored["metadata_days"]?.toIntOrNull() ?: defaults.metadataDays,
            limitBytes = stored["limit_bytes"]?.toLongOrNull() ?: defaults.limitBytes,
            blockUnknown = stored["block_unknown"]?.toBooleanStrictOrNull() ?: defaults.blockUnknown,
            chatConnection = stored["chat_connection"]?.toLongOrNull(),
            chatModel = stored["chat_model"],
            chatShare = ChatShare.of(stored["chat_share"]),
        )
    }

    /** Writes the whole policy in one transaction. */
    suspend fun save(settings: AuditSettings) = withContext(dispatcher) {
        db.transaction {
            q.putSetting("enabled", settings.enabled.toString())
            q.putSetting("off", settings.off.joinToString(",") { it.key })
            q.putSetting("ai_content", settings.aiContent.key)
            q.putSetting("network_content", settings.networkContent.key)
            q.putSetting("body_limit", settings.bodyLimitBytes.toString())
            q.putSetting("content_days", settings.contentDays.toString())
            q.putSetting("metadata_days", settings.metadataDays.toString())
            q.putSetting("limit_bytes", settings.limitBytes.toString())
            q.putSetting("block_unknown", settings.blockUnknown.toString())
            // Removed when unset.
            if (settings.chatConnection != null) {
                q.putSetting("chat_connection", settings.chatConnection.toString())
            } else {
                q.removeSetting("chat_connection")
            }
            if (settings.chatModel != null) {
                q.putSetting("chat_model", settings.chatModel)
            } else {
                q.removeSetting("chat_model")
            }
            q.putSetting("chat_share", settings.chatShare.key)
        }
    }

    // ── Writing ─────────────────────────────────────────────────────────────

    private fun insert(event: AuditEvent, settings: AuditSettings): Long {
        // Every caller runs this inside a database transaction. Reading the last hash, inserting
        // the event and reading lastId therefore see no write from elsewhere in between.
        val at = event.at ?: now()
        // Governs AI responses and part text. The HTTP block below shadows it with the network
        // content level.
        val full = settings.aiContent == ContentLevel.FULL

        // Bodies first, so that the rows can point at them. Content is stored only at the
        // FULL level; the sizes and other metadata are recorded either way.
        val http = event.http?.let { call ->
            val full = settings.networkContent == ContentLevel.FULL
            // Header names are matched ignoring case, and the first match wins. The type is handed
            // to AuditSecrets.body along with the body.
            val requestType = call.requestHeaders
                .firstOrNull { it.first.equals("content-type", ignoreCase = true) }?.second
            val responseType = call.responseHeaders
                .firstOrNull { it.first.equals("content-type", ignoreCase = true) }?.second
            // event_id is 0 because the event row does not exist yet. The real id is passed
            // separately to insertHttp below.
            Audit_http(
                event_id = 0,
                method = call.method,
                scheme = call.scheme,
                host = call.host,
                path = AuditSecrets.path(call.path),
                query = AuditSecrets.query(call.query),
                purpose = call.purpose,
                request_headers = pairs(AuditSecrets.headers(call.requestHeaders)),
                response_headers = pairs(AuditSecrets.headers(call.responseHeaders)),
                status = call.status?.toLong(),
                request_blob = if (full) {
                    call.requestBody?.let { body(limit(AuditSecrets.body(it, requestType), settings.bodyLimitBytes), at) }
                } else {
                    null
                },
                response_blob = if (full) {
                    call.responseBody?.let { body(limit(AuditSecrets.body(it, responseType), settings.bodyLimitBytes), at) }
                } else {
                    null
                },
                request_bytes = call.requestBytes,
                response_bytes = call.responseBytes,
                duration_ms = call.durationMs,
                error = call.error,
                attempt = call.attempt.toLong(),
                direction = call.direction.key,
            )
        }

        val ai = event.ai?.let { call ->
            Audit_ai(
                event_id = 0,
                function = call.function,
                title = call.title,
                trigger = call.trigger.key,
                setting = call.setting,
                provider = call.provider,
                connection = call.connection,
                model = call.model,
                effort = call.effort,
                format = call.format,
                status = call.status.key,
                error = call.error,
                duration_ms = call.durationMs,
                input_tokens = call.inputTokens,
                output_tokens = call.outputTokens,
                cache_read_tokens = call.cacheReadTokens,
                cache_write_tokens = call.cacheWriteTokens,
                cost_micros = call.costMicros,
                prompt_id = call.promptId,
                prompt_version = call.promptVersion,
                meeting_id = call.meetingId,
                redactions = counts(call.redactions),
                injections = counts(call.injections),
                chars_sent = call.charsSent,
                response_blob = call.response?.takeIf { full }?.let { body(AuditSecrets.text(it), at) },
            )
        }

        // The list index becomes the part's position. The first two fields are ids filled in on
        // insert, and they are ignored by the hash.
        val parts = event.ai?.parts.orEmpty().mapIndexed { index, part ->
            Audit_ai_part(
                0,
                0,
                index.toLong(),
                part.role.key,
                part.kind.key,
                part.label,
                packOrigins(part.origin),
                part.chars.toLong(),
                if (full) part.text?.let { body(AuditSecrets.text(it), at) } else null,
            )
        }

        val detail = map(event.detail)
        // Hashed over the rows exactly as they will be stored, after secret stripping, truncation
        // and JSON packing, because verify rebuilds the hash from the stored columns. The event_id
        // placeholders never enter the hash, so the id assigned later does not change it.
        val content = contentHash(
            at, event.category.key, event.action, event.summary, detail,
            event.trace, event.source, http, ai, parts,
        )
        // The chain continues from the newest row. If the table is empty after a clear or a full
        // purge, it continues from the stored anchor, and only a log that never had history starts
        // from GENESIS.
        val previous = q.lastHash().executeAsOneOrNull()
            ?: q.setting(ANCHOR).executeAsOneOrNull()
            ?: GENESIS

        q.insertEvent(
            at = at,
            category = event.category.key,
            action = event.action,
            summary = event.summary,
            detail = detail,
            trace = event.trace,
            source = event.source,
            content_hash = content,
            prev_hash = previous,
            hash = chain(previous, content),
        )
        // Read straight after insertEvent in the same transaction, so this is the id of the row
        // just written.
        val id = q.lastId().executeAsOne()

        http?.let {
            q.insertHttp(
                id, it.method, it.scheme, it.host, it.path, it.query, it.purpose,
                it.request_headers, it.response_headers, it.status,
                it.request_blob, it.response_blob, it.request_bytes, it.response_bytes,
                it.duration_ms, it.error, it.attempt, it.direction,
            )
        }
        ai?.let {
            q.insertAi(
                id, it.function, it.title, it.trigger, it.setting, it.provider,
                it.connection, it.model, it.effort, it.format, it.status, it.error,
                it.duration_ms, it.input_tokens, it.output_tokens, it.cache_read_tokens,
                it.cache_write_tokens, it.cost_micros, it.prompt_id, it.prompt_version,
                it.meeting_id, it.redactions, it.injections, it.chars_sent, it.response_blob,
            )
        }
        for (part in parts) {
            q.insertPart(id, part.position, part.role, part.kind, part.label, part.origin, part.chars, part.blob)
        }
        return id
    }

    /**
     * Stores [text] under its content hash, deflated when that is smaller, and returns the
     * hash. A body seen before is touched rather than stored again.
     */
    private fun body(text: String, at: Long): String {
        val raw = text.encodeToByteArray()
        // The key is the hash of the raw text, not of the stored bytes. Identical text shares one
        // row whichever codec it ended up with.
        val hash = sha256Hex(raw)
        val deflated = AuditCodec.deflate(raw)
        // Deflate is kept only when strictly smaller. Short or already-compressed text is stored
        // raw.
        val (data, codec) = if (deflated.size < raw.size) deflated to DEFLATE else raw to RAW

        if (q.blobExists(hash).executeAsOne() > 0) {
            q.touchBlob(at, data, data.size.toLong(), codec, hash)
        } else {
            q.insertBlob(hash, raw.size.toLong(), data.size.toLong(), codec, data, at, at)
        }
        return hash
    }

    private fun countStored(before: Long): Int =
        q.countStoredBefore(before).executeAsOne().toInt()

    // ── Hashing ─────────────────────────────────────────────────────────────

    /** The hash of a stored row's content, verified against the one on record. */
    private fun contentHash(row: Audit_event): String = contentHash(
        at = row.at,
        category = row.category,
        action = row.action,
        summary = row.summary,
        detail = row.detail,
        trace = row.trace,
        source = row.source,
        http = q.http(row.id).executeAsOneOrNull(),
        ai = q.ai(row.id).executeAsOneOrNull(),
        parts = q.parts(row.id).executeAsList(),
    )

    /**
     * Each value goes in as its length, a colon and its text, and null as "-", so values cannot
     * run into one another. For example, at = 5 then "ab" then null gives "1:5" + "2:ab" + "-" =
     * "1:52:ab-". Without the length, "a","bc" and "ab","c" would hash alike. The length is
     * String.length, in UTF-16 units.
     */
    private fun contentHash(
        at: Long,
        category: String,
        action: String,
        summary: String,
        detail: String,
        trace: String?,
        source: String?,
        http: Audit_http?,
        ai: Audit_ai?,
        parts: List<Audit_ai_part>,
    ): String = sha256Hex(
        buildList {
            add(at); add(category); add(action); add(summary); add(detail); add(trace); add(source)

            // The "http", "ai" and "part" markers open each section, so an event with no HTTP call
            // cannot hash the same as one whose fields happen to line up.
            http?.let {
                add("http"); add(it.method); add(it.scheme); add(it.host); add(it.path)
                add(it.query); add(it.purpose); add(it.request_headers); add(it.response_headers)
                add(it.status); add(it.request_blob); add(it.response_blob)
                add(it.request_bytes); add(it.response_bytes); add(it.duration_ms)
                add(it.error); add(it.attempt); add(it.direction)
            }
            ai?.let {
                add("ai"); add(it.function); add(it.title); add(it.trigger); add(it.setting)
                add(it.provider); add(it.connection); add(it.model); add(it.effort); add(it.format)
                add(it.status); add(it.error); add(it.duration_ms); add(it.input_tokens)
                add(it.output_tokens); add(it.cache_read_tokens); add(it.cache_write_tokens)
                add(it.cost_micros); add(it.prompt_id); add(it.prompt_version); add(it.meeting_id)
                add(it.redactions); add(it.injections); add(it.chars_sent); add(it.response_blob)
            }
            // Sorted here as well as in verify, so the order rows come back from the query never
            // changes the hash.
            parts.sortedBy { it.position }.forEach {
                add("part"); add(it.position); add(it.role); add(it.kind); add(it.label)
                add(it.origin); add(it.chars); add(it.blob)
            }
        }.joinToString("") { if (it == null) "-" else "${it.toString().length}:$it" },
    )

    // ── Mapping ─────────────────────────────────────────────────────────────

    private fun entry(row: Audit_event): AuditEntry = AuditEntry(
        id = row.id,
        at = row.at,
        category = AuditCategory.of(row.category),
        action = row.action,
        summary = row.summary,
        detail = runCatching { json.decodeFromString(mapSerializer, row.detail) }.getOrDefault(emptyMap()),
        trace = row.trace,
        source = row.source,
        hash = row.hash,
    )

    private fun ai(entry: AuditEntry, row: Audit_ai, parts: List<StoredPart>): AiCall = AiCall(
        entry = entry,
        function = row.function,
        title = row.title,
        trigger = AiTrigger.of(row.trigger),
        setting = row.setting,
        provider = row.provider,
        connection = row.connection,
        model = row.model,
        effort = row.effort,
        format = row.format,
        status = AiStatus.of(row.status),
        error = row.error,
        durationMs = row.duration_ms,
        inputTokens = row.input_tokens,
        outputTokens = row.output_tokens,
        cacheReadTokens = row.cache_read_tokens,
        cacheWriteTokens = row.cache_write_tokens,
        costMicros = row.cost_micros,
        promptId = row.prompt_id,
        promptVersion = row.prompt_version,
        meetingId = row.meeting_id,
        redactions = counts(row.redactions),
        injections = counts(row.injections),
        charsSent = row.chars_sent,
        parts = parts,
        responseBlob = row.response_blob,
    )

    /**
     * Origins are shown joined by ", ". A part with none shows null rather than "".
     */
    private fun part(row: Audit_ai_part): StoredPart = StoredPart(
        position = row.position.toInt(),
        role = PartRole.of(row.role),
        kind = PartKind.of(row.kind),
        label = row.label,
        origin = originsOf(row.origin).joinToString(", ").ifEmpty { null },
        chars = row.chars.toInt(),
        blob = row.blob,
    )

    private fun http(entry: AuditEntry, row: Audit_http): HttpCall = HttpCall(
        entry = entry,
        method = row.method,
        scheme = row.scheme,
        host = row.host,
        path = row.path,
        query = row.query,
        purpose = row.purpose,
        requestHeaders = pairs(row.request_headers),
        responseHeaders = pairs(row.response_headers),
        status = row.status?.toInt(),
        requestBlob = row.request_blob,
        responseBlob = row.response_blob,
        requestBytes = row.request_bytes,
        responseBytes = row.response_bytes,
        durationMs = row.duration_ms,
        error = row.error,
        attempt = row.attempt.toInt(),
        direction = Direction.of(row.direction),
    )

    companion object {
        /** Default page size for [entries]. */
        const val PAGE = 200L

        /** Action names for the rows this class writes itself. */
        const val ACTION_PURGE = "purge"
        const val ACTION_FORGET = "forget"
        const val ACTION_CLEAR = "clear"
        const val ACTION_DROPPED = "dropped"

        const val DAY = 86_400_000L

        /** Page size for verifying the chain and for evicting bodies. */
        private const val BATCH = 500L

        private const val ANCHOR = "chain_anchor"
        private const val DEFLATE = "deflate"
        private const val RAW = "raw"

        /** The anchor of a chain with no history: 64 zeros. */
        private const val GENESIS =
            "0000000000000000000000000000000000000000000000000000000000000000"

        /** The marker a truncated body carries, with the number of bytes cut. */
        private const val TRUNCATED = "\n…[+%d]"

        private val json = Json { ignoreUnknownKeys = true }
        private val mapSerializer = MapSerializer(String.serializer(), String.serializer())
        private val intMapSerializer = MapSerializer(String.serializer(), Int.serializer())
        private val pairSerializer = ListSerializer(ListSerializer(String.serializer()))

        /**
         * Sorted keys, so the stored text — and therefore the hash — does not depend on
         * insertion order.
         */
        private fun <V> sorted(map: Map<String, V>): Map<String, V> =
            map.entries.sortedBy { it.key }.associate { it.key to it.value }

        /**
         * The comma-separated origins of a part, trimmed and without duplicates, stored
         * wrapped in commas; null when there are none.
         */
        internal fun packOrigins(origin: String?): String? {
            if (origin == null) return null
            // For example, " a, b,a," packs to ",a,b,". An origin list made only of commas and
            // spaces packs to null.
            val origins = origin.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            return origins.takeIf { it.isNotEmpty() }?.joinToString(",", prefix = ",", postfix = ",")
        }

        // Accepts both the packed form and a plain list. For example, ",a,b," gives [a, b], and
        // null gives an empty list.
        fun originsOf(stored: String?): List<String> =
            stored?.split(',')?.filter { it.isNotEmpty() }.orEmpty()

        // The hash of the previous hash's text followed by the content hash's text, both as hex
        // strings.
        internal fun chain(previous: String, content: String): String = sha256Hex(previous + content)

        // Keys are sorted before encoding. For example, {b=1, a=2} is stored as {"a":"2","b":"1"},
        // so the same map always hashes the same.
        internal fun map(detail: Map<String, String>): String =
            json.encodeToString(mapSerializer, sorted(detail))

        internal fun counts(map: Map<String, Int>): String =
            json.encodeToString(intMapSerializer, sorted(map))

        // Text that does not parse gives an empty map rather than failing the read.
        internal fun counts(text: String): Map<String, Int> =
            runCatching { json.decodeFromString(intMapSerializer, text) }.getOrDefault(emptyMap())

        internal fun pairs(list: List<Pair<String, String>>): String =
            json.encodeToString(pairSerializer, list.map { listOf(it.first, it.second) })

        // Text that does not parse gives an empty list. Inner lists that are not exactly a name
        // and a value are dropped.
        internal fun pairs(text: String): List<Pair<String, String>> =
            runCatching { json.decodeFromString(pairSerializer, text) }
                .getOrDefault(emptyList())
                .mapNotNull { if (it.size == 2) it[0] to it[1] else null }

        /**
         * Caps a body at [bytes] bytes of UTF-8, dropping a character cut in half and
         * appending how many bytes were left out.
         */
        internal fun limit(text: String, bytes: Int): String {
            if (text.encodeToByteArray().size <= bytes) return text
            val cut = text.encodeToByteArray().copyOf(bytes).decodeToString().trimEnd('\uFFFD')
            val omitted = TRUNCATED.replace("%d", (text.encodeToByteArray().size - bytes).toString())
            return cut + omitted
        }
    }
}
