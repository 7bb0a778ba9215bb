package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TextFold
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.Page
import com.dralevo.aparte.core.storage.PageRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

public class LibraryPresenter(
    private val wallClock: WallClock,
    private val format: TimeFormat,
    private val pages: PageRepository? = null,
) {
    private val _state = MutableStateFlow(LibraryUiState())
    private var stored: List<Page> = emptyList()
    private var known: List<MeetingGroup> = emptyList()
    private val pageTexts = PageTextCache()

    // Bumped on every open so each request is distinct in the state.
    private var requests: Long = 0L

    private fun open(id: MeetingId, segmentId: Long?) {
        _state.update {
            // update may run this lambda more than once under contention, so the counter can skip
            // values, but each resulting request stays distinct.
            requests += 1
            it.copy(
                openedMeetingId = id,
                opened = OpenedMeeting(id, segmentId, requests),
                selection = emptySet(),
                searching = false,
                menu = null,
            )
        }
    }

    private suspend fun searchPages(text: String): List<PageResult> {
        // With no repository, page search always returns an empty list.
        val store = pages ?: return emptyList<PageResult>()
        // Cached texts for pages no longer stored are dropped before searching.
        pageTexts.retain(stored.map { it.id }.toSet())
        val matches = mutableListOf<PageResult>()
        for (page in stored) {
            // A cache miss reads the body from the store and keeps it under this updatedAt.
            val body = pageTexts.text(page.id, page.updatedAt) ?: run {
                val readText = store.text(page.id)
                pageTexts.keep(page.id, page.updatedAt, readText)
                readText
            }
            val snippet = PageSearch.snippet(body, text)
            // A title-only match is still listed, with a null snippet.
            if (snippet != null || TextFold.matches(page.title, text)) {
                matches += PageResult(page.id, page.title, pageMeta(page), snippet)
            }
        }
        return matches
    }

    private fun pageRow(page: Page): PageRow = PageRow(
        id = page.id,
        title = page.title,
        emoji = page.kind,
        meta = pageMeta(page),
        groupId = page.groupId?.takeIf { id -> known.any { it.id == id } },
        createdAt = page.createdAt,
        pinned = page.locked,
    )

    private fun pageMeta(page: Page): String {
        val today = MeetingTime.local(wallClock.epochMillis(), format.timeZone).date
        val day = MeetingTime.local(page.updatedAt, format.timeZone).date
        // The section label only decides today or yesterday; older days show day and month.
        return when (MeetingSections.label(day, today)) {
            LibraryStrings.TODAY -> LibraryStrings.TODAY_LOWER
            LibraryStrings.YESTERDAY -> LibraryStrings.YESTERDAY_LOWER
            else -> format.dayMonth(page.updatedAt)
        }
    }

    private fun dated(
        recorded: List<Meeting>,
        ids: Set<Long>,
        rows: List<PageRow>,
    ): List<LibrarySection> {
        val now = wallClock.epochMillis()
        val today = MeetingTime.local(now, format.timeZone).date
        val meetings = MeetingSections.group(
            recorded.filter { it.groupId !in ids },
            now,
            format.timeZone,
        )
        val notesBySection = rows.filter { it.groupId == null }.groupBy { row ->
            MeetingSections.label(MeetingTime.local(row.createdAt, format.timeZone).date, today)
        }
        val recorded2 = meetings.map { section ->
            LibrarySection(
                title = section.title,
                rows = section.meetings.map { row(it) },
                notes = notesBySection[section.title].orEmpty(),
            )
        }
        // Note labels with no meeting section get their own section holding only notes.
        val notesOnly = notesBySection
            .filterKeys { label -> meetings.none { it.title == label } }
            .map { (label, sectionRows) -> LibrarySection(title = label, rows = emptyList(), notes = sectionRows) }
        return (recorded2 + notesOnly).sortedByDescending { it.latest }
    }
}
