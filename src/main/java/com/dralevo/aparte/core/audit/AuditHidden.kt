package com.dralevo.aparte.core.audit

/**
 * The curated audit must not surface generated noise: usage events,
 * network requests tagged as Firebase telemetry, and Remote Config
 * requests. Hiding is purely visual — nothing here blocks traffic.
 */
object AuditHidden {
    /** Purpose tag for Firebase telemetry requests. */
    const val FIREBASE = "firebase"

    /** Tag for Google Analytics hosts. */
    const val ANALYTICS = "analytics"

    /** Tag for Firebase Installations requests. */
    const val INSTALLATIONS = "firebase_installations"

    /** The Remote Config host; its requests are hidden. */
    const val REMOTE_CONFIG_HOST = "firebaseremoteconfig.googleapis.com"

    /** Google Analytics hosts → `purpose=analytics`. */
    private val ANALYTICS_HOSTS = setOf(
        "www.google-analytics.com",
        "region1.google-analytics.com",
    )

    /** True when [entry] is curated noise — usage event, or a tagged Firebase / Remote Config request. */
    fun hidden(entry: AuditEntry): Boolean =
        entry.category == AuditCategory.USAGE ||
            entry.category == AuditCategory.NETWORK &&
            (entry.detail["purpose"] == FIREBASE || entry.summary.contains(REMOTE_CONFIG_HOST))

    /** True when [call] is one the UI hides (firebase purposes + Remote Config). */
    fun hidden(call: HttpCall): Boolean =
        call.purpose == FIREBASE || call.host == REMOTE_CONFIG_HOST || hidden(call.entry)

    /**
     * Live category counts with hidden events subtracted: usage is
     * dropped, `network` counts only what the curated list shows. Other
     * categories pass through untouched.
     */
    fun counts(counts: Map<AuditCategory, Long>, hiddenNetwork: Int): Map<AuditCategory, Long> =
        (counts - AuditCategory.USAGE).mapValues { (category, count) ->
            if (category == AuditCategory.NETWORK) (count - hiddenNetwork).coerceAtLeast(0) else count
        }

    /** Purpose tag for a client telemetry destination. */
    fun purpose(host: String?): String =
        if (host in ANALYTICS_HOSTS) ANALYTICS else INSTALLATIONS

    /**
     * Wraps [audit] so telemetry events the app records are tagged with
     * their purpose; Remote Config events are dropped.
     */
    fun firebase(audit: AuditLog): AuditLog = object : AuditLog {
        override fun record(event: AuditEvent) {
            // The destination comes from the transport host first, then the `destination` detail,
            // then the whole summary. A summary only counts as an analytics host when it equals
            // one exactly.
            val destination = event.http?.host ?: event.detail["destination"] ?: event.summary
            // Remote Config events are returned without being recorded, whether matched by exact
            // host or by the summary containing it.
            if (destination == REMOTE_CONFIG_HOST || REMOTE_CONFIG_HOST in event.summary) return
            // Any destination outside the analytics hosts is tagged as installations, including
            // unrecognised ones.
            val tag = purpose(destination)
            // The tag replaces any existing `purpose` detail. It is written onto the transport
            // trait only when one is present.
            audit.record(
                event.copy(
                    detail = event.detail + ("purpose" to tag),
                    http = event.http?.copy(purpose = tag),
                ),
            )
        }

        // Category filtering and the network gate stay with the wrapped log.
        override fun records(category: AuditCategory) = audit.records(category)

        override fun allows(host: String) = audit.allows(host)
    }
}
