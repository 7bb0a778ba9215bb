package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.storage.db.Speaker
import kotlinx.coroutines.flow.FlowCollector

// Converts each emitted list of database rows to model speakers before passing it on.
internal class SqlMeetingRepositorySpeakersCollector<T>(private val downstream: FlowCollector<List<com.dralevo.aparte.core.model.Speaker>>, private val repository: SqlMeetingRepository) : FlowCollector<T> {
    /**
     * Unchecked cast: each value must be a list of database Speaker rows, or conversion throws.
     */
    override suspend fun emit(value: T) = downstream.emit((value as List<Speaker>).map { repository.toSpeaker(it) })

}
