package com.dralevo.aparte.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac

/**
 * No else branch, so adding a SettingsSection fails to compile until it gets a ScreenId here.
 * Every section has its own screen, including NOTE_TEMPLATE_GROUP.
 */
val SettingsSection.screen: ScreenId get() = when (this) {
    SettingsSection.RECORDING -> ScreenId.SETTINGS_RECORDING
    SettingsSection.PERMISSIONS -> ScreenId.SETTINGS_PERMISSIONS
    SettingsSection.SPEECH_MODELS -> ScreenId.SETTINGS_SPEECH_MODELS
    SettingsSection.AI -> ScreenId.SETTINGS_AI
    SettingsSection.PROVIDERS -> ScreenId.SETTINGS_PROVIDERS
    SettingsSection.SKILLS -> ScreenId.SETTINGS_SKILLS
    SettingsSection.TYPES -> ScreenId.SETTINGS_TYPES
    SettingsSection.AGENTS -> ScreenId.SETTINGS_AGENTS
    SettingsSection.INSIGHTS -> ScreenId.SETTINGS_INSIGHTS
    SettingsSection.MEMORY -> ScreenId.SETTINGS_MEMORY
    SettingsSection.NOTE_TEMPLATES -> ScreenId.SETTINGS_NOTE_TEMPLATES
    SettingsSection.NOTE_TEMPLATE_GROUP -> ScreenId.SETTINGS_NOTE_TEMPLATE_GROUP
    SettingsSection.ACCOUNTS -> ScreenId.SETTINGS_ACCOUNTS
    SettingsSection.SUBSCRIPTION -> ScreenId.SETTINGS_SUBSCRIPTION
    SettingsSection.PRIVACY -> ScreenId.SETTINGS_PRIVACY
    SettingsSection.AUDIT -> ScreenId.SETTINGS_AUDIT
    SettingsSection.SECURITY -> ScreenId.SETTINGS_SECURITY
    SettingsSection.ABOUT -> ScreenId.SETTINGS_ABOUT
    SettingsSection.CREDITS -> ScreenId.SETTINGS_CREDITS
}

private fun title(section: SettingsSection): String = when (section) {
    SettingsSection.RECORDING -> SettingsStrings.RECORDING
    SettingsSection.PERMISSIONS -> SettingsStrings.PERMISSIONS
    SettingsSection.SPEECH_MODELS -> SettingsStrings.SPEECH_MODELS
    SettingsSection.AI -> SettingsStrings.AI
    SettingsSection.PROVIDERS -> SettingsStrings.PROVIDERS
    SettingsSection.SKILLS -> SettingsStrings.SKILLS
    SettingsSection.TYPES -> CustomizationsStrings.TITLE
    SettingsSection.AGENTS -> AgentsStrings.AGENTS
    SettingsSection.INSIGHTS -> InsightsStrings.TITLE
    SettingsSection.MEMORY -> MemoryStrings.TITLE
    // Both note-template sections share one title even though they map to separate screens.
    SettingsSection.NOTE_TEMPLATES, SettingsSection.NOTE_TEMPLATE_GROUP -> NoteTemplatesStrings.TITLE
    SettingsSection.ACCOUNTS -> AccountsStrings.TITLE
    SettingsSection.SUBSCRIPTION -> SettingsStrings.SUBSCRIPTION
    SettingsSection.PRIVACY -> SettingsStrings.PRIVACY
    SettingsSection.AUDIT -> SettingsStrings.AUDIT
    SettingsSection.SECURITY -> SecuritySettingsStrings.TITLE
    SettingsSection.ABOUT -> SettingsStrings.ABOUT
    SettingsSection.CREDITS -> SettingsStrings.CREDITS
}

/**
 * Several sections share a glyph (AI and SKILLS, PERMISSIONS and SECURITY, AGENTS and ACCOUNTS),
 * so a glyph cannot identify a section.
 */
