package com.dralevo.aparte.core.sync

import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.storage.Pages
import com.dralevo.aparte.core.storage.SqlNoteIndexStore
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pages and attachment chunks as sync records.
 */
internal class NoteRecords(
    private val db: AparteDatabase,
    private val notes: SyncNotes?,
    private val driver: SqlDriver,
) {
    /** The file listing held for one snapshot. */
    private var listing: List<SyncFile>? = null

    /** Content sha256 by file path, valid while size and modification time match. */
    private class Sum(val size: Long, val modifiedAt: Long, val sha: String)
    private val sums = mutableMapOf<String, Sum>()

    // --- Routing --------------------------------------------------------------

    val types: List<RecordType> =
        if (notes == null) emptyList()
        else listOf(RecordType.PAGE, RecordType.ATTACHMENT)

    private class Chunk(val page: String, val name: String, val index: Int)

    // --- Reading --------------------------------------------------------------

    /** An attachment on disk, and one still being staged in chunks. */
    private class Attached(val page: String, val name: String, val file: SyncFile)
    private class Staged(
        val page: String,
        val name: String,
        val sha: String,
        val count: Int,
        val size: Long,
        val dir: String,
        val parts: Set<Int>,
    )

    /**
     * Runs [block] with one file listing shared by every call inside it.
     */
    fun <T> snapshot(block: () -> T): T {
        listing = null
        listing = runCatching { notes?.files() }.getOrNull()
        /**
         * Clears the listing even when block throws, so later calls list afresh.
         */
        return try { block() } finally { listing = null }
    }

    /** Every live record key. Pages that cannot sync are not records. */
    fun keys(type: RecordType): List<String> {
        if (notes == null) return emptyList()
        return when (type) {
            // Rows whose uid breaks the rule produce no key.
            RecordType.PAGE -> db.pageQueries.syncRows().executeAsList()
                .map { it.uid }
                .filter { SyncRules.UID.matches(it) }
                .map { pageKey(it) }

            RecordType.ATTACHMENT -> {
                val files = files()
                // Every stored chunk, plus every chunk of a set still being staged.
                val local = attached(files).flatMap { a ->
                    (0 until count(a.file.size)).map { chunkKey(a.page, a.name, it) }
                }
                val incoming = staged(files).flatMap { s ->
                    (0 until s.count).map { chunkKey(s.page, s.name, it) }
                }
                (local + incoming).distinct()
            }

            else -> emptyList()
        }
    }

    /** The local form of one record. */
    fun read(type: RecordType, key: String): Local {
        val notes = notes ?: return Local.Skip
        return when (type) {
            RecordType.PAGE -> readPage(notes, pageUid(key))
            // A key that does not parse as a chunk is skipped.
            RecordType.ATTACHMENT -> chunk(key)?.let { readChunk(it) } ?: Local.Skip
            else -> Local.Skip
        }
    }

    /**
     * Streams one chunk from the file. Never holds a whole attachment, and never
     * trusts a stream that was interrupted or grew since its sha was taken.
     */
    fun data(key: String): JsonPrimitive? {
        val notes = notes ?: return null
        val chunk = chunk(key) ?: return null
        // Only an assembled file is served, never a staged part.
        val file = attached(files()).firstOrNull { it.page == chunk.page && it.name == chunk.name }?.file
            ?: return null
        val cached = sums[file.path]
        // Serves only a file whose digest an earlier read cached at the same size and modification
        // time, so the bytes sent match the sha already announced for them.
        if (cached == null || cached.size != file.size || cached.modifiedAt != file.modifiedAt) return null

        // Chunk 2 starts at 1,048,576. For a 1,200,000-byte file it wants the last 151,424 bytes.
        val offset = chunk.index.toLong() * 524288
        val want = minOf(524288L, file.size - offset).toInt()
        // A negative length means the index lies past the end of the file.
        if (want < 0 || cached.sha.isEmpty()) return null
        val bytes = if (want == 0) ByteArray(0) else notes.read(file.path, offset, want) ?: return null
        // A short read means the file changed or the stream broke, so nothing is sent.
        if (bytes.size != want) return null
        return JsonPrimitive(Base64.Default.encode(bytes))
    }

    // --- Writing --------------------------------------------------------------

    /**
     * `lenient` writes a page even when its group is not known yet.
     */
    fun write(type: RecordType, key: String, body: Map<String, JsonElement>, lenient: Boolean): WriteResult {
        val notes = notes ?: return WriteResult.DROPPED
        // Any write may change the files, so the held listing is dropped.
        listing = null
        return when (type) {
            RecordType.PAGE -> writePage(notes, pageUid(key), body, lenient)
            RecordType.ATTACHMENT -> writeChunk(notes, key, body)
            else -> WriteResult.DROPPED
        }
    }

    fun delete(type: RecordType, key: String) {
        val notes = notes ?: return
        // Deletes change the files, so the held listing is dropped.
        listing = null
        when (type) {
            RecordType.PAGE -> {
                val uid = pageUid(key)
                if (!SyncRules.UID.matches(uid)) return
                db.pageQueries.deleteByUid(uid)
                // The page file, a folder of the same name, and its staged chunks.
                notes.delete(markdown(uid))
                notes.delete(uid)
                notes.delete("$STAGING/$uid")
            }

            RecordType.ATTACHMENT -> {
                val chunk = chunk(key) ?: return
                // Only chunk 0 deletes the whole attachment.
                if (chunk.index != 0) return
                notes.delete("${chunk.page}/${chunk.name}")
                notes.delete(stagingFolder(chunk.page, chunk.name))
            }

            else -> {}
        }
    }

    fun modifiedAt(type: RecordType, key: String): Long? = when (type) {
        RecordType.PAGE -> db.pageQueries.syncByUid(pageUid(key)).executeAsOneOrNull()?.updated_at
        // The file's modification time. Null while the attachment exists only as staged parts.
        RecordType.ATTACHMENT -> {
            val chunk = chunk(key)
            chunk?.let { c ->
                attached(files()).firstOrNull { it.page == c.page && it.name == c.name }?.file?.modifiedAt
            }
        }
        else -> null
    }

    /** Changes whenever the page rows or the file listing change. */
    fun fingerprint(): Int {
        val notes = notes ?: return 0
        val pages = db.pageQueries.syncRows().executeAsList()
        // Lists directly, not through the held listing. A failed listing hashes as empty.
        val files = runCatching { notes.files() }.getOrDefault(emptyList())
            .map { Triple(it.path, it.size, it.modifiedAt) }
        return listOf(pages, files).hashCode()
    }

    /**
     * Local data that can never leave this device.
     */
    fun oversized(): Int {
        val notes = notes ?: return 0
        val files = files()
        val attachments = files.count { f ->
            val parts = f.path.split('/')
            parts.size == 2 && SyncRules.UID.matches(parts[0]) && SyncRules.ATTACHMENT.matches(parts[1]) &&
                f.size > 2_147_483_648L
        }
        // A page over the byte budget is only "too large" once a read has decoded
        // that many characters.
        val pages = files.count { f ->
            val uid = f.path.substringBeforeLast(".md")
            // The path must be exactly `<uid>.md` for a page that has a row. 600,001 bytes of
            // two-byte characters decode to about 300,000 characters, which still fits.
            f.size > 600_000L && SyncRules.UID.matches(uid) && f.path == markdown(uid) &&
                db.pageQueries.syncByUid(uid).executeAsOneOrNull() != null &&
                (notes.read(f.path)?.decodeToString()?.length ?: 0) > 600_000
        }
        return attachments + pages
    }

    // --- Pages ----------------------------------------------------------------

    private fun readPage(notes: SyncNotes, uid: String): Local {
        if (!SyncRules.UID.matches(uid)) return Local.Skip
        val row = db.pageQueries.syncByUid(uid).executeAsOneOrNull() ?: return Local.Missing

        // A missing file reads as empty text.
        val body = notes.read(markdown(uid))?.decodeToString().orEmpty()
        // Over 600,000 characters or a title over 120 gives Skip, not Missing.
        if (body.length > 600_000 || row.title.length > 120) return Local.Skip

        // A group uid that breaks the rule is sent as null.
        val group = row.group_uid?.takeIf { SyncRules.UID.matches(it) }
        val content = mapOf(
            "title" to JsonPrimitive(row.title),
            "kind" to JsonPrimitive(row.kind),
            "group" to (group?.let { JsonPrimitive(it) } ?: JsonNull),
            "createdAt" to JsonPrimitive(row.created_at),
            "updatedAt" to JsonPrimitive(row.updated_at),
            "text" to JsonPrimitive(body),
        )
        return Local.Found(LocalRecord(RecordType.PAGE, pageKey(uid), uid, null, content))
    }

    private fun writePage(
        notes: SyncNotes, uid: String, body: Map<String, JsonElement>, lenient: Boolean,
    ): WriteResult {
        if (!SyncRules.UID.matches(uid)) return WriteResult.DROPPED

        val title = RecordFields.text(body["title"]) ?: return WriteResult.DROPPED
        val kind = RecordFields.text(body["kind"]) ?: PLAIN

        val groupUid = RecordFields.text(body["group"])
        val group = groupUid?.let { db.syncQueries.groupIdByUid(it).executeAsOneOrNull() }
        if (groupUid != null && group == null) {
            // Park until the group arrives, unless forced through.
            if (!lenient) return WriteResult.PARKED
        }

        val existing = db.pageQueries.syncByUid(uid).executeAsOneOrNull()
        // A row with no timestamps would land at 0 and never surface.
        val createdAt = RecordFields.long(body["createdAt"]) ?: existing?.created_at ?: 0L
        // Falls back to the existing time, then to createdAt.
        var updatedAt = RecordFields.long(body["updatedAt"]) ?: existing?.updated_at ?: createdAt

        // A new page without text starts empty; an update without text keeps the file.
        val text = RecordFields.text(body["text"]) ?: if (existing == null) "" else null
        if (text != null) {
            val prior = notes.read(markdown(uid))?.decodeToString()
            // Identical text is not rewritten and does not move the time.
            if (prior != text) {
                notes.write(markdown(uid), text.encodeToByteArray())
                // A changed text must not lose to the existing row's time, so
                // step past it.
                if (existing != null && updatedAt <= existing.updated_at) {
                    updatedAt = existing.updated_at + 1
                }
            }
        }

        if (existing == null) {
            db.pageQueries.insert(uid, title, kind, group, createdAt, updatedAt)
        } else {
            db.pageQueries.syncUpdate(title, kind, group, createdAt, updatedAt, uid)
        }
        // The file is truth.
        val truth = text ?: notes.read(markdown(uid))?.decodeToString()
        val locked = Pages.isLocked(truth)
        db.pageQueries.syncSetLocked(if (locked) 1 else 0, uid)
        // Compacts only when an unlocked page becomes locked, not on every write of a locked page.
        if (locked && existing != null && existing.locked == 0L) {
            // A page turned secret. Push its words out of the page view and the
            // search index.
            SqlNoteIndexStore.compact(driver)
        }

        return WriteResult.WRITTEN
    }

    // --- Attachments ------------------------------------------------------------
    //
    // Attachments travel in 512 KiB chunks.

    private fun readChunk(chunk: Chunk): Local {
        val files = files()
        val staged = staged(files).firstOrNull { it.page == chunk.page && it.name == chunk.name }
        // While a set is staging, it answers for its indices in place of the file on disk.
        if (staged != null && chunk.index < staged.count) {
            // A chunk not yet staged must not claim to be here.
            if (chunk.index !in staged.parts) return Local.Skip
            return Local.Found(chunkRecord(chunk, staged.count, staged.size, staged.sha))
        }

        val file = attached(files).firstOrNull { it.page == chunk.page && it.name == chunk.name }?.file
            ?: return Local.Missing
        val count = count(file.size)
        if (chunk.index >= count) return Local.Missing

        // No digest means we cannot send this stream. Retry, never tombstone.
        val sha = sum(file) ?: return Local.Skip
        return Local.Found(chunkRecord(chunk, count, file.size, sha))
    }

    private fun chunkRecord(chunk: Chunk, count: Int, size: Long, sha: String) =
        LocalRecord(
            RecordType.ATTACHMENT,
            chunkKey(chunk.page, chunk.name, chunk.index),
            null,
            null,
            mapOf(
                "page" to JsonPrimitive(chunk.page),
                "file" to JsonPrimitive(chunk.name),
                "index" to JsonPrimitive(chunk.index),
                "count" to JsonPrimitive(count),
                "size" to JsonPrimitive(size),
                "sha" to JsonPrimitive(sha),
            ),
        )

    private fun writeChunk(notes: SyncNotes, key: String, body: Map<String, JsonElement>): WriteResult {
        val chunk = chunk(key) ?: return WriteResult.DROPPED
        // No bytes to store.
        val encoded = RecordFields.text(body["data"]) ?: return WriteResult.WRITTEN
        // A chunk without its count, size and digest is dropped.
        val count = RecordFields.long(body["count"])?.toInt() ?: return WriteResult.DROPPED
        val size = RecordFields.long(body["size"]) ?: return WriteResult.DROPPED
        val sha = RecordFields.text(body["sha"]) ?: return WriteResult.DROPPED
        // Rejects a count that disagrees with the size, so a set can never wait for parts that
        // cannot exist.
        if (count != count(size) || chunk.index >= count) return WriteResult.DROPPED

        val bytes = runCatching { Base64.Default.decode(encoded) }.getOrNull() ?: return WriteResult.DROPPED
        // A chunk that disagrees with its own claim about the page is not ours to keep.
        val offset = chunk.index.toLong() * 524288
        // Every chunk but the last carries exactly 524,288 bytes. In a 1,200,000-byte file, chunk
        // 2 must carry 151,424.
        if (bytes.size.toLong() != minOf(524288L, size - offset)) return WriteResult.DROPPED

        val target = "${chunk.page}/${chunk.name}"
        // Already on disk with this content.
        val file = attached(notes.files()).firstOrNull { it.page == chunk.page && it.name == chunk.name }?.file
        // Content already on disk is accepted without staging anything.
        if (file != null && file.size == size && sum(file) == sha) return WriteResult.WRITTEN

        val folder = stagingFolder(chunk.page, chunk.name)
        // Each digest stages in its own folder, so parts of two versions never mix.
        val dir = "$folder/$sha"
        // Drop sets staged for another version of this attachment.
        staged(notes.files())
            .filter { it.page == chunk.page && it.name == chunk.name && it.sha != sha }
            .forEach { notes.delete(it.dir) }

        // Every part rewrites the same meta, so any part that lands first creates it.
        notes.write("$dir/$META", "${chunk.name}\n$count\n$size".encodeToByteArray())
        notes.write("$dir/${chunk.index}", bytes)

        // Lists again so the part just written counts toward completion.
        val set = staged(notes.files()).firstOrNull { it.dir == dir } ?: return WriteResult.WRITTEN
        // Parts are limited to 0 until count, so a full set has every index exactly once.
        if (set.parts.size == count) assemble(notes, set, target)

        // The listing is stale after this write.
        listing = null
        return WriteResult.WRITTEN
    }

    /**
     * Stitches the staged parts into the target, checks the digest, and deletes
     * the set either way.
     */
    private fun assemble(notes: SyncNotes, set: Staged, target: String) {
        val temp = "${set.dir}/$ASSEMBLED"
        // Clears an earlier attempt's output, which would otherwise be appended to.
        notes.delete(temp)
        // An empty file, so appending builds the result from zero. A one-chunk empty attachment
        // assembles to zero bytes.
        notes.write(temp, ByteArray(0))
        for (i in 0 until set.count) {
            val bytes = notes.read("${set.dir}/$i")
            if (bytes == null) {
                // A part we cannot read is a set that lies.
                notes.delete(set.dir)
                return
            }
            notes.append(temp, bytes)
        }
        val sha = notes.sha256(temp)?.let { hex(it) }
        // Both digests are lower-case hex, and any mismatch discards the whole set.
        if (sha != set.sha) {
            notes.delete(set.dir)
            return
        }
        notes.move(temp, target)
        // Deletes every staged version of this name, not just this set.
        notes.delete(stagingFolder(set.page, set.name))
    }

    private fun staged(files: List<SyncFile>): List<Staged> {
        val notes = notes ?: return emptyList()
        return files.filter { it.path.startsWith("$STAGING/") }
            .groupBy { it.path.substringBeforeLast('/') }
            .mapNotNull { (dir, siblings) ->
                val parts = dir.split('/')
                // Only `.sync/<page>/<name key>/<sha>` folders hold sets, and part files sit
                // directly inside them.
                if (parts.size != 4) return@mapNotNull null
                val (_, page, key, sha) = parts
                if (!SyncRules.UID.matches(page) || !SyncRules.SHA.matches(sha)) return@mapNotNull null
                // Checks the listing for meta before paying for a read.
                if (siblings.none { it.path.endsWith("/$META") }) return@mapNotNull null
                val meta = notes.read("$dir/$META")?.decodeToString()?.lines() ?: return@mapNotNull null
                val name = meta.getOrNull(0)?.takeIf { SyncRules.ATTACHMENT.matches(it) } ?: return@mapNotNull null
                val count = meta.getOrNull(1)?.toIntOrNull() ?: return@mapNotNull null
                val size = meta.getOrNull(2)?.toLongOrNull() ?: return@mapNotNull null
                // The folder must be the one this name stages into.
                if (stagingFolder(page, name) != "$STAGING/$page/$key") return@mapNotNull null
                // Only indices we could accept, or a hostile part makes a set that never completes.
                val indices = siblings.mapNotNull { it.path.substringAfterLast('/').toIntOrNull() }
                    .filter { it in 0 until count }.toSet()
                Staged(page, name, sha, count, size, dir, indices)
            }
    }

    /**
     * Uses the listing held by snapshot, else lists now. A failed listing reads as no files.
     */
    private fun files(): List<SyncFile> = listing ?: runCatching { notes?.files() }.getOrNull().orEmpty()

    private fun attached(files: List<SyncFile>): List<Attached> =
        files.mapNotNull { f ->
            val parts = f.path.split('/')
            if (parts.size != 2 || !SyncRules.UID.matches(parts[0]) || !SyncRules.ATTACHMENT.matches(parts[1])) return@mapNotNull null
            // Files over 2 GiB are not attachments here. [oversized] counts them instead.
            if (f.size > 2_147_483_648L) return@mapNotNull null
            Attached(parts[0], parts[1], f)
        }

    /**
     * The file's sha256 in hex, remembered by (size, mtime) so it is paid once.
     */
    private fun sum(file: SyncFile): String? {
        sums[file.path]?.let { s ->
            if (s.size == file.size && s.modifiedAt == file.modifiedAt) return s.sha
        }
        // A failed digest is not cached, so the next call tries again.
        val sha = hex(notes?.sha256(file.path) ?: return null)
        sums[file.path] = Sum(file.size, file.modifiedAt, sha)
        return sha
    }

    // --- Keys -----------------------------------------------------------------

    private fun chunk(key: String): Chunk? {
        if (!key.startsWith("$ATTACHMENT_PREFIX")) return null
        val rest = key.removePrefix("$ATTACHMENT_PREFIX")
        val page = rest.substringBefore('/')
        // The name runs to the last '#', so a name may itself contain '#'.
        val name = rest.substringAfter('/').substringBeforeLast('#')
        val index = rest.substringAfterLast('#').toIntOrNull() ?: return null
        // Up to 4096 chunks of 524,288 bytes covers exactly 2,147,483,648 bytes, the same cap
        // [attached] applies, so a file of that size has indices 0 to 4095.
        if (!SyncRules.UID.matches(page) || !SyncRules.ATTACHMENT.matches(name) || index !in 0 until 4096) return null
        return Chunk(page, name, index)
    }

    /** `.sync/<page>/<16 hex of the name>`. The full name is inside `meta`, readable on its own. */
    private fun stagingFolder(page: String, name: String): String =
        "$STAGING/$page/${hex(Codec.sha256(name.encodeToByteArray())).take(NAME_KEY)}"

    companion object {
        /** Folder where incoming attachment chunks are staged. */
        const val STAGING = ".sync"

        private const val META = "meta"
        private const val ASSEMBLED = "assembled"
        private const val PLAIN = "plain"

        /** Hex digits of the name's digest used for a staging folder. */
        private const val NAME_KEY = 16

        private const val PAGE_PREFIX = "page:"
        private const val ATTACHMENT_PREFIX = "attachment:"

        fun pageKey(uid: String) = "$PAGE_PREFIX$uid"
        fun pageUid(key: String) = key.removePrefix(PAGE_PREFIX)

        fun chunkKey(page: String, name: String, index: Int) = "$ATTACHMENT_PREFIX$page/$name#$index"

        /** An empty file is still one chunk, and must still exist on the other end. */
        fun count(size: Long): Int = maxOf(1L, (size + 524288 - 1) / 524288).toInt()

        /** The file a page is stored as. */
        fun markdown(uid: String) = "$uid.md"

        fun hex(bytes: ByteArray): String =
            bytes.joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }
    }
}
