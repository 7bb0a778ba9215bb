package com.dralevo.aparte.core.audit

/**
 * The catalogue of known off-device hosts and the allowlist check built on it.
 */
object AuditDestinations {

    /** Audit action for a refused connection. */
    const val ACTION_BLOCKED = "blocked"

    /** Every known host, hardcoded so the allowlist is reviewable in source. */
    val KNOWN = listOf(
        // AI providers.
        Destination("api.anthropic.com", DestinationPurpose.AI),
        Destination("api.openai.com", DestinationPurpose.AI),
        // Google and Microsoft sign-in and Calendar.
        Destination("accounts.google.com", DestinationPurpose.ACCOUNTS),
        Destination("oauth2.googleapis.com", DestinationPurpose.ACCOUNTS),
        Destination("openidconnect.googleapis.com", DestinationPurpose.ACCOUNTS),
        Destination("login.microsoftonline.com", DestinationPurpose.ACCOUNTS),
        Destination("www.googleapis.com", DestinationPurpose.CALENDAR),
        Destination("graph.microsoft.com", DestinationPurpose.CALENDAR),
        // Firebase. Permitted by [allowed] but left out of [list].
        Destination("firebaseinstallations.googleapis.com", DestinationPurpose.FIREBASE),
        Destination("firebaseremoteconfig.googleapis.com", DestinationPurpose.FIREBASE),
        Destination("firebase.googleapis.com", DestinationPurpose.FIREBASE),
        // Usage metrics.
        Destination("www.google-analytics.com", DestinationPurpose.USAGE),
        Destination("region1.google-analytics.com", DestinationPurpose.USAGE),
        // Model downloads.
        Destination("huggingface.co", DestinationPurpose.MODELS, subdomains = true),
        Destination("hf.co", DestinationPurpose.MODELS, subdomains = true),
        Destination("github.com", DestinationPurpose.MODELS),
        Destination("objects.githubusercontent.com", DestinationPurpose.MODELS),
        Destination("release-assets.githubusercontent.com", DestinationPurpose.MODELS),
        // The app's own site.
        Destination("app-site.example", DestinationPurpose.SITE, subdomains = true),
        // Purchases.
        Destination("api.revenuecat.com", DestinationPurpose.PURCHASES),
        // Loopback.
        Destination("localhost", DestinationPurpose.LOCAL),
        Destination("127.0.0.1", DestinationPurpose.LOCAL),
        Destination("::1", DestinationPurpose.LOCAL),
    )

    /**
     * The catalogue, one row per host, plus the [extra] hosts that are not
     * already known, sorted. Firebase hosts are omitted.
     */
    fun list(extra: Set<String> = emptySet()): List<Destination> {
        // Built from the whole catalogue, Firebase included, so an extra naming a Firebase host is
        // neither shipped nor listed as custom.
        val knownHosts = KNOWN.map { it.host }.toSet()
        val shipped = KNOWN.filterNot { it.purpose == DestinationPurpose.FIREBASE }
        val custom = extra
            .asSequence()
            .map(::normalize)
            .filter { it.isNotEmpty() && it !in knownHosts }
            .sorted()
            .map { Destination(it, DestinationPurpose.CONNECTION) }
            .toList()
        return shipped + custom
    }

    /**
     * Whether a connection to [host] is permitted. [extra] holds additional
     * permitted hosts; `.local` hosts are always allowed.
     */
    fun allowed(host: String, extra: Set<String> = emptySet()): Boolean {
        val h = normalize(host)
        // Blank input normalizes to empty and is refused.
        if (h.isEmpty()) return false
        if (h.endsWith(".local")) return true
        // A subdomain match needs the dot, so "xhuggingface.co" is refused while
        // "cdn.huggingface.co" passes.
        val onList = KNOWN.any { d ->
            h == d.host || (d.subdomains && h.endsWith(".${d.host}"))
        }
        if (onList) return true
        // Extras are normalized on every call and match exactly, never by subdomain.
        return extra.any { normalize(it) == h }
    }

    /**
     * The host that will actually be reached for [url] : lowercase and without
     * port, userinfo, path, query or fragment. Handles RFC 3986 bracketed IPv6
     * authorities such as `http://[::1]:5000/v1`, so port stripping cannot
     * corrupt `::1`.
     */
    fun host(url: String?): String? {
        val trimmed = url?.trim() ?: return null
        // Without "://" the authority is empty and the result is null, so a bare host name yields
        // null.
        val afterScheme = trimmed.substringAfter("://", "")
        val authority = afterScheme.substringBefore('/').substringBefore('?').substringBefore('#')
            .substringAfterLast('@')
        val host = when {
            // For "[::1]:5000" this yields "::1"; splitting on ':' would have left an empty host.
            authority.startsWith("[") -> authority.substringBefore(']').removePrefix("[")
            else -> authority.substringBefore(':')
        }.lowercase()
        return host.ifEmpty { null }
    }

    /** Build the audit event for a blocked connection. */
    fun blocked(host: String, purpose: String, trace: String?): AuditEvent = AuditEvent(
        AuditCategory.NETWORK,
        ACTION_BLOCKED,
        host,
        mapOf("purpose" to purpose, "destination" to host),
        trace,
    )

    /**
     * Brackets are stripped so "[::1]" and "::1" compare equal; a trailing dot is dropped.
     */
    private fun normalize(host: String): String =
        host.trim().trimEnd('.').removePrefix("[").removeSuffix("]").lowercase()
}
