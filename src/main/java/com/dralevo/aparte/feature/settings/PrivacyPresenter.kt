package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.PrivacyPreferences
import com.dralevo.aparte.ai.skills.PrivateFinding
import com.dralevo.aparte.ai.skills.PrivateSource
import com.dralevo.aparte.ai.skills.StoredPrivateData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Turns the [PrivacyPreferences] and the on-device scan into [PrivacyUiState] and applies the user's edits. */
class PrivacyPresenter(
    private val preferences: PrivacyPreferences,
    private val stored: StoredPrivateData?,
    private val scope: CoroutineScope,
    private val localDetection: Boolean = false,
) {
    /**
     * Drafts and findings live only in memory; nothing here persists them.
     */
    private data class Local(
        val customDraft: String = "",
        val allowedDraft: String = "",
        val found: List<PrivateFinding> = emptyList(),
        val scanned: Boolean = false,
    )

    private val local = MutableStateFlow(Local())

    /**
     * This initial value holds until all four flows have emitted once.
     */
    val state: StateFlow<PrivacyUiState> = combine(
        preferences.observeCustom(),
        preferences.observeAllowed(),
        preferences.observeHideNames(),
        local,
    ) { custom, allowed, names, l ->
        PrivacyUiState(
            custom,
            allowed,
            l.customDraft,
            l.allowedDraft,
            l.found,
            l.scanned,
            localDetection,
            names,
        )
    }.stateIn(scope, SharingStarted.Eagerly, PrivacyUiState(localDetection = localDetection))

    /** Set the privacy toggle that hides names. */
    fun setHideNames(hide: Boolean) {
        scope.launch { preferences.setHideNames(hide) }
    }

    /** Re-scan the stored data for private names; a failed scan shows no findings and is not marked scanned. */
    fun refresh() {
        // Without stored data, scanned stays false.
        val audit = stored ?: return
        scope.launch {
            // A failed scan leaves scanned false, so the page does not show a finished scan with no
            // findings.
            val found = runCatching { audit.scan() }.getOrNull()
            local.update { it.copy(found = found.orEmpty(), scanned = found != null) }
        }
    }

    fun setCustomDraft(text: String) = local.update { it.copy(customDraft = text) }
    fun setAllowedDraft(text: String) = local.update { it.copy(allowedDraft = text) }

    fun addCustom() {
        // The draft is read before launching, so text typed while the add is pending is not what
        // gets added. It is cleared only when addCustom returns true; otherwise it stays for
        // editing.
        val term = local.value.customDraft
        scope.launch {
            if (preferences.addCustom(term)) local.update { it.copy(customDraft = "") }
        }
    }

    fun addAllowed() {
        val value = local.value.allowedDraft
        scope.launch {
            if (preferences.addAllowed(value)) local.update { it.copy(allowedDraft = "") }
        }
    }

    fun removeCustom(term: String) {
        scope.launch { preferences.removeCustom(term) }
    }

    fun removeAllowed(value: String) {
        scope.launch { preferences.removeAllowed(value) }
    }

    /** Scrub the private data from one source, then re-scan so the page reflects the cleaner data. */
    fun scrub(source: PrivateSource) {
        val audit = stored ?: return
        scope.launch {
            // A failed scrub is ignored, and the re-scan still runs so the page shows whatever
            // data remains.
            runCatching { audit.scrub(source) }
            val found = runCatching { audit.scan() }.getOrNull()
            local.update { it.copy(found = found.orEmpty(), scanned = found != null) }
        }
    }
}
