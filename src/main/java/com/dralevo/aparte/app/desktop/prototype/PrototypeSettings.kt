/*
 * Draws a two-column settings pane for a desktop prototype. A fixed-width sidebar lists every
 * ProtoSettingsSection, and the right column shows a header and the body for whichever section is
 * selected. All state is shared through one PrototypeState: a sidebar click writes
 * settingsSection, the switches and editor write memoryOn, learning and memory, and the buttons
 * set clearing or call state.connect, state.undo and state.clearMemory. Only the memory and
 * providers sections have real content; every other section gets an out-of-scope empty state.
 * Setting clearing to true puts a confirmation sheet over the whole pane, and the title, icon and
 * tint helpers turn each section into its label and artwork.
 */
package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.feature.settings.AgentsStrings
import com.dralevo.aparte.feature.settings.CustomizationsStrings
import com.dralevo.aparte.feature.settings.InsightsStrings
import com.dralevo.aparte.feature.settings.SettingsStrings
import com.dralevo.aparte.ui.designsystem.EmptyArt
import com.dralevo.aparte.ui.designsystem.FormDefaults
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.ListRowDefaults
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.EmptyState
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.ListRow
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.SidebarIcon
import com.dralevo.aparte.ui.designsystem.Switch
import com.dralevo.aparte.ui.designsystem.TextArea
import com.dralevo.aparte.ui.designsystem.VerticalDivider
import com.dralevo.aparte.ui.designsystem.VerticalScrollIndicator

/**
 * Width of the sidebar column. The divider and the content column, whose weight(1f) fills the rest
 * of the row, take up the remaining width.
 */
private val SidebarWidth = 200.dp
/**
 * Minimum header height. The header uses maxOf(titleBar, HeaderHeight), so a 28.dp title bar gives
 * a 44.dp header and a 52.dp title bar gives a 52.dp header.
 */
private val HeaderHeight = 44.dp

// System Gray is a macOS system tone rather than a palette slot.
private val SystemGray = Color(0xFF8E8E93)

/**
 * Settings pane: a sidebar listing every section, with memory and providers
 * interactive and the other sections shown as out of scope.
 */
@Composable
internal fun PrototypeSettingsPane(
    state: PrototypeState,
    modifier: Modifier = Modifier,
    titleBar: Dp = 0.dp,
    translucent: Boolean = false,
) {
    val c = Mac.colors
    // The sidebar is transparent only when translucent is requested and the accessibility
    // reduce-transparency setting is off. Otherwise it falls back to the opaque window background,
    // like the content column.
    val sidebar = when {
        !translucent -> c.windowBackground
        Mac.accessibility.reduceTransparency -> c.windowBackground
        else -> Color.Transparent
    }

    // The outer Box holds both the Row and the optional scrim, so the scrim drawn later covers the
    // sidebar and the content together.
    Box(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .width(SidebarWidth)
                    .fillMaxHeight()
                    .background(sidebar),
            ) {
                // This spacer pushes the section rows below a title bar drawn over the pane. With
                // the default titleBar of 0.dp it takes no space.
                Spacer(Modifier.height(titleBar))
                // weight(1f) gives the row list all the sidebar height left under the spacer.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Rows follow the enum's declaration order. A row is highlighted when it
                    // equals state.settingsSection, and clicking it writes that field, which
                    // recomposes both this list and the right-hand header and body.
                    ProtoSettingsSection.entries.forEach { section ->
                        ListRow(
                            selected = state.settingsSection == section,
                            onClick = { state.settingsSection = section },
                            modifier = Modifier.testTag(PrototypeSettingsTags.section(section)),
                        ) {
                            SidebarIcon(icon(section), tint(section))
                            Spacer(Modifier.width(8.dp))
                            Label(title(section), Mac.type.body, ListRowDefaults.label, maxLines = 1)
                        }
                    }
                }
            }

            VerticalDivider()

            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(c.windowBackground),
            ) {
                // The header shares its height rule with the title bar, so the heading lines up
                // with the sidebar spacer when a title bar is present.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(maxOf(titleBar, HeaderHeight))
                        .padding(horizontal = 20.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Heading(title(state.settingsSection), Mac.type.headline, maxLines = 1)
                }
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                    // Only MEMORY and PROVIDERS have their own pages. The else branch sends every
                    // other section to the same out-of-scope empty state.
                    when (state.settingsSection) {
                        ProtoSettingsSection.MEMORY -> MemorySection(state)
                        ProtoSettingsSection.PROVIDERS -> ProvidersSection(state)
                        else -> EmptyState(
                            PrototypeStrings.OUT_OF_SCOPE_TITLE,
                            PrototypeStrings.OUT_OF_SCOPE,
                            art = EmptyArt.SOON,
                        )
                    }
                }
            }
        }

        // The scrim and sheet stay up while state.clearing is true; ClearSheet's cancel and
        // dismiss paths set it back to false.
        if (state.clearing) {
            Scrim { ClearSheet(state) }
        }
    }
}

