package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.storage.db.Segment
import kotlinx.coroutines.flow.FlowCollector

// Converts each emitted list of database rows to model segments before passing it on.
internal class SqlMeetingRepositorySegmentsCollector<T>(private val downstream: FlowCollector<List<com.dralevo.aparte.core.model.Segment>>, private val repository: SqlMeetingRepository) : FlowCollector<T> {
    /**
     * Unchecked cast: each value must be a list of database Segment rows, or conversion throws.
     */
    override suspend fun emit(value: T) = downstream.emit((value as List<Segment>).map { repository.toSegment(it) })

}
