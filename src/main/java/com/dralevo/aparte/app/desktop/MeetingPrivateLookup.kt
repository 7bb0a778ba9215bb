package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.PrivateNumberScope
import org.koin.core.scope.Scope

/**
 * PrivateNumberScope is looked up on every call rather than held, so the scope must outlive this.
 */
private class MeetingPrivateLookup(private val scope: Scope) : suspend (MeetingId) -> Boolean {
    override suspend operator fun invoke(id: MeetingId): Boolean =
        scope.get<PrivateNumberScope>(null, null).meeting(id)
}