private fun icon(section: SettingsSection): Glyph = when (section) {
    SettingsSection.RECORDING -> Glyph.MIC
    SettingsSection.PERMISSIONS -> Glyph.LOCK
    SettingsSection.SPEECH_MODELS -> Glyph.WAVEFORM
    SettingsSection.AI -> Glyph.SPARKLES
    SettingsSection.PROVIDERS -> Glyph.CLOUD
    SettingsSection.SKILLS -> Glyph.SPARKLES
    SettingsSection.TYPES -> Glyph.CHECKLIST
    SettingsSection.AGENTS -> Glyph.PERSON
    SettingsSection.INSIGHTS -> Glyph.QUESTION
    SettingsSection.MEMORY -> Glyph.NOTE
    SettingsSection.NOTE_TEMPLATES, SettingsSection.NOTE_TEMPLATE_GROUP -> Glyph.DOCUMENT
    SettingsSection.ACCOUNTS -> Glyph.PERSON
    SettingsSection.SUBSCRIPTION -> Glyph.RECEIPT
    SettingsSection.PRIVACY -> Glyph.HAND
    SettingsSection.AUDIT -> Glyph.EYE
    SettingsSection.SECURITY -> Glyph.LOCK
    SettingsSection.ABOUT -> Glyph.INFO
    SettingsSection.CREDITS -> Glyph.INFO
}

@Composable private fun tint(section: SettingsSection): Color {
    val c = Mac.colors
    return when (section) {
        SettingsSection.RECORDING -> c.red
        SettingsSection.PERMISSIONS -> c.green
        SettingsSection.SPEECH_MODELS -> c.purple
        SettingsSection.AI -> c.pink
        SettingsSection.PROVIDERS -> c.teal
        SettingsSection.SKILLS -> c.orange
        SettingsSection.TYPES -> c.yellow
        SettingsSection.AGENTS -> c.pink
        SettingsSection.INSIGHTS -> c.yellow
        SettingsSection.MEMORY -> c.purple
        SettingsSection.NOTE_TEMPLATES, SettingsSection.NOTE_TEMPLATE_GROUP -> c.orange
        SettingsSection.ACCOUNTS -> c.teal
        SettingsSection.SUBSCRIPTION -> c.green
        SettingsSection.PRIVACY -> c.blue
        SettingsSection.AUDIT -> c.teal
        SettingsSection.SECURITY -> c.purple
        // ABOUT and CREDITS take SystemGray rather than a Mac.colors entry.
        SettingsSection.ABOUT -> SystemGray
        SettingsSection.CREDITS -> SystemGray
    }
}

// ── AI hub ───────────────────────────────────────────────────────────────────

@Composable
private fun AiHub(presenter: SettingsPresenter) {
    // The page's receiver is passed to the content as an explicit argument.
    SectionPage("settings-ai") {
        AiHubContent(presenter, this)
    }
}

// ── Providers ────────────────────────────────────────────────────────────────

@Composable
private fun Providers(state: SettingsUiState, presenter: SettingsPresenter) {
    // The colors are read once here, inside composition, and handed to ProvidersContent as an
    // argument.
    val c = Mac.colors
    SectionPage("settings-providers") {
        ProvidersContent(presenter, state, c, this)
    }
}

// ── Skills ───────────────────────────────────────────────────────────────────

@Composable
private fun Skills(state: SettingsUiState, presenter: SettingsPresenter) {
    SectionPage("settings-skills") {
        SkillsContent(state, presenter, this)
    }
}

// ── Names ────────────────────────────────────────────────────────────────────

@Composable
private fun Names(state: SettingsUiState, presenter: SettingsPresenter) {
    // Names and Fixes are built as a single FormSection rather than a SectionPage, so they carry
    // no page id string.
    FormSection(
        title = SettingsStrings.NAMES, detail = SettingsStrings.NAMES_DETAIL,
    ) { NamesRows(state, presenter, this) }
}

// ── Fixes ────────────────────────────────────────────────────────────────────

@Composable
private fun Fixes(state: SettingsUiState, presenter: SettingsPresenter) {
    FormSection(
        title = SettingsStrings.FIX, detail = SettingsStrings.FIX_DETAIL,
    ) { FixesRows(state, presenter, this) }
}
