package com.dralevo.aparte.core.audit

/**
 * Why Aparte talks to a host. Closed set: every destination carries one of
 * these keys.
 */
enum class DestinationPurpose(val key: String) {
    /**
     * Each key must stay unique, so it maps back to exactly one purpose.
     */
    AI("ai"),
    ACCOUNTS("accounts"),
    CALENDAR("calendar"),
    FIREBASE("firebase"),
    USAGE("usage"),
    MODELS("models"),
    SITE("site"),
    PURCHASES("purchases"),
    LOCAL("local"),
    CONNECTION("connection")
}
