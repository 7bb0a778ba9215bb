package com.dralevo.aparte.core.sync.mac

import com.dralevo.aparte.core.sync.CloudAccount
import com.dralevo.aparte.core.sync.CloudSession
import kotlin.jvm.internal.Ref

/** Records the account state of an `account` wire event into [session]. */
internal class MacCloudSyncOpenOutcome1(
    private val session: Ref.ObjectRef<CloudSession?>,
) {
    suspend operator fun invoke(wire: MacCloudSync.Wire) {
        // Other event types leave session unchanged, and a later account event overwrites an
        // earlier one.
        if (wire.t == "account") {
            session.element = CloudSession(
                // Unknown account names fall back to UNAVAILABLE.
                CloudAccount.values().firstOrNull { it.name == wire.account } ?: CloudAccount.UNAVAILABLE,
                wire.user,
            )
        }
    }
}
