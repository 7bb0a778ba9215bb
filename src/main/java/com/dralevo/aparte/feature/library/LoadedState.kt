package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.Page

/**
 * Combines the meetings, groups, type defaults and pages into one
 * [LibraryPresenter.Loaded].
 */
internal fun loadedState(
    meetings: List<Meeting>,
    groups: List<MeetingGroup>,
    defaults: Map<String, Long?>,
    pages: List<Page>,
) = LibraryPresenter.Loaded(meetings, groups, defaults, pages)
