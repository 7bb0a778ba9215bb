package com.dralevo.aparte.core.storage

/**
 * Hierarchy reduced to the questions reshaping has to answer before it moves anything: who is above
 * whom, how deep the nesting runs, and whether a link closes a cycle.
 *
 * Depth counts folders from the root, the root itself being 1, and is bounded by [MAX_DEPTH]; a cycle
 * in the stored parents is tolerated rather than assumed away.
 */
class FolderTree(nodes: List<FolderNode>) {

    /**
     * A folder naming itself as parent is kept as having none, so that link never counts as a
     * level.
     */
    private val parents: Map<Long, Long?> =
        nodes.associate { it.id to it.parentId?.takeIf { parent -> parent != it.id } }

    /**
     * Must stay below parents, which parentOf reads during construction. A folder whose parent is
     * missing or on a cycle is grouped under null, among the roots.
     */
    private val children: Map<Long?, List<Long>> = nodes.map { it.id }.groupBy { parentOf(it) }

    /** Every identity present, in no particular order. */
    val ids: Set<Long> get() = parents.keys

    /** True of a folder that exists here, and of root. */
    operator fun contains(id: Long?) = id == null || id in parents

    /** The folder above [id], or null at the top. A parent the map does not hold, or one reached
     *  through a cycle, reads as if there were none. */
    fun parentOf(id: Long): Long? = parents[id]?.takeIf { it in parents && !loops(id) }

    /** The folders directly below [id]; roots stand at null. No order is promised. */
    fun childrenOf(id: Long?): List<Long> = children[id].orEmpty()

    /** The folders above [id], nearest first, root last. Empty for a root, and for an identity nothing
     *  holds. */
    fun ancestors(id: Long): List<Long> = buildList {
        var current = parentOf(id)
        // A second guard against revisiting a folder, so the climb ends even through a cycle.
        while (current != null && current !in this && current != id) {
            add(current)
            current = parentOf(current)
        }
    }

    /** The path to [id], root first, the folder itself last. */
    fun path(id: Long): List<Long> = ancestors(id).reversed() + id

    /** How far below root [id] stands. A root, or an identity nothing holds, is 1. */
    fun depth(id: Long): Int = ancestors(id).size + 1

    /** Every folder below [id], not itself; empty when nothing hangs there. */
    fun descendants(id: Long): List<Long> = buildList {
        val queue = ArrayDeque(childrenOf(id))
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            // A folder reached twice, or the start itself, is not added or expanded again.
            if (next != id && next !in this) {
                add(next)
                queue.addAll(childrenOf(next))
            }
        }
    }

    /** [id] with everything hanging from it, itself first. Empty for an identity nothing holds. */
    fun subtree(id: Long): List<Long> =
        if (id in parents) listOf(id) + descendants(id) else emptyList()

    /** The most levels below [id], itself among them: a folder with nothing in it is 1. */
    fun height(id: Long): Int = 1 + (childrenOf(id).maxOfOrNull { if (it == id) 0 else height(it) } ?: 0)

    /** True when a folder may be made under [parentId]: the parent must exist and leave the depth
     *  ceiling room. */
    fun canCreateIn(parentId: Long?) =
        parentId == null || (parentId in parents && depth(parentId) < MAX_DEPTH)

    /** True when [id] may be set under [parentId]: both ends have to exist, the move must not put a
     *  folder under itself or its descendants, and the ceiling has to clear once the subtree's height
     *  travels with it. */
    fun canMove(id: Long, parentId: Long?): Boolean {
        if (id !in parents || !contains(parentId)) return false
        // Depth adds the parent's depth to the subtree's height: under a folder at depth 3, a
        // subtree of height 5 fits, 6 does not. At root, height alone must stay within 8.
        return if (parentId == null) height(id) <= MAX_DEPTH
        else parentId != id && parentId !in descendants(id) && depth(parentId) + height(id) <= MAX_DEPTH
    }

    /** Whether climbing from [id] returns to a folder already passed. Raw stored parents rather than
     *  [parentOf], because it is [parentOf] that asks this. */
    private fun loops(id: Long): Boolean {
        // Seeding with id makes a return to the start count as a loop.
        val seen = mutableSetOf(id)
        var current = parents[id]
        while (current != null) {
            // A repeat means the climb would never reach the top.
            if (!seen.add(current)) return true
            current = parents[current]
        }
        return false
    }

    companion object {
        /** The ceiling on nesting depth. */
        const val MAX_DEPTH = 8
    }
}
