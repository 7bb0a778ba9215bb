/*
 * Persists assistant answers, provider connections, an outbound-data log and key/value settings in
 * one SQLDelight database, serving four repository interfaces from a single class. Every
 * suspending call switches to the injected dispatcher, and each observe method turns a query into
 * a Flow that re-emits when SQLDelight notifies that query of a change. Private extension mappers
 * then convert the generated row types into domain models. Inserts that must return the stored row
 * run the insert, the last-id read and the reload inside one transaction. A connection's model
 * list is kept as a JSON string.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.db.AparteDatabase
import com.dralevo.aparte.core.storage.db.Assistant_message
import com.dralevo.aparte.core.storage.db.Egress_log
import com.dralevo.aparte.core.storage.db.Provider_connection
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * SQLDelight-backed implementation of the assistant, connection, egress-log and settings stores.
 *
 * All queries and mutations run on [dispatcher]; observed queries are mapped to domain models.
 */
class SqlAssistantStore(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
) : AssistantRepository, ConnectionRepository, EgressLog, SettingsStore {

    /**
     * Built once from the driver; every query group below comes from this one instance, so
     * transactions can span assistant, connection, egress and setting queries alike.
     */
    private val db: AparteDatabase = AparteDatabase(driver)

    /**
     * New answers always begin in the "STREAMING" status, and the Boolean code flag is stored as 1
     * or 0. The stored row is read back rather than built from the input, so column defaults and
     * the generated id appear in the result.
     */
    override suspend fun start(message: NewAssistantMessage): AssistantMessage = withContext(dispatcher) {
        db.transactionWithResult {
            db.assistantQueries.insert(
                meeting_id = message.meetingId.value,
                anchor_ms = message.anchorMs,
                skill_id = message.skillId,
                skill_version = message.skillVersion.toLong(),
                question = message.question,
                connection_id = message.connectionId,
                provider_label = message.providerLabel,
                model = message.model,
                status = "STREAMING",
                created_at = message.createdAtEpochMs,
                code = if (message.code) 1L else 0L,
                title = message.title,
            )
            // Read in the same transaction as the insert, so the id looked up belongs to the row
            // just written; the byId read that follows throws if no row matches.
            val id = db.assistantQueries.lastId().executeAsOne()
            db.assistantQueries.byId(id).executeAsOne().toMessage()
        }
    }

    /**
     * Reuses an existing row for a new run: it replaces the version, connection, label and model
     * and puts the status back to "STREAMING". Nothing tells the caller whether a row with that id
     * existed.
     */
    override suspend fun restart(
        id: Long,
        skillVersion: Int,
        connectionId: Long?,
        providerLabel: String,
        model: String,
    ) {
        withContext(dispatcher) {
            db.assistantQueries.restart(
                skill_version = skillVersion.toLong(),
                connection_id = connectionId,
                provider_label = providerLabel,
                model = model,
                status = "STREAMING",
                id = id,
            )
        }
    }

    /**
     * Overwrites only content_text; the status and token counts stay as they were until complete
     * is called.
     */
    override suspend fun setText(id: Long, text: String) {
        withContext(dispatcher) {
            db.assistantQueries.setText(content_text = text, id = id)
        }
    }

    /**
     * Stores the status as the enum's name, which toMessage matches back by name when reading the
     * row.
     */
    override suspend fun complete(id: Long, result: AssistantResult) {
        withContext(dispatcher) {
            db.assistantQueries.complete(
                content_text = result.text,
                content_json = result.json,
                status = result.status.name,
                error = result.error,
                input_tokens = result.inputTokens,
                output_tokens = result.outputTokens,
                id = id,
            )
        }
    }

    override suspend fun message(id: Long): AssistantMessage? = withContext(dispatcher) {
        db.assistantQueries.byId(id).executeAsOneOrNull()?.toMessage()
    }

    /**
     * Each notification re-runs forMeeting on the dispatcher and maps every row again, so
     * subscribers always get the whole list, not a diff.
     */
    override fun observeMessages(meetingId: MeetingId): Flow<List<AssistantMessage>> =
        db.assistantQueries.forMeeting(meetingId.value).asFlow().mapToList(dispatcher)
            .map { rows -> rows.map { it.toMessage() } }

    override suspend fun delete(id: Long) {
        withContext(dispatcher) {
            db.assistantQueries.delete(id)
        }
    }

    /**
     * Moves every row still in "STREAMING" to "FAILED" with the given error and returns how many
     * rows changed. changes() is read inside the same transaction, so the count belongs to this
     * update; for example, three answers left streaming give 3.
     */
    override suspend fun failStreaming(error: String): Int = withContext(dispatcher) {
        db.transactionWithResult {
            db.assistantQueries.failStreaming("FAILED", error, "STREAMING")
            db.assistantQueries.changes().executeAsOne().toInt()
        }
    }

    /**
     * enabledModels is encoded as a JSON array with the shared lenient Json, then read back
     * through the same lastId and byId path as start.
     */
    override suspend fun add(connection: NewConnection): StoredConnection = withContext(dispatcher) {
        db.transactionWithResult {
            db.connectionQueries.insert(
                kind = connection.kind,
                display_name = connection.displayName,
                base_url = connection.baseUrl,
                secret_ref = connection.secretRef,
                enabled_models_json = json.encodeToString(ListSerializer(StoredModel.serializer()), connection.enabledModels),
                default_model = connection.defaultModel,
                consent_at = connection.consentAtEpochMs,
                created_at = connection.createdAtEpochMs,
            )
            val id = db.connectionQueries.lastId().executeAsOne()
            db.connectionQueries.byId(id).executeAsOne().toConnection()
        }
    }

    /**
     * Only the display name, base URL, model list and default model are written. Kind, secretRef,
     * consent time and creation time keep their stored values whatever the passed object holds.
     */
    override suspend fun update(connection: StoredConnection) {
        withContext(dispatcher) {
            db.connectionQueries.update(
                display_name = connection.displayName,
                base_url = connection.baseUrl,
                enabled_models_json = json.encodeToString(ListSerializer(StoredModel.serializer()), connection.enabledModels),
                default_model = connection.defaultModel,
                id = connection.id,
            )
        }
    }

    override suspend fun connection(id: Long): StoredConnection? = withContext(dispatcher) {
        db.connectionQueries.byId(id).executeAsOneOrNull()?.toConnection()
    }

    override suspend fun connections(): List<StoredConnection> = withContext(dispatcher) {
        db.connectionQueries.all().executeAsList().map { it.toConnection() }
    }

    override fun observeConnections(): Flow<List<StoredConnection>> =
        db.connectionQueries.all().asFlow().mapToList(dispatcher)
            .map { rows -> rows.map { it.toConnection() } }

    override suspend fun remove(id: Long) {
        withContext(dispatcher) {
            db.connectionQueries.delete(id)
        }
    }

    override suspend fun record(entry: NewEgress) {
        withContext(dispatcher) {
            db.egressQueries.insert(
                connection_label = entry.connectionLabel,
                meeting_id = entry.meetingId?.value,
                meeting_title = entry.meetingTitle,
                skill_id = entry.skillId,
                model = entry.model,
                chars_sent = entry.charsSent,
                input_tokens = entry.inputTokens,
                output_tokens = entry.outputTokens,
                created_at = entry.createdAtEpochMs,
                context_chars = entry.contextChars,
                memory_chars = entry.memoryChars,
                files_sent = entry.filesSent,
                redactions = entry.redactions,
                injections = entry.injections,
                kind = entry.kind.id,
                detail = entry.detail,
            )
        }
    }

    override fun observeRecent(limit: Long): Flow<List<EgressEntry>> =
        db.egressQueries.recent(limit).asFlow().mapToList(dispatcher)
            .map { rows -> rows.map { it.toEntry() } }

    /**
     * A null kind means no filter and delegates to the plain recent query, so both overloads give
     * the same result for null.
     */
    override fun observeRecent(kind: EgressKind?, limit: Long): Flow<List<EgressEntry>> =
        if (kind == null) observeRecent(limit)
        else db.egressQueries.recentOf(kind.id, limit).asFlow().mapToList(dispatcher)
            .map { rows -> rows.map { it.toEntry() } }

    /**
     * Only entries whose meeting_id equals this meeting are emitted; entries recorded with a null
     * meetingId never appear here.
     */
    override fun observeMeeting(meetingId: MeetingId): Flow<List<EgressEntry>> =
        db.egressQueries.forMeeting(meetingId.value).asFlow().mapToList(dispatcher)
            .map { rows -> rows.map { it.toEntry() } }

    override suspend fun get(key: String): String? = withContext(dispatcher) {
        db.settingQueries.get(key).executeAsOneOrNull()
    }

    /**
     * Emits null while the key is absent, and emits again when a set call inserts or deletes that
     * key.
     */
    override fun observe(key: String): Flow<String?> =
        db.settingQueries.get(key).asFlow().mapToOneOrNull(dispatcher)

    /**
     * A null value deletes the row instead of storing a null, so a later get returns null the same
     * way it does for a key that was never set.
     */
    override suspend fun set(key: String, value: String?) {
        withContext(dispatcher) {
            if (value == null) db.settingQueries.delete(key) else db.settingQueries.put(key, value)
        }
    }

    /**
     * A status string that matches no enum name falls back to DONE rather than throwing; for
     * example, a stored "PAUSED" would be read as DONE.
     */
    private fun Assistant_message.toMessage() = AssistantMessage(
        id = id,
        meetingId = MeetingId(meeting_id),
        anchorMs = anchor_ms,
        skillId = skill_id,
        skillVersion = skill_version.toInt(),
        question = question,
        connectionId = connection_id,
        providerLabel = provider_label,
        model = model,
        text = content_text,
        json = content_json,
        status = AssistantStatus.entries.firstOrNull { it.name == status } ?: AssistantStatus.DONE,
        error = error,
        inputTokens = input_tokens,
        outputTokens = output_tokens,
        createdAtEpochMs = created_at,
        code = code != 0L,
        title = title,
    )

    /**
     * Decoding ignores unknown keys in the stored JSON, but a string that is not a valid list of
     * StoredModel still throws when the row is read.
     */
    private fun Provider_connection.toConnection() = StoredConnection(
        id = id,
        kind = kind,
        displayName = display_name,
        baseUrl = base_url,
        secretRef = secret_ref,
        enabledModels = json.decodeFromString(ListSerializer(StoredModel.serializer()), enabled_models_json),
        defaultModel = default_model,
        consentAtEpochMs = consent_at,
    )

    /**
     * A null meeting_id stays null instead of being wrapped, so egress entries not tied to a
     * meeting map cleanly.
     */
    private fun Egress_log.toEntry() = EgressEntry(
        id = id,
        connectionLabel = connection_label,
        meetingId = meeting_id?.let(::MeetingId),
        meetingTitle = meeting_title,
        skillId = skill_id,
        model = model,
        charsSent = chars_sent,
        inputTokens = input_tokens,
        outputTokens = output_tokens,
        createdAtEpochMs = created_at,
        contextChars = context_chars,
        memoryChars = memory_chars,
        filesSent = files_sent,
        redactions = redactions,
        injections = injections,
        kind = EgressKind.of(kind),
        detail = detail,
    )

    private companion object {
        // One shared lenient Json instance is used for both encoding in add and update and
        // decoding in toConnection.
        private val json = Json { ignoreUnknownKeys = true }
    }
}
