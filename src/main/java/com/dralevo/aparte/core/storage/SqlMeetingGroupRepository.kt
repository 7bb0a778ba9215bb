package com.dralevo.aparte.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** SQLDelight store for colour groups plus the saved-meeting assignment column. */
class SqlMeetingGroupRepository(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
    private val pageFiles: PageFiles? = null,
) : MeetingGroupRepository {
    private val db = AparteDatabase(driver)
    private val queries get() = db.meetingGroupQueries

    /** Flat rows mapped with folders, order and private numbers. */
    override fun observeGroups(): Flow<List<MeetingGroup>> =
        queries.all(::group).asFlow().mapToList(dispatcher)

    override suspend fun groups(): List<MeetingGroup> = withContext(dispatcher) {
        queries.all(::group).executeAsList()
    }

    override suspend fun create(name: String, now: Long, colorIndex: Int?, parentId: Long?): Long? {
        // A name rejected by clean returns null before any database work.
        val clean = MeetingGroups.clean(name) ?: return null
        return withContext(dispatcher) {
            db.transactionWithResult {
                val tree = tree()
                // Unknown or deleted parent: nothing is created.
                if (!tree.canCreateIn(parentId)) return@transactionWithResult null
                queries.insert(clean, MeetingGroups.color(colorIndex)?.toLong(), parentId, now)
                // Read in the same transaction as the insert, so this is the new group's id.
                queries.lastId().executeAsOne()
            }
        }
    }

    /**
     * A move whose target is a descendant — including dropping a folder onto
     * itself or into its own subtree — fails without any change.
     */
    override suspend fun moveFolder(id: Long, parentId: Long?): Boolean = withContext(dispatcher) {
        db.transactionWithResult {
            // One read serves both the node lookup and the tree, so the cycle check sees the same
            // rows it validates.
            val rows = queries.all(::group).executeAsList()
            val node = rows.firstOrNull { it.id == id } ?: return@transactionWithResult false
            // Staying under the same parent returns true and keeps the current order value.
            if (node.parentId == parentId) return@transactionWithResult true   // no-op
            val tree = tree(rows)
            if (!tree.canMove(id, parentId)) return@transactionWithResult false
            // The next order is read inside the transaction, so the moved folder lands last among
            // its new siblings.
            queries.setParent(parentId, queries.nextOrder(parentId).executeAsOne(), id)
            true
        }
    }

    override suspend fun contents(id: Long): FolderContents = withContext(dispatcher) {
        val ids = tree().subtree(id)
        // Unknown ids give an empty subtree and all-zero contents. Otherwise the subtree includes
        // the folder itself: a folder with two children gives three ids and two subfolders.
        if (ids.isEmpty()) return@withContext FolderContents()
        FolderContents(
            folders = ids.size - 1,
            meetings = queries.meetingsIn(ids).executeAsList().size,
            pages = db.pageQueries.inGroups(ids).executeAsList().size,
        )
    }

    /**
     * Deleting a subtree deletes its recordings and pages too. If the folder is
     * unknown or ANY meeting in the subtree is in [protect], nothing is deleted
     * and this returns false.
     */
    override suspend fun deleteTree(id: Long, protect: Set<MeetingId>): Boolean {
        // Rows are deleted and page uids collected inside one transaction; files are touched only
        // after it commits, so a failed file delete never leaves a row behind. Null means nothing
        // was deleted.
        val filesToDelete: List<String>? = withContext(dispatcher) {
            db.transactionWithResult {
                val ids = tree().subtree(id)
                if (ids.isEmpty()) return@transactionWithResult null
                val meetings = queries.meetingsIn(ids).executeAsList()
                if (meetings.any { MeetingId(it) in protect }) {
                    return@transactionWithResult null
                }
                val pages = db.pageQueries.inGroups(ids).executeAsList()
                meetings.forEach(db.meetingQueries::delete)
                pages.forEach { db.pageQueries.delete(it.id) }
                ids.asReversed().forEach(queries::delete)   // deepest first
                pages.map { it.uid }
            }
        }
        val files = filesToDelete ?: return false
        // Best-effort on disk: rows are the truth.
        files.forEach { runCatching { pageFiles?.delete(Pages.file(it)) } }
        return true
    }

    override suspend fun rename(id: Long, name: String): Boolean {
        val clean = MeetingGroups.clean(name) ?: return false
        withContext(dispatcher) { queries.rename(clean, id) }
        return true
    }

    override suspend fun setColor(id: Long, colorIndex: Int?) {
        withContext(dispatcher) {
            queries.setColor(MeetingGroups.color(colorIndex)?.toLong(), id)
        }
    }

    override suspend fun setCollapsed(id: Long, collapsed: Boolean) {
        withContext(dispatcher) {
            queries.setCollapsed(if (collapsed) 1L else 0L, id)
        }
    }

    override suspend fun setPrivateNumbers(id: Long, on: Boolean) {
        withContext(dispatcher) {
            queries.setPrivateNumbers(if (on) 1L else 0L, id)
        }
    }

    override suspend fun groupOf(meeting: MeetingId): Long? = withContext(dispatcher) {
        queries.groupOf(meeting.value).executeAsOneOrNull()
    }

    override suspend fun reorder(ids: List<Long>) = withContext(dispatcher) {
        db.transaction {
            val rows = queries.all(::group).executeAsList()
            val byId = rows.associate { it.id to it.parentId }
            // Visible order first, any omitted ids keep relative order at the end.
            val seq = ids.distinct().filter(byId::containsKey) + rows.map { it.id }.filterNot(ids::contains)
            // Renumber per sibling set; parentId is never touched.
            seq.groupBy { byId[it] }.values.forEach { siblings ->
                siblings.forEachIndexed { i, gid -> queries.setOrder(i.toLong(), gid) }
            }
        }
    }

    override suspend fun delete(id: Long) {
        withContext(dispatcher) { queries.delete(id) }
    }

    override suspend fun move(meetings: List<MeetingId>, groupId: Long?) = withContext(dispatcher) {
        db.transaction {
            // Groups can vanish between the selection and the confirmation:
            // an unknown target must be a no-op, not orphaned tags.
            if (groupId != null && queries.exists(groupId).executeAsOne() == 0L) return@transaction
            // Duplicates are dropped; meetings no longer present are skipped one by one while the
            // rest are still moved.
            meetings.distinct().forEach { meeting ->
                val id = meeting.value
                if (db.meetingQueries.byId(id).executeAsOneOrNull() == null) return@forEach
                if (groupId == null) queries.unassign(id) else queries.assign(id, groupId)
            }
        }
    }

    override fun observeTypeDefaults(): Flow<Map<String, Long>> =
        queries.typeDefaults().asFlow().mapToList(dispatcher).map { rows ->
            rows.associate { it.type_id to it.group_id }
        }

    override suspend fun typeDefaults(): Map<String, Long> = withContext(dispatcher) {
        queries.typeDefaults().executeAsList().associate { it.type_id to it.group_id }
    }

    /**
     * A null group clears the type's default; an unknown target is a no-op.
     */
    override suspend fun setTypeDefault(typeId: String, groupId: Long?) = withContext(dispatcher) {
        db.transaction {
            // Queue the type's meetings both before and after the repoint.
            queries.queueGroupOfType(typeId)
            if (groupId == null) {
                queries.clearTypeDefault(typeId)
            } else if (queries.exists(groupId).executeAsOne() > 0) {
                queries.setTypeDefault(typeId, groupId)
            }
            queries.queueGroupOfType(typeId)
        }
    }

    private fun tree(): FolderTree =
        tree(queries.all(::group).executeAsList())

    private fun tree(rows: List<MeetingGroup>): FolderTree =
        FolderTree(rows.map { FolderNode(it.id, it.parentId) })

    /**
     * Parameters follow the query's column order; the constructor takes meetings before createdAt,
     * so arguments are reordered here. Any non-zero flag value maps to true.
     */
    private fun group(
        id: Long,
        name: String,
        color: Long?,
        collapsed: Long,
        createdAt: Long,
        meetings: Long,
        parentId: Long?,
        order: Long,
        privateNumbers: Long,
    ): MeetingGroup =
        MeetingGroup(id, name, MeetingGroups.color(color?.toInt()), collapsed != 0L, meetings.toInt(), createdAt, parentId, order, privateNumbers != 0L)
}
