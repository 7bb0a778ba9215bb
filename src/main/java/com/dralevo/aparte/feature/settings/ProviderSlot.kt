package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.storage.StoredConnection

/**
 * One kind of provider row in settings. `OPENAI` and `COMPATIBLE` share the same wire kind and are
 * told apart by whether a stored connection's base URL is the official one.
 */
enum class ProviderSlot(
    val kind: ProviderKind,
    val billingUrl: String?,
    val keysUrl: String?,
) {
    ANTHROPIC(
        ProviderKind.ANTHROPIC,
        billingUrl = "https://platform.claude.com/settings/billing",
        keysUrl = "https://platform.claude.com/settings/keys",
    ),
    OPENAI(
        ProviderKind.OPENAI_COMPATIBLE,
        billingUrl = "https://platform.openai.com/settings/organization/billing/overview",
        keysUrl = "https://platform.openai.com/api-keys",
    ),
    COMPATIBLE(ProviderKind.OPENAI_COMPATIBLE, billingUrl = null, keysUrl = null),
    APPLE(ProviderKind.APPLE_INTELLIGENCE, billingUrl = null, keysUrl = null),

    ;

    val custom: Boolean get() = this == COMPATIBLE

    /**
     * Whether [connection]'s stored `kind`+`baseUrl` file under `this` slot, so an OpenAI-compatible
     * connection with a custom endpoint lands on `COMPATIBLE` rather than `OPENAI`. `ANTHROPIC` and
     * `APPLE` match on the kind alone.
     */
    fun holds(connection: StoredConnection): Boolean {
        // The stored kind is compared as the enum's name string.
        if (connection.kind != kind.name) return false
        if (this == ANTHROPIC || this == APPLE) return true
        // With a matching kind, OPENAI takes only the official base URL and COMPATIBLE only any
        // other.
        return kind.official(connection.baseUrl) != custom
    }

    companion object {
        /**
         * OPENAI precedes COMPATIBLE, so OPENAI_COMPATIBLE maps to OPENAI; a kind no entry has
         * throws.
         */
        fun of(kind: ProviderKind): ProviderSlot = entries.first { it.kind == kind }

        val APPLE_INTELLIGENCE_URL: String
            get() = "https://support.apple.com/${localized("pt-br", "en-us")}/121115"
    }
}
