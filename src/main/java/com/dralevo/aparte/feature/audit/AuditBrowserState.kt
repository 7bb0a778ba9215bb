/*
 * Holds the immutable state of an audit browser screen and derives the lists it shows. Loaded data
 * such as entries, AI calls, HTTP calls and prompts sits beside view settings such as section,
 * query, filters and selection. place captures the view settings and at() copies them back over
 * the current state, keeping the loaded data. Each visible list is recomputed on every read: first
 * its filter, then a case-insensitive substring match on query, which is skipped when query is
 * blank.
 */
package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AiCall
import com.dralevo.aparte.core.audit.AiTrigger
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEntry
import com.dralevo.aparte.core.audit.HttpCall
import com.dralevo.aparte.core.audit.PromptInfo
import com.dralevo.aparte.core.audit.PromptKind

/**
 * Every field has a default, so AuditBrowserState() starts with loading true and no data. days,
 * loading, chat, now, canBack and canForward are not part of place, so at() leaves them unchanged.
 */
data class AuditBrowserState(
    val section: AuditSection = AuditSection.OVERVIEW,
    val days: Int = 30,
    val trigger: AiTrigger? = null,
    val query: String = "",
    val category: AuditCategory? = null,
    val overview: AuditOverview = AuditOverview(),
    val entries: List<AuditEntry> = emptyList(),
    val calls: List<AiCall> = emptyList(),
    val http: List<HttpCall> = emptyList(),
    val selected: Long? = null,
    val detail: PartView? = null,
    val httpDetail: HttpDetail? = null,
    val tab: AiTab = AiTab.INSTRUCTIONS,
    val prompts: List<PromptInfo> = emptyList(),
    val prompt: String? = null,
    /** When set, the calls shown come from [seen] instead of [calls]. */
    val source: String? = null,
    val seen: List<AiCall> = emptyList(),
    val loading: Boolean = true,
    val chat: Boolean = false,
    val now: Long = 0L,
    val activity: ActivityFilter = ActivityFilter.ALL,
    val network: NetworkFilter = NetworkFilter.ALL,
    val promptFilter: PromptFilter = PromptFilter.ALL,
    val canBack: Boolean = false,
    val canForward: Boolean = false,
) {
    /** Where the browser is. */
    val place: AuditPlace
        get() = AuditPlace(
            section,
            category,
            query,
            trigger,
            source,
            seen,
            selected,
            detail,
            httpDetail,
            prompt,
            tab,
            activity,
            network,
            promptFilter,
        )

    /** Restore a captured place; the loaded data and the rest of the state stay. */
    fun at(place: AuditPlace): AuditBrowserState = copy(
        section = place.section,
        trigger = place.trigger,
        query = place.query,
        category = place.category,
        selected = place.selected,
        detail = place.detail,
        httpDetail = place.httpDetail,
        tab = place.tab,
        prompt = place.prompt,
        source = place.source,
        seen = place.seen,
        activity = place.activity,
        network = place.network,
        promptFilter = place.promptFilter,
    )

    /**
     * Reads seen when source is set, otherwise calls. It then keeps calls that match the trigger,
     * where null keeps all, and the query. A query of only spaces counts as blank and filters
     * nothing.
     */
    val visibleCalls: List<AiCall>
        get() = (if (source != null) seen else calls).filter { c ->
            (trigger == null || c.trigger == trigger) &&
                (query.isBlank() || matches(c))
        }

    /**
     * Category, where null means any, the activity filter and the query must all pass. With
     * activity ALERTS and a category set, only alerts in that category remain.
     */
    val visibleEntries: List<AuditEntry>
        get() = entries.filter { e ->
            (category == null || e.category == category) &&
                e.shown() &&
                (query.isBlank() || matches(e))
        }

    /** The calls that used one prompt, matched by its id or by the call's function. */
    fun uses(prompt: PromptInfo): List<AiCall> =
        calls.filter { it.promptId == prompt.id || it.function == prompt.id }

    /** The HTTP calls passing the network filter and the query. */
    val visibleHttp: List<HttpCall>
        get() = http.filter { c ->
            c.shown() &&
                (query.isBlank() || listOf(c.host, c.path, c.purpose).any { it.contains(query, true) })
        }

    val visiblePrompts: List<PromptInfo>
        get() = prompts.filter { p ->
            p.shown() &&
                (query.isBlank() || listOf(p.id, p.name, p.whenUsed).any { it.contains(query, true) })
        }

    /**
     * APP keeps every kind except USER, so APP and USER split the prompts into two separate sets
     * that together make up ALL.
     */
    private fun PromptInfo.shown(): Boolean = when (promptFilter) {
        PromptFilter.ALL -> true
        PromptFilter.APP -> kind != PromptKind.USER
        PromptFilter.USER -> kind == PromptKind.USER
    }

    /** Splits calls by whether their purpose is one of [AI_PURPOSES]. */
    private fun HttpCall.shown(): Boolean = when (network) {
        NetworkFilter.ALL -> true
        NetworkFilter.AI -> purpose in AI_PURPOSES
        NetworkFilter.OTHER -> purpose !in AI_PURPOSES
    }

    /** [ActivityFilter.ALERTS] keeps suspicious entries and alert actions from any category. */
    private fun AuditEntry.shown(): Boolean = when (activity) {
        ActivityFilter.ALL -> true
        // Only the category is checked here; an alert action in another category is dropped.
        ActivityFilter.ACTIONS -> category == AuditCategory.AI_ACTIONS
        ActivityFilter.ALERTS -> alert(this)
    }

    /**
     * The function is tried both raw and as rendered by AuditStrings.function, so a query can hit
     * either form.
     */
    private fun matches(c: AiCall): Boolean =
        listOfNotNull(c.function, AuditStrings.function(c.function), c.title, c.model, c.promptId).any {
            it?.contains(query, ignoreCase = true) == true
        }

    /**
     * Searches every value of the detail map but none of its keys.
     */
    private fun matches(e: AuditEntry): Boolean =
        (listOf(e.summary, e.action, e.category.key) + e.detail.values).any { it.contains(query, true) }

    companion object {
        /** Purposes of the calls made to AI providers. */
        val AI_PURPOSES = setOf("anthropic", "openai_compatible")

        /** Actions that count as alerts in every category. */
        private val ALERT_ACTIONS = setOf(
            "blocked",
            "unlock_failed",
            "capture_failed",
            "capture_interrupted",
            "dropped",
            "reset",
        )

        /**
         * Public so the same rule can be used outside the filter. For example, a "blocked" action
         * in a non-suspicious category still counts as an alert.
         */
        fun alert(entry: AuditEntry): Boolean =
            entry.category == AuditCategory.SUSPICIOUS || entry.action in ALERT_ACTIONS
    }
}
