package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.storage.Page
import kotlinx.coroutines.flow.FlowCollector

/** Mirrors saved pages into the presenter, then re-applies the meetings. */
class SavedPagesCollector(private val presenter: LibraryPresenter) :
    FlowCollector<Pair<List<Meeting>, List<Page>>> {
    override suspend fun emit(value: Pair<List<Meeting>, List<Page>>) {
        val (meetings, stored) = value
        presenter.apply {
            // Set first, so the re-apply below runs with the pages from this same emission.
            this.stored = stored
            apply(meetings)
        }
    }
}
