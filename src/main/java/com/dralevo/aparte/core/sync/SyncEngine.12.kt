package com.dralevo.aparte.core.sync

import com.dralevo.aparte.core.common.localized
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class SyncEngine(
    private val store: DocumentStore,
    private val cloud: Cloud,
    private val openChange: (String) -> String,
) : SyncControl {
    /**
     * The mappings below are exhaustive when expressions with no else branch, so adding a
     * CloudAccount or CloudOutcome value will not compile until it is given a problem.
     */
    companion object {
        const val ACCOUNT = "sync.account"

        /** Label for a copy that came from another device. */
        private val OTHER_DEVICE: String
            get() = localized("Versão de outro aparelho", "Version from another device")

        /**
         * Map the cloud account state to its problem. An available account can
         * only end up here after a failure, so it maps to FAILED.
         */
        private fun problem(account: CloudAccount): SyncProblem = when (account) {
            CloudAccount.AVAILABLE -> SyncProblem.FAILED
            CloudAccount.NO_ACCOUNT -> SyncProblem.NO_ACCOUNT
            CloudAccount.RESTRICTED -> SyncProblem.RESTRICTED
            CloudAccount.UNAVAILABLE -> SyncProblem.UNAVAILABLE
            // Being offline is reported as NETWORK, the same problem a failed network request
            // gives, so the two look alike downstream.
            CloudAccount.OFFLINE -> SyncProblem.NETWORK
            CloudAccount.NOT_ENTITLED -> SyncProblem.NOT_ENTITLED
        }

        /**
         * Map a cloud outcome to its problem. Pure, so the classification is
         * testable without the cloud; OK falls back to FAILED.
         */
        private fun problem(outcome: CloudOutcome): SyncProblem = when (outcome) {
            CloudOutcome.OK, CloudOutcome.FAILED -> SyncProblem.FAILED
            CloudOutcome.NETWORK -> SyncProblem.NETWORK
            // An ACCOUNT outcome becomes NO_ACCOUNT, the same problem as having no cloud account
            // at all.
            CloudOutcome.ACCOUNT -> SyncProblem.NO_ACCOUNT
            CloudOutcome.QUOTA -> SyncProblem.QUOTA
            CloudOutcome.LOCKED -> SyncProblem.LOCKED
            CloudOutcome.NO_KEY -> SyncProblem.NO_KEY
            CloudOutcome.KEY_REFUSED -> SyncProblem.KEY_REFUSED
        }

        /**
         * One entry of the change memory: when, what change, and what was
         * there before.
         */
        private fun memoryEntry(atMs: Long, change: String, before: String): JsonObject =
            JsonObject(
                mapOf(
                    "at" to JsonPrimitive(atMs),
                    "change" to JsonPrimitive(change),
                    "before" to JsonPrimitive(before),
                ),
            )
    }
}
