/*
 * Reads a flat list of meeting groups as a tree: privateNumbers checks a group and its ancestors
 * for the flag, and inTreeOrder lists groups depth-first from tree.childrenOf(null) with their
 * depth.
 */
package com.dralevo.aparte.core.storage

fun List<MeetingGroup>.privateNumbers(groupId: Long?): Boolean {
    val byId = associateBy { it.id }
    val seen = mutableSetOf<Long>()
    var current = groupId?.let { byId[it] }
    // The seen set stops the walk if parent links form a cycle.
    while (current != null && seen.add(current.id)) {
        if (current.privateNumbers) return true
        current = current.parentId?.let { byId[it] }
    }
    return false
}
fun List<MeetingGroup>.tree(): FolderTree = FolderTree(map { FolderNode(it.id, it.parentId) })

fun List<MeetingGroup>.inTreeOrder(): List<Pair<MeetingGroup, Int>> {
    val tree = this.tree()
    val byId = associateBy { it.id }
    val out = ArrayList<Pair<MeetingGroup, Int>>()
    fun walk(parent: Long?, depth: Int) {
        for (id in tree.childrenOf(parent)) {
            byId[id]?.let { out.add(it to depth) }
            walk(id, depth + 1)
        }
    }
    walk(null, 0)
    return out
}
