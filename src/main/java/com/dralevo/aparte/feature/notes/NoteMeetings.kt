package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.Page
import com.dralevo.aparte.core.storage.PageRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** For every known meeting embedded in a page, the id of the page that embeds it. */
class NoteMeetings(
    private val pages: PageRepository,
    private val meetings: MeetingRepository,
) {

    /** The set of every known meeting embedded in any page. */
    fun observe(): Flow<Set<MeetingId>> = observeHomes().map { it.keys }.distinctUntilChanged()

    /** Each embedded known meeting with the page that embeds it. When two pages embed the same meeting,
     * the first in the page list takes it. */
    fun observeHomes(): Flow<Map<MeetingId, Long>> {
        val pageList = pages.observe()
        val knownMeetings = meetings.observeMeetings().map { list -> list.map { it.id }.toSet() }
        // Emits nothing until both flows have emitted, then again on each change of either.
        return combine(pageList, knownMeetings) { list, known -> list to known }
            .map { (list, known) -> lock.withLock { resolve(list, known) } }
            .distinctUntilChanged()
    }

    private suspend fun resolve(list: List<Page>, known: Set<MeetingId>): Map<MeetingId, Long> {
        // Drop cached links of pages that are gone; a page's text is read again only when it has changed.
        read.keys.retainAll(list.map { it.id }.toSet())
        // Pair each embedded uid with the page it came from.
        val embeds = list.flatMap { page ->
            val cached = read[page.id]?.takeIf { it.first == page.updatedAt }?.second
            // A failed text read counts as no embeds and is cached with that updatedAt, so it is
            // tried again only after the page changes.
            val uids = cached ?: runCatching { pages.text(page.id).orEmpty() }
                .onFailure { if (it is CancellationException) throw it }.getOrDefault("")
                .let(NoteLinks::embedded)
                .also { read[page.id] = page.updatedAt to it }
            uids.map { it to page.id }
        }
        // Forget resolved ids of meetings that are no longer known.
        ids.entries.removeAll { it.value !in known }

        val homes = LinkedHashMap<MeetingId, Long>()
        for ((uid, page) in embeds) {
            // A uid that resolves to no meeting is not cached, so idOf is asked again on every
            // emission.
            val id = ids[uid]
                ?: meetings.idOf(uid)?.also { ids[uid] = it }
                ?: continue
            // Only the first page in list order is kept for each meeting.
            if (id in known && id !in homes) homes[id] = page
        }
        return homes
    }

    // Embedded uids per page id, with the updatedAt they were read at, and uids resolved to meeting ids.
    private val read = LinkedHashMap<Long, Pair<Long, Set<String>>>()
    private val ids = LinkedHashMap<String, MeetingId>()
    /**
     * Collectors of observeHomes share the read and ids caches, so resolve runs under this lock
     * one call at a time.
     */
    private val lock = Mutex()
}
