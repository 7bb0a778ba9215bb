/*
 * Tells whether the item a "<kind>:<id>" source names exists: true or false, or null when the
 * source can't be read.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingReader
import com.dralevo.aparte.core.storage.PageRepository
import org.koin.core.scope.Scope

internal class PresenterSourceCheck(
    private val meetings: MeetingReader,
    private val pages: PageRepository,
    private val scope: Scope,
) {
    // Source is "<kind>:<id>"; null when the id is not a number or the kind is unknown.
    suspend operator fun invoke(source: String): Boolean? {
        // Example: "note:42" looks up page 42, while "note:x" returns null here before any kind is
        // checked.
        val id = source.substringAfter(':').toLongOrNull() ?: return null
        return when {
            source.startsWith("meeting:") -> meetings.meeting(MeetingId(id)) != null
            source.startsWith("note:") -> pages.page(id) != null
            // The folder repository is resolved from the scope on each call, then all groups are
            // scanned for a matching id.
            source.startsWith("folder:") -> scope.get<MeetingGroupRepository>().groups().any { it.id == id }
            else -> null
        }
    }
}
