package com.dralevo.aparte.feature.library

import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores the groups, the type defaults and the pages, then re-applies the
 * meetings.
 */
class LoadedCollector(private val presenter: LibraryPresenter) :
    FlowCollector<LibraryPresenter.Loaded> {
    override suspend fun emit(value: LibraryPresenter.Loaded) {
        presenter.apply {
            known = value.groups
            typeDefaults = value.defaults
            stored = value.pages
            // Re-applied last, once groups, defaults and pages all come from this same emission.
            apply(value.meetings)
        }
    }
}
