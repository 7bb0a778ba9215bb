/*
 * Stores pages as database rows, with each page's body text kept in a file named from its uid, and
 * runs every query and file access on the given dispatcher. Creating a page writes the body file
 * first and then inserts the row inside a transaction. Edits rewrite the file and move the row's
 * updated_at forward. A page's lock state lives both in the row flag and in the text itself, as
 * judged by Pages.isLocked, and the mutators refuse writes that would make the two disagree.
 * observe re-emits the full list whenever the page query is notified of a change, while the other
 * reads query once.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * SQLDelight-backed [PageRepository]: page rows live in the database, page
 * bodies in [files]. [newUid] supplies the uid of each new page.
 */
class SqlPageRepository(
    private val driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
    private val files: PageFiles,
    private val newUid: () -> String = { Pages.uid() },
) : PageRepository {

    private val db = AparteDatabase(driver)
    private val queries get() = db.pageQueries

    override fun observe(): Flow<List<Page>> =
        queries.all().asFlow().mapToList(dispatcher).map { rows -> rows.map { it.toPage() } }

    override suspend fun pages(): List<Page> = withContext(dispatcher) {
        queries.all().executeAsList().map { it.toPage() }
    }

    override suspend fun page(id: Long): Page? = withContext(dispatcher) {
        queries.byId(id).executeAsOneOrNull()?.toPage()
    }

    override suspend fun create(
        title: String, kind: PageKind, groupId: Long?, text: String, now: Long,
    ): Page? {
        // A title that Pages.title rejects returns null before any file or row is written.
        val clean = Pages.title(title) ?: return null
        return withContext(dispatcher) {
            // The uid is generated before the transaction so the body file can be written under
            // its name before the row exists.
            val uid = newUid()
            files.write(Pages.file(uid), Pages.normalize(text))
            db.transactionWithResult {
                // An unknown groupId is dropped to null, and the page is created without a group
                // instead of failing.
                val grp = groupId?.takeIf { db.meetingGroupQueries.exists(it).executeAsOne() > 0L }
                queries.insert(uid, clean, kind.id, grp, now, now)
                // lastId runs in the same transaction as the insert, so it reads back the row just
                // added.
                queries.byId(queries.lastId().executeAsOne()).executeAsOneOrNull()?.toPage()
            }
        }
    }

    override suspend fun text(id: Long): String = withContext(dispatcher) {
        val row = queries.byId(id).executeAsOneOrNull() ?: return@withContext ""
        // Both a set row flag and text that reads as locked yield "", as does a missing file.
        if (row.locked != 0L) ""
        else files.read(Pages.file(row.uid)).orEmpty().takeUnless { Pages.isLocked(it) }.orEmpty()
    }

    override suspend fun rawText(id: Long): String = withContext(dispatcher) {
        val row = queries.byId(id).executeAsOneOrNull() ?: return@withContext ""
        // The lock flag is ignored here, and the file is returned exactly as stored.
        files.read(Pages.file(row.uid)).orEmpty()
    }

    override suspend fun save(id: Long, text: String, now: Long): Boolean = withContext(dispatcher) {
        val row = queries.byId(id).executeAsOneOrNull() ?: return@withContext false
        // Refused while the page is locked or the new text is locked.
        if (row.locked != 0L || Pages.isLocked(text)) return@withContext false
        files.write(Pages.file(row.uid), Pages.normalize(text))
        // updated_at only moves forward: with a stored updated_at of 100 and now of 90, the row is
        // stamped 101.
        queries.touch(maxOf(now, row.updated_at + 1), id)
        true
    }

    override suspend fun saveRaw(id: Long, text: String, locked: Boolean, now: Long): Boolean =
        withContext(dispatcher) {
            val row = queries.byId(id).executeAsOneOrNull() ?: return@withContext false
            // The lock bit must agree with the text: a text/flag mismatch is
            // refused outright.
            if (locked != Pages.isLocked(text)) return@withContext false
            // Locked text is written as-is; unlocked text is normalized.
            files.write(Pages.file(row.uid), if (locked) text else Pages.normalize(text))
            // Stamp forward like the other content-changing mutators.
            queries.setLocked(if (locked) 1L else 0L, maxOf(now, row.updated_at + 1), id)
            // Compact the note index only on the unlocked -> locked transition.
            if (locked && row.locked == 0L) SqlNoteIndexStore.compact(driver)
            true
        }

    override suspend fun rename(id: Long, title: String, now: Long): Boolean {
        val clean = Pages.title(title) ?: return false
        // Unlike save, the rename is stamped with now as given, without the forward-only
        // adjustment.
        withContext(dispatcher) { queries.rename(clean, now, id) }
        return true
    }

    override suspend fun setKind(id: Long, kind: PageKind) {
        withContext(dispatcher) { queries.setKind(kind.id, id) }
    }

    override suspend fun move(id: Long, groupId: Long?) = withContext(dispatcher) {
        // A group that does not exist leaves the page where it is.
        db.transaction {
            // Returning from the transaction lambda skips setGroup, while a null groupId always
            // passes and clears the page's group.
            if (groupId != null && db.meetingGroupQueries.exists(groupId).executeAsOne() == 0L) {
                return@transaction
            }
            queries.setGroup(groupId, id)
        }
    }

    override suspend fun delete(id: Long) {
        withContext<Unit>(dispatcher) {
            val row = queries.byId(id).executeAsOneOrNull() ?: return@withContext
            queries.delete(id)
            // The row is already deleted, so a failing file delete is swallowed and the removal
            // stands.
            runCatching { files.delete(Pages.file(row.uid)) }
        }
    }

    override fun eraseFiles() {
        // Any failure from clearing the files is swallowed.
        runCatching { files.clear() }
    }

    // Maps the generated row type to the domain Page, where any non-zero locked column becomes
    // true.
    internal fun com.dralevo.aparte.core.storage.db.Page.toPage() = Page(
        id = id,
        uid = uid,
        title = title,
        kind = PageKind.of(kind),
        groupId = group_id,
        createdAt = created_at,
        updatedAt = updated_at,
        locked = locked != 0L,
    )
}