@Composable
private fun MemorySection(state: PrototypeState) {
    val c = Mac.colors
    Page("proto-memory") {
        FormSection(footer = PrototypeStrings.MEMORY_INTRO) {
            // Turning memory off only flips state.memoryOn; the other memory values stay as they
            // are.
            row(
                PrototypeStrings.MEMORY_USE,
                PrototypeStrings.MEMORY_USE_DETAIL,
                control = {
                    Switch(state.memoryOn, { state.memoryOn = it }, PrototypeStrings.MEMORY_USE, Modifier.testTag("proto-memory-use"))
                },
            )
            // The learning switch shows on only when learning, provider and memoryOn are all true,
            // and clicks are ignored unless provider and memoryOn are both true. The stored
            // learning flag therefore survives while either one is off: with learning true and
            // memoryOn false the switch reads off, and turning memory back on shows it on again.
            row(
                PrototypeStrings.MEMORY_LEARN,
                if (state.provider) PrototypeStrings.MEMORY_LEARN_DETAIL else PrototypeStrings.MEMORY_LEARN_NO_PROVIDER,
                control = {
                    Switch(
                        checked = state.learning && state.provider && state.memoryOn,
                        onCheckedChange = { if (state.provider && state.memoryOn) state.learning = it },
                        label = PrototypeStrings.MEMORY_LEARN,
                        modifier = Modifier.testTag("proto-memory-learn"),
                    )
                },
            )
        }

        // The footer gets the memory text's size in UTF-8 bytes from encodeToByteArray, so "é"
        // counts as 2. It also gets the 8192 limit and the time of the first entry in updates, or
        // null when the list is empty.
        FormSection(
            header = "MEMORY.md",
            footer = PrototypeStrings.memoryFooter(
                state.memory.encodeToByteArray().size,
                8192,
                state.updates.firstOrNull()?.time,
            ),
            actions = {
                PushButton(PrototypeStrings.SHOW_IN_FINDER, onClick = {})
                PushButton(
                    PrototypeStrings.CLEAR,
                    onClick = { state.clearing = true },
                    destructive = true,
                    modifier = Modifier.testTag("proto-memory-clear"),
                )
            },
        ) {
            item {
                FormContent {
                    // Each edit is written straight into state.memory, which also feeds the byte
                    // count in this section's footer on the next recomposition.
                    TextArea(
                        state.memory,
                        { state.memory = it },
                        onSubmit = {},
                        {},
                        maxLength = 8192,
                        modifier = Modifier.fillMaxWidth().testTag("proto-memory-editor"),
                        description = "MEMORY.md",
                    )
                }
            }
        }

        // This note appears only while memory use is off. The editor above stays visible and
        // editable.
        if (!state.memoryOn) {
            Label(
                PrototypeStrings.MEMORY_OFF,
                Mac.type.subheadline,
                c.secondaryLabel,
                Modifier.padding(horizontal = 4.dp),
            )
        }

        FormSection(
            header = PrototypeStrings.UPDATES,
            footer = PrototypeStrings.MEMORY_PRIVACY,
        ) {
            // The placeholder row is shown only for an empty list. Otherwise there is one row per
            // update, in list order, each titled with its source and time.
            if (state.updates.isEmpty()) {
                item {
                    FormContent {
                        Label(PrototypeStrings.NO_UPDATES, Mac.type.callout, c.secondaryLabel)
                    }
                }
            }
            // Each Undo button passes its own change to state.undo, and its test tag comes from
            // change.id so tests can target a single entry.
            state.updates.forEach { change ->
                row(
                    "${change.source} · ${change.time}",
                    change.change,
                    control = {
                        PushButton(
                            text = PrototypeStrings.UNDO,
                            onClick = { state.undo(change) },
                            modifier = Modifier.testTag(PrototypeSettingsTags.undo(change.id)),
                        )
                    },
                )
            }
        }
    }
}

@Composable
private fun ProvidersSection(state: PrototypeState) {
    // There is a single provider row. Its "Default" pill is always shown, and the switch mirrors
    // state.provider and hands each new value to state.connect. The same provider flag gates the
    // learning switch on the memory page.
    Page("proto-providers") {
        FormSection(footer = PrototypeStrings.PROVIDER_DETAIL) {
            row(
                "Claude",
                "Anthropic · Claude Haiku 5.5",
                icon = { SidebarIcon(Glyph.CLOUD, Mac.colors.teal) },
                control = {
                    Box(
                        Modifier
                            .clip(CircleShape)
                            .background(Mac.colors.teal.copy(alpha = 0.14f))
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    ) {
                        Label("Default", Mac.type.footnote, Mac.colors.teal)
                    }
                    Switch(
                        state.provider,
                        state::connect,
                        PrototypeStrings.PROVIDER_CONNECTED,
                        Modifier.testTag("proto-provider"),
                    )
                },
            )
        }
    }
}

