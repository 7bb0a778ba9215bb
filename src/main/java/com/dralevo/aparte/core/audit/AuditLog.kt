package com.dralevo.aparte.core.audit

/**
 * The recording port. [records] lets producers skip work entirely for
 * categories that are not recorded; [allows] is the network gate.
 */
interface AuditLog {
    fun record(event: AuditEvent)

    /** False lets a producer skip building the event at all. */
    fun records(category: AuditCategory): Boolean

    /** The network gate: true only when [host] may be contacted. */
    fun allows(host: String): Boolean = true

    /** The log that records nothing. */
    object Off : AuditLog {
        /**
         * Events are discarded.
         */
        override fun record(event: AuditEvent) {}

        /**
         * Every category reports false, so producers never build events for this log.
         */
        override fun records(category: AuditCategory) = false
    }
}
