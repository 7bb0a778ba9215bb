package com.dralevo.aparte.core.sync

import com.dralevo.aparte.core.common.MarkdownMerge
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class SyncEngine(
    private val clock: WallClock,
    private val parkBytes: Long,
    private val db: AparteDatabase,
    private val ledger: Ledger,
    private val records: DatabaseRecords,
    private val files: FolderRecords,
    private val notes: NoteRecords,
) : SyncControl {

    private var filesChanged = false // did this cycle change files
    private var memoryMerge: Pair<String, String>? = null // kept and losing text of a two-device memory merge
    // Checked by unpark between batches and rows.
    @Volatile private var stopped = false

    /** Merges the shared memory text and history of the local and incoming records into [merged]. */
    private fun mergeMemory(
        ancestor: LedgerEntry?,
        local: Map<String, JsonElement>?,
        remote: Map<String, JsonElement>,
        merged: MutableMap<String, JsonElement>,
        winners: MutableMap<String, KeyState>,
    ) {
        val myText = RecordFields.text(local?.get("text"))
        val theirText = RecordFields.text(remote["text"])
        val keptText = RecordFields.text(merged["text"])
        // With a pending local text change, the losing side counts only if it adds to the kept text.
        val counterpart = if (keptText != null && myText != null && theirText != null &&
            myText != theirText && ancestor?.keys?.get("text")?.pending == true
        ) {
            val loser = if (keptText == myText) theirText else myText
            // Of the two differing texts, the one not kept is the loser, and it counts only if its
            // union with the kept text adds something.
            loser.takeIf { MarkdownMerge.union(keptText, it) != keptText }
        } else {
            null
        }
        // The counterpart is also logged as a history entry, so it survives even when the union is
        // rejected by the cap.
        val cloudDiamond = counterpart?.let { memoryEntry(clock.epochMillis(), OTHER_DEVICE, it) }

        // The union replaces the text only while it fits under the size cap.
        if (keptText != null && counterpart != null) {
            val adopted = MarkdownMerge.union(keptText, counterpart)
            // Above 8000 characters the kept text stays unchanged, but memoryMerge still records
            // the pair.
            if (adopted.length <= 8000) {
                merged["text"] = JsonPrimitive(adopted)
                winners["text"] = KeyState("", clock.epochMillis(), true)
            }
            memoryMerge = keptText to counterpart
        }
        // History keeps the 20 newest distinct entries of both sides.
        val unioned = (history(local?.get("history")) + history(remote["history"]) + listOfNotNull(cloudDiamond))
            .distinctBy { it.toString() }
            .sortedByDescending { (it["at"] as? JsonPrimitive)?.longOrNull ?: 0L }
            .take(20)
        val mergedHistory = JsonArray(unioned)
        // Adopt only a real change.
        if (mergedHistory != remote["history"]) {
            merged["history"] = mergedHistory
            winners["history"] = KeyState("", clock.epochMillis(), true)
        }
    }

    /** The entries array of a JsonElement history column. */
    private fun history(el: JsonElement?): List<JsonObject> = (el as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

    /** Removes a cloud-deleted record locally and drops its ledger row. */
    private fun removeRemote(name: String) {
        val entry = ledger.byName(name) ?: return
        // A "dup:" entry deletes nothing locally, and since it returns early, meeting cleanup
        // never runs for it.
        if (entry.key.startsWith("dup:")) { // duplicates only leave the ledger
            ledger.remove(name)
            return
        }
        when (entry.type) {
            RecordType.MEMORY -> {} // memory is not deleted locally
            RecordType.SKILL_FILE, RecordType.TYPE_FILE, RecordType.TEMPLATE_FILE -> {
                files.delete(entry.type, entry.key)
                filesChanged = true
            }
            RecordType.PAGE, RecordType.ATTACHMENT -> {
                notes.delete(entry.type, entry.key)
                filesChanged = true
            }
            else -> records.delete(entry.type, entry.key).forEach {
                db.syncQueries.clearChange(it.entity, it.uid)
            }
        }
        // A deleted meeting is marked as deleted and takes its child ledger rows with it.
        if (entry.type == RecordType.MEETING) {
            db.syncQueries.markDeleted(entry.name)
            // Child ledger rows go first; the meeting's own row is removed last.
            ledger.children(entry.name).forEach { ledger.remove(it.name) }
        }
        ledger.remove(name)
    }


    /** Stores a record that cannot be applied yet, unless the parked bytes would exceed [parkBytes]. */
    @OptIn(ExperimentalEncodingApi::class)
    private fun park(record: CloudRecord): Received {
        // Field values and system fields are stored as base64 strings.
        val payload = buildJsonObject {
            put("name", JsonPrimitive(record.name))
            put("type", JsonPrimitive(record.type))
            put("fields", JsonObject(record.fields.mapValues { JsonPrimitive(Base64.encode(it.value)) }))
            put("system", record.systemFields?.let { JsonPrimitive(Base64.encode(it)) } ?: JsonNull)
        }.toString().encodeToByteArray()
        // The new payload counts against the limit, so a total exactly equal to parkBytes is still
        // accepted.
        if (db.syncQueries.parkedBytes().executeAsOne() + payload.size > parkBytes) return Received.REFUSED
        db.syncQueries.park(record.name, record.type, payload)
        return Received.PARKED
    }

    /** Retries parked records in batches ordered by name; each row leaves the park before it is received. */
    private suspend fun unpark(lenient: Boolean) {
        var cursor = ""
        while (!stopped) {
            val batch = withDb { db.syncQueries.parkedAfter(cursor, 200).executeAsList() }
            if (batch.isEmpty()) return
            for (row in batch) {
                if (stopped) return
                // The row leaves the park before receive, so a record that fails or throws is not
                // retried again in this pass.
                withDb { db.syncQueries.unpark(row.name) }
                // An unreadable payload is dropped for good, because its row is already gone.
                val record = row.payload.parked() ?: continue
                isolated { receive(record, lenient) }
            }
            // Each query starts after the last name of this batch, so rows that receive parks
            // again during this pass are not fetched again.
            cursor = batch.last().name
        }
    }

    /** Reverses the park envelope; null when the payload cannot be read. */
    @OptIn(ExperimentalEncodingApi::class)
    private fun ByteArray.parked(): CloudRecord? = try {
        val obj = Json.parseToJsonElement(decodeToString()).jsonObject
        CloudRecord(
            name = obj.getValue("name").jsonPrimitive.content,
            type = obj.getValue("type").jsonPrimitive.content,
            fields = obj.getValue("fields").jsonObject.mapValues { Base64.decode(it.value.jsonPrimitive.content) },
            systemFields = (obj["system"] as? JsonPrimitive)?.takeIf { it.isString }?.let { Base64.decode(it.content) },
        )
    } catch (_: Throwable) { null }
}