@Composable
private fun ClearSheet(state: PrototypeState) {
    // Dismissing the sheet and pressing Cancel both just reset state.clearing. Only the confirm
    // button calls state.clearMemory.
    Sheet(PrototypeStrings.CLEAR_TITLE, { state.clearing = false }) {
        Heading(PrototypeStrings.CLEAR_TITLE, Mac.type.title3)
        Label(
            PrototypeStrings.CLEAR_BODY,
            Mac.type.body,
            Mac.colors.secondaryLabel,
            Modifier.width(400.dp),
        )
        // spacedBy with Alignment.End packs the two buttons against the right edge, 8.dp apart,
        // with Cancel first.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            PushButton(RecorderStrings.CANCEL, { state.clearing = false })
            PushButton(
                text = PrototypeStrings.CLEAR_CONFIRM,
                onClick = state::clearMemory,
                prominent = true,
                destructive = true,
                modifier = Modifier.testTag("proto-memory-confirm"),
            )
        }
    }
}

@Composable
private fun Page(tag: String, content: @Composable ColumnScope.() -> Unit) {
    // The scroll state is remembered across recompositions and shared by the scrolling column and
    // the indicator, so both follow the same position.
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        // Padding comes after verticalScroll, so it belongs to the scrolled content and the bottom
        // 20.dp is reached only at the end of the scroll. The tag marks the scrolling column for
        // tests.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp)
                .testTag(tag),
            verticalArrangement = Arrangement.spacedBy(FormDefaults.sectionSpacing),
        ) {
            content()
        }
        // The indicator sits in the outer Box rather than the scrolling column, so it stays pinned
        // to the right edge while the content moves.
        VerticalScrollIndicator(scroll, Modifier.align(Alignment.CenterEnd))
    }
}

/**
 * One title serves both the sidebar label and the content header. MEMORY uses a prototype string
 * while the others come from the feature string objects, and the when has no else branch, so a new
 * enum entry must be mapped here.
 */
private fun title(section: ProtoSettingsSection): String = when (section) {
    ProtoSettingsSection.MEMORY -> PrototypeStrings.MEMORY
    ProtoSettingsSection.PROVIDERS -> SettingsStrings.PROVIDERS
    ProtoSettingsSection.RECORDING -> SettingsStrings.RECORDING
    ProtoSettingsSection.PERMISSIONS -> SettingsStrings.PERMISSIONS
    ProtoSettingsSection.SPEECH_MODELS -> SettingsStrings.SPEECH_MODELS
    ProtoSettingsSection.SKILLS -> SettingsStrings.SKILLS
    ProtoSettingsSection.TYPES -> CustomizationsStrings.TITLE
    ProtoSettingsSection.AGENTS -> AgentsStrings.AGENTS
    ProtoSettingsSection.INSIGHTS -> InsightsStrings.TITLE
    ProtoSettingsSection.PRIVACY -> SettingsStrings.PRIVACY
    ProtoSettingsSection.ABOUT -> SettingsStrings.ABOUT
}

/**
 * Chooses the sidebar glyph for each section. Like title, it covers every entry without an else
 * branch.
 */
private fun icon(section: ProtoSettingsSection): Glyph = when (section) {
    ProtoSettingsSection.MEMORY -> Glyph.NOTE
    ProtoSettingsSection.PROVIDERS -> Glyph.CLOUD
    ProtoSettingsSection.RECORDING -> Glyph.MIC
    ProtoSettingsSection.PERMISSIONS -> Glyph.LOCK
    ProtoSettingsSection.SPEECH_MODELS -> Glyph.WAVEFORM
    ProtoSettingsSection.SKILLS -> Glyph.SPARKLES
    ProtoSettingsSection.TYPES -> Glyph.CHECKLIST
    ProtoSettingsSection.AGENTS -> Glyph.PERSON
    ProtoSettingsSection.INSIGHTS -> Glyph.QUESTION
    ProtoSettingsSection.PRIVACY -> Glyph.HAND
    ProtoSettingsSection.ABOUT -> Glyph.INFO
}

// Icon tint for each settings row.
@Composable
private fun tint(section: ProtoSettingsSection): Color = when (section) {
    // Some tints repeat: MEMORY and SPEECH_MODELS are both purple, and TYPES and INSIGHTS are both
    // yellow. ABOUT uses the file's SystemGray constant instead of a Mac.colors slot.
    ProtoSettingsSection.MEMORY -> Mac.colors.purple
    ProtoSettingsSection.PROVIDERS -> Mac.colors.teal
    ProtoSettingsSection.RECORDING -> Mac.colors.red
    ProtoSettingsSection.PERMISSIONS -> Mac.colors.green
    ProtoSettingsSection.SPEECH_MODELS -> Mac.colors.purple
    ProtoSettingsSection.SKILLS -> Mac.colors.orange
    ProtoSettingsSection.TYPES -> Mac.colors.yellow
    ProtoSettingsSection.AGENTS -> Mac.colors.pink
    ProtoSettingsSection.INSIGHTS -> Mac.colors.yellow
    ProtoSettingsSection.PRIVACY -> Mac.colors.blue
    ProtoSettingsSection.ABOUT -> SystemGray
}
