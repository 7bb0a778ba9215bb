/*
 * Turns every InsightAvailability emission into a presenter publish.
 */
package com.dralevo.aparte.feature.meeting

import kotlinx.coroutines.flow.FlowCollector

internal class AvailabilityCollector(
    private val presenter: AssistantPresenter,
) : FlowCollector<InsightAvailability> {
    override suspend fun emit(value: InsightAvailability) {
        // The emitted value is ignored; each emission triggers one publish.
        presenter.publish()
    }
}
