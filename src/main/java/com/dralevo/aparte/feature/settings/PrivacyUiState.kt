/*
 * Immutable privacy state: custom and allowed lists with their drafts, findings, a scanned flag
 * and two toggles. Because of scanned, an empty found can mean either no scan or nothing found.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.PrivateFinding

data class PrivacyUiState(
    val custom: List<String> = emptyList(),
    val allowed: List<String> = emptyList(),
    val customDraft: String = "",
    val allowedDraft: String = "",
    val found: List<PrivateFinding> = emptyList(),
    val scanned: Boolean = false,
    val localDetection: Boolean = false,
    val hideNames: Boolean = false,
)
