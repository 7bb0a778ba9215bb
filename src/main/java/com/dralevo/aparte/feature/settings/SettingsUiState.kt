package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.core.storage.EgressEntry
import com.dralevo.aparte.core.storage.EgressKind
import com.dralevo.aparte.core.storage.StoredConnection

/**
 * Immutable screen state; change it through copy. The sidebar property is recomputed on every
 * read, keeping SettingsSection.sidebar's order and dropping hidden sections. Hiding the current
 * section leaves section unchanged.
 */
data class SettingsUiState(
    val section: SettingsSection = SettingsSection.RECORDING,
    val connections: List<StoredConnection> = emptyList(),
    val draft: ConnectionDraft? = null,
    /** The connection awaiting the remove confirmation. */
    val removing: StoredConnection? = null,
    val providerError: String? = null,
    val egress: List<EgressEntry> = emptyList(),
    val egressFilter: EgressKind? = EgressKind.AI,
    /** The selectable models and the current default. */
    val models: List<ModelOption> = emptyList(),
    val defaultModel: ModelChoice? = null,
    /** Per-skill text-model overrides, keyed by skill id. */
    val skillModels: Map<String, ModelChoice> = emptyMap(),
    val hourTokens: Int? = null,
    /** The wrap-up opt-in (default on). */
    val wrapUp: Boolean = true,
    /** The name-suggestions opt-in (default off). */
    val names: Boolean = false,
    /** Sections hidden from the sidebar. */
    val hidden: Set<SettingsSection> = emptySet(),
) {
    /** The visible sidebar: [SettingsSection.sidebar] minus any [hidden] section. */
    val sidebar: List<SettingsSection> get() = SettingsSection.sidebar.filterNot { it in hidden }
}
