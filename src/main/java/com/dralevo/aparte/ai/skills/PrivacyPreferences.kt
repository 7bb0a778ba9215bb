/*
 * Keeps two user-edited term lists and an on/off hide-names flag in SettingsStore, each list
 * stored under its own key as a JSON array string. Reads and observers decode that string back
 * into a list, and missing or malformed data yields an empty list. Writes go through add and
 * remove, which read the stored list, change it and write the whole list back.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.privacy.PrivacyTerms
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The user's private protect-list.
 *
 * Two independent lists, both fully visible + editable:
 * - CUSTOM — names/terms they want redacted;
 * - ALLOWED — values they want left alone.
 *
 * Storage: SettingsStore, JSON arrays encoded here.
 */
class PrivacyPreferences(
    private val settings: SettingsStore,
) : PrivacyTerms {

    override suspend fun custom(): List<String> = decode(settings.get(CUSTOM))

    override suspend fun allowed(): List<String> = decode(settings.get(ALLOWED))

    suspend fun hideNames(): Boolean = settings.get(HIDE_NAMES) == ON

    fun observeHideNames(): Flow<Boolean> = settings.observe(HIDE_NAMES).map { it == ON }

    suspend fun setHideNames(hide: Boolean) {
        // Off clears the key instead of storing a value, so only the exact stored string ON reads
        // as true.
        settings.set(HIDE_NAMES, if (hide) ON else null)
    }

    fun observeCustom(): Flow<List<String>> = settings.observe(CUSTOM).map { decode(it) }

    fun observeAllowed(): Flow<List<String>> = settings.observe(ALLOWED).map { decode(it) }

    suspend fun addCustom(term: String) = add(CUSTOM, term)

    suspend fun removeCustom(term: String) = remove(CUSTOM, term)

    suspend fun addAllowed(value: String) = add(ALLOWED, value)

    suspend fun removeAllowed(value: String) = remove(ALLOWED, value)

    private suspend fun add(key: String, value: String): Boolean {
        // Trims first, then cuts to MAX_LENGTH; for example "  Al " becomes "Al" (length 2,
        // accepted), while " A " becomes "A" and is rejected.
        val clean = value.trim().take(MAX_LENGTH)
        if (clean.length < MIN_LENGTH) return false
        val current = decode(settings.get(key))
        // Duplicates are matched ignoring case, so stored "Paris" blocks adding "paris"; this and
        // the MAX_ITEMS limit both return false without writing.
        if (current.any { it.equals(clean, ignoreCase = true) }) return false
        if (current.size >= MAX_ITEMS) return false
        settings.set(key, encode(current + clean))
        return true
    }

    private suspend fun remove(key: String, value: String) {
        val current = decode(settings.get(key))
        // Drops every entry equal to the value ignoring case, so removing "paris" also removes
        // "Paris".
        val next = current.filterNot { it.equals(value, ignoreCase = true) }
        // Nothing matched, so the stored value is left untouched.
        if (next.size == current.size) return
        // An empty list clears the key instead of storing "[]".
        settings.set(key, if (next.isNotEmpty()) encode(next) else null)
    }

    companion object {
        internal const val CUSTOM = "privacy.custom_terms"
        internal const val ALLOWED = "privacy.allowed_values"
        internal const val HIDE_NAMES = "privacy.hide_names"
        private const val ON = "on"
        internal const val MIN_LENGTH = 2
        internal const val MAX_LENGTH = 200
        internal const val MAX_ITEMS = 200

        internal fun encode(values: List<String>): String =
            JsonArray(values.map(::JsonPrimitive)).toString()

        /**
         * Null, unparsable or non-array input gives an empty list; inside an array, non-primitive
         * elements and JSON nulls are skipped, and entries that are blank after trimming are
         * dropped.
         */
        internal fun decode(raw: String?): List<String> =
            raw?.let { runCatching { Json.parseToJsonElement(it) as? JsonArray }.getOrNull() }
                ?.mapNotNull {
                    runCatching { it.jsonPrimitive.contentOrNull?.trim() }
                        .getOrNull()?.takeIf(String::isNotEmpty)
                }
                ?: emptyList()
    }
}
