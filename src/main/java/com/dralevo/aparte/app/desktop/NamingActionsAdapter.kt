/*
 * Lets library code request meeting-name suggestions and observe whether they are available, by
 * delegating to a NamingWatcher.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.library.NamingActions
import com.dralevo.aparte.feature.meeting.NamingWatcher
import kotlinx.coroutines.flow.StateFlow

/** Adapts a [NamingWatcher] to the library's [NamingActions]. */
class NamingActionsAdapter(private val naming: NamingWatcher) : NamingActions {
    /**
     * The watcher's flow instance itself, read once at construction.
     */
    override val available: StateFlow<Boolean> = naming.available
    override fun suggest(id: MeetingId) = naming.run(id)
}
