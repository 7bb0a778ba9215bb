package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.Segment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SqlMeetingRepositorySegmentsFlow(private val source: Flow<List<com.dralevo.aparte.core.storage.db.Segment>>, private val repository: SqlMeetingRepository) : Flow<List<Segment>> {
    /**
     * Each collect subscribes to the source anew, and every emitted row list arrives converted, in
     * order.
     */
    override suspend fun collect(collector: FlowCollector<List<Segment>>) = source.collect(SqlMeetingRepositorySegmentsCollector(collector, repository))

}
