package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.MeetingId

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class MeetingFollower(
    private val presenter: AssistantPresenter,
    private val meetingId: MeetingId,
) {
    suspend fun run() {
        // A meeting missing from the list maps to null, which clears typeId and meta. Repeated
        // equal values are dropped, so publish and showCards run only on a change.
        presenter.meetings.observeMeetings().map { list ->
            list.firstOrNull { it.id == meetingId }?.let { m ->
                AssistantPresenter.Meta(
                    m.typeId, m.planned, m.context, m.prep, m.status in ENDED,
                )
            }
        }.distinctUntilChanged().collect { meta ->
            presenter.typeId = meta?.typeId
            presenter.meta = meta
            presenter.publish()
            presenter.showCards()
        }
    }
}
