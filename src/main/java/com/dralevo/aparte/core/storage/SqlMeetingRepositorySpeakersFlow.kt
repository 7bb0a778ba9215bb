package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.Speaker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SqlMeetingRepositorySpeakersFlow(private val source: Flow<List<com.dralevo.aparte.core.storage.db.Speaker>>, private val repository: SqlMeetingRepository) : Flow<List<Speaker>> {
    /**
     * Each collect subscribes to the source anew, and every emitted row list arrives converted, in
     * order.
     */
    override suspend fun collect(collector: FlowCollector<List<Speaker>>) = source.collect(SqlMeetingRepositorySpeakersCollector(collector, repository))

}
