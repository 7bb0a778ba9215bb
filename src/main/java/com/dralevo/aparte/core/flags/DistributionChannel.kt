/*
 * Channels, each with a lowercase string id.
 */
package com.dralevo.aparte.core.flags

enum class DistributionChannel(val id: String) {
    DIRECT("direct"),
    STORE("store");

    companion object {
        /**
         * Trims and lowercases the input first, so " Store " matches STORE; null or unknown ids
         * give null.
         */
        fun byId(id: String?): DistributionChannel? =
            entries.firstOrNull { it.id == id?.trim()?.lowercase() }
    }
}
