/*
 * Builds the audit window as a Compose layout: a header toolbar, a navigation column of sections
 * and categories, and a content area whose panes depend on the browser's current section.
 * Everything drawn is read from the AuditBrowser state flow, plus the optional
 * FolderMemoryBrowser's flow. Navigation, history keys, search and period changes all call back
 * into the browser, so the layout keeps no section or selection state of its own. Both browsers
 * are started when the window enters composition and stopped when it leaves or the instance
 * changes. When chat is open and a presenter exists, the chat pane replaces the detail pane, and
 * detail views can send a record id to the chat through ask.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEntry
import com.dralevo.aparte.core.common.LocalNumbers
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.SearchField
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.VerticalDivider
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * The audit browser: a macOS source-list (navigation rail) beside a records/detail
 * split, with the ask-Aparte chat docked at the right. A [folders] browser adds the
 * folder-memory section.
 */
@Composable
fun AuditWindowContent(
    browser: AuditBrowser,
    timeFormat: TimeFormat,
    modifier: Modifier = Modifier,
    lights: Dp = 0.dp,
    chat: AuditChatPresenter? = null,
    copy: (String) -> Unit = {},
    onExport: (() -> Unit)? = null,
    folders: FolderMemoryBrowser? = null,
) {
    // Keyed on the browser instance: passing a different browser runs the old one's stop before
    // the new one's start, and leaving composition also stops it.
    DisposableEffect(browser) {
        browser.start()
        onDispose { browser.stop() }
    }
    // Same lifecycle for the optional folder browser; with null, the safe calls skip both start
    // and stop, and swapping between null and a browser still runs the matching stop.
    DisposableEffect(folders) {
        folders?.start()
        onDispose { folders?.stop() }
    }
    // Each new AuditBrowserState recomposes the window, so header, navigation and panes all draw
    // from the same snapshot.
    val state by browser.state.collectAsState()
    val c = Mac.colors
    // The content splits only when the state asks for chat and a presenter was supplied; with
    // state.chat true but chat null, the normal list and detail layout stays.
    val splitChat = state.chat && chat != null
    // The preview key handler on this outer Column runs before focused children get the event, so
    // Cmd+[ and Cmd+] move through history even while a child such as the search field has focus.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.controlBackground)
            .onPreviewKeyEvent { event -> history(event, browser) }
            .testTag("audit-window"),
    ) {
        // The header only learns whether a presenter exists, which decides if its chat toggle is
        // drawn at all.
        AuditHeader(state, browser, lights, chat != null, onExport)
        HorizontalDivider()
        // Weight 1 gives the body all the height left under the fixed-height header.
        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Navigation labels sit inside DisableSelection, so they cannot be selected as text.
            DisableSelection { AuditNavigation(state, browser, folders != null) }
            VerticalDivider()
            AuditSelectable(copy, Modifier.weight(1f).fillMaxHeight()) {
                Row(modifier = Modifier.fillMaxSize()) {
                    // With chat open, the list shrinks to AuditKit.Narrow so the chat pane can
                    // take the weighted slot the detail pane would use.
                    val listWidth = if (splitChat) AuditKit.Narrow else AuditKit.List
                    val listModifier = Modifier.width(listWidth).fillMaxHeight()
                    val detailModifier = Modifier.weight(1f).fillMaxHeight()
                    // drill stays null without a presenter, so detail panes get no
                    // ask-about-this-record action; otherwise it attaches the record id and opens
                    // the chat.
                    val drill: ((Long) -> Unit)? =
                        chat?.let { presenter -> { id -> ask(presenter, browser, id) } }
                    // Without a presenter the AI list gets a default-constructed ChatMarks instead
                    // of marks from a chat.
                    val marks = chat?.let { marks(it) } ?: ChatMarks()
                    // Each record section draws a fixed-width list, a divider and, unless chat is
                    // open, a weighted detail pane.
                    when (state.section) {
                        // The overview has no list and uses the weighted detail slot; with chat
                        // open, the chat pane also has weight 1, so the two split the width
                        // equally.
                        AuditSection.OVERVIEW ->
                            OverviewPane(state, browser, timeFormat, detailModifier)
                        AuditSection.ALL -> {
                            ActivityList(state, browser, timeFormat, listModifier)
                            VerticalDivider()
                            if (!splitChat) {
                                ActivityDetail(state, browser, timeFormat, drill, detailModifier)
                            }
                        }
                        AuditSection.AI -> {
                            AiList(state, browser, timeFormat, marks, listModifier)
                            VerticalDivider()
                            if (!splitChat) {
                                AiDetailPane(state, browser, timeFormat, drill, detailModifier)
                            }
                        }
                        AuditSection.NETWORK -> {
                            NetworkList(state, browser, timeFormat, listModifier)
                            VerticalDivider()
                            if (!splitChat) {
                                NetworkDetail(state, browser, timeFormat, copy, detailModifier)
                            }
                        }
                        AuditSection.PROMPTS -> {
                            PromptsList(state, browser, timeFormat, listModifier)
                            VerticalDivider()
                            if (!splitChat) {
                                PromptDetail(state, browser, timeFormat, copy, detailModifier)
                            }
                        }
                        // If the section is FOLDERS but no folder browser was given, this area
                        // stays blank apart from the chat pane.
                        AuditSection.FOLDERS -> if (folders != null) {
                            // Folder state is collected only inside this branch, so it is observed
                            // only while the folders section is shown.
                            val folderState by folders.state.collectAsState()
                            // Both folder panes receive the audit state's now, so their times use
                            // the same reference as the audit lists.
                            FolderMemoryList(
                                folderState,
                                folders,
                                state.now,
                                timeFormat,
                                listModifier,
                            )
                            VerticalDivider()
                            if (!splitChat) {
                                FolderMemoryDetail(
                                    folderState,
                                    folders,
                                    state.now,
                                    timeFormat,
                                    detailModifier,
                                )
                            }
                        }
                    }
                    // ChatPane comes after the when, so it sits to the right of whichever list or
                    // overview is shown and takes the detail pane's weighted modifier.
                    if (splitChat) {
                        ChatPane(chat, browser, state, detailModifier)
                    }
                }
            }
        }
    }
}

/** Cmd+[ and Cmd+] step back and forward through the browser's history. */
private fun history(event: KeyEvent, browser: AuditBrowser): Boolean {
    // Only key-down with Command held is handled; key-up events and unmodified keys return false
    // and keep propagating.
    if (event.type == KeyEventType.KeyDown && event.isMetaPressed) {
        // Any other Command key returns false, so other shortcuts still reach their own handlers.
        when (event.key) {
            Key.LeftBracket -> browser.back()
            Key.RightBracket -> browser.forward()
            else -> return false
        }
        // Returning true consumes the bracket key so it is not passed on after it has moved
        // history.
        return true
    }
    return false
}

/**
 * Attaches the record first and only then asks the browser to open the chat, so the presenter
 * already holds the id when the chat pane appears.
 */
private fun ask(chat: AuditChatPresenter, browser: AuditBrowser, id: Long) {
    chat.attach(id)
    browser.openChat()
}

/**
 * Toolbar row inside DisableSelection, with a fixed AuditKit.Header height and a start padding of
 * 16 dp plus the caller's lights inset.
 */
@Composable
private fun AuditHeader(
    state: AuditBrowserState,
    browser: AuditBrowser,
    lights: Dp,
    canChat: Boolean,
    onExport: (() -> Unit)?,
) {
    val c = Mac.colors
    DisableSelection {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(AuditKit.Header)
                .background(c.label.copy(alpha = 0.05f))
                .padding(start = 16.dp + lights, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Heading(
                AuditStrings.TITLE,
                Mac.type.body.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back and forward are greyed from state.canBack and state.canForward, while the
                // keyboard shortcuts call the same browser methods without checking these flags.
                ToolbarButton(
                    glyph = Glyph.CHEVRON_LEFT,
                    label = AuditStrings.BACK,
                    onClick = browser::back,
                    modifier = Modifier.testTag("audit-back"),
                    enabled = state.canBack,
                    tooltip = AuditStrings.BACK,
                    element = ElementId.AUDIT_BACK,
                )
                ToolbarButton(
                    glyph = Glyph.CHEVRON_RIGHT,
                    label = AuditStrings.FORWARD,
                    onClick = browser::forward,
                    modifier = Modifier.testTag("audit-forward"),
                    enabled = state.canForward,
                    tooltip = AuditStrings.FORWARD,
                    element = ElementId.AUDIT_FORWARD,
                )
            }
            // The weighted spacer pushes search and the trailing controls to the right edge.
            Spacer(Modifier.weight(1f))
            // One query string serves every section; only the placeholder text changes with the
            // section.
            SearchField(
                value = state.query,
                onValueChange = browser::setQuery,
                modifier = Modifier.width(220.dp).typing().testTag("audit-search"),
                placeholder = when (state.section) {
                    AuditSection.PROMPTS -> AuditStrings.SEARCH_PROMPTS
                    AuditSection.NETWORK -> AuditStrings.SEARCH_NETWORK
                    else -> AuditStrings.SEARCH_ALL
                },
            )
            // The period picker is hidden for prompts and overview. Index 1 maps to 7 days and
            // index 0 to 30, so a state with days of 14 would show the 30-day option as selected.
            if (state.section != AuditSection.PROMPTS && state.section != AuditSection.OVERVIEW) {
                PopupPicker(
                    label = AuditStrings.PERIOD,
                    options = listOf(AuditStrings.LAST_30, AuditStrings.LAST_7),
                    selected = if (state.days == 7) 1 else 0,
                    onSelect = { browser.setDays(if (it == 1) 7 else 30) },
                    element = ElementId.AUDIT_PERIOD,
                    values = PERIOD_VALUES,
                )
            }
            // The chat toggle is tinted from state.chat and flips it through the browser.
            if (canChat) {
                TintButton(
                    AuditStrings.CHAT,
                    selected = state.chat,
                    onClick = browser::toggleChat,
                    modifier = Modifier.testTag("audit-ask"),
                    element = ElementId.AUDIT_TOGGLE_CHAT,
                )
            }
            // Export appears only when the caller supplies a handler.
            if (onExport != null) {
                PushButton(
                    AuditStrings.EXPORT_BUTTON,
                    onClick = onExport,
                    modifier = Modifier.testTag("audit-window-export"),
                    element = ElementId.AUDIT_EXPORT,
                )
            }
        }
    }
}

/**
 * Fixed-width source list of AuditKit.Nav that scrolls vertically when its rows overflow.
 */
@Composable
private fun AuditNavigation(
    state: AuditBrowserState,
    browser: AuditBrowser,
    withFolders: Boolean,
) {
    val c = Mac.colors
    // Category counts come from the overview map; a category missing from the map counts as 0 and
    // so shows no number.
    val categories = state.overview.categories
    Column(
        modifier = Modifier
            .width(AuditKit.Nav)
            .fillMaxHeight()
            .background(c.label.copy(alpha = 0.03f))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 12.dp)
            .testTag("audit-navigation"),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        NavRow(
            icon = AuditIcon.OVERVIEW,
            name = AuditStrings.OVERVIEW,
            count = "",
            selected = state.section == AuditSection.OVERVIEW,
            onClick = { browser.select(AuditSection.OVERVIEW) },
        )
        // All is highlighted only with no category filter, so picking a filter category such as
        // Files highlights that row instead.
        NavRow(
            icon = AuditIcon.ALL,
            name = AuditStrings.ALL,
            count = count(state.overview.total),
            selected = state.section == AuditSection.ALL && state.category == null,
            onClick = { browser.select(AuditSection.ALL) },
        )
        NavHeader(AuditStrings.RECORDS)
        // Rows follow the order of RECORDED_CATEGORIES.
        for (category in RECORDED_CATEGORIES) {
            NavRow(
                icon = AuditIcon.of(category),
                name = AuditStrings.category(category),
                count = count(categories[category] ?: 0L),
                selected = when (category) {
                    AuditCategory.AI -> state.section == AuditSection.AI
                    AuditCategory.NETWORK -> state.section == AuditSection.NETWORK
                    else -> state.section == AuditSection.ALL && state.category == category
                },
                accent = category == AuditCategory.AI,
                tag = AuditTags.category(category.key),
                onClick = { browser.showCategory(category) },
            )
        }
        NavHeader(AuditStrings.REFERENCE)
        // The prompts count is the size of the loaded prompt list rather than an overview total.
        NavRow(
            icon = AuditIcon.PROMPTS,
            name = AuditStrings.PROMPTS,
            count = count(state.prompts.size.toLong()),
            selected = state.section == AuditSection.PROMPTS,
            accent = true,
            onClick = { browser.select(AuditSection.PROMPTS) },
        )
        // The folder-memory row is drawn only when a folder browser was supplied.
        if (withFolders) {
            NavRow(
                icon = AuditIcon.FOLDER,
                name = AuditStrings.FOLDER_MEMORY,
                count = "",
                selected = state.section == AuditSection.FOLDERS,
                tag = "audit-nav-folders",
                onClick = { browser.select(AuditSection.FOLDERS) },
            )
        }
    }
}

/** Grouped count, or blank when there is nothing to count. */
private fun count(value: Long): String = if (value > 0L) LocalNumbers.grouped(value) else ""

@Composable
private fun NavHeader(text: String) {
    Label(
        text,
        Mac.type.sectionTitle,
        AuditKit.dim,
        modifier = Modifier.padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
        maxLines = 1,
    )
}

/**
 * Every row's click is wrapped by tracked with the same AUDIT_SECTION element. selectable with
 * Role.Tab exposes the selected state to accessibility. Clipping before the background gives the
 * highlight its 7 dp rounded corners.
 */
@Composable
private fun NavRow(
    icon: AuditIcon,
    name: String,
    count: String,
    selected: Boolean,
    accent: Boolean = false,
    tag: String? = null,
    onClick: () -> Unit,
) {
    val c = Mac.colors
    val shape = RoundedCornerShape(7.dp)
    val click = tracked(ElementId.AUDIT_SECTION, onClick)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .clip(shape)
            .background(if (selected) c.label.copy(alpha = Mac.contrast.fillAlpha(0.12f)) else Color.Transparent)
            .selectable(selected = selected, role = Role.Tab, onClick = click)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tint priority: accent wins over selection, so the AI and Prompts rows keep their purple
        // icon even when selected.
        AuditGlyph(icon, when {
            accent -> AuditKit.color(Tone.PURPLE)
            selected -> c.label
            else -> c.secondaryLabel
        })
        // The weighted name pushes the count to the right edge; a blank count leaves that spot
        // empty.
        Label(
            name,
            Mac.type.body,
            c.label,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        Label(count, Mac.type.subheadline, AuditKit.dim, maxLines = 1)
    }
}

/**
 * Order of the category rows in the navigation's Records group.
 */
private val RECORDED_CATEGORIES: List<AuditCategory> = listOf(
    AuditCategory.AI,
    AuditCategory.NETWORK,
    AuditCategory.AI_ACTIONS,
    AuditCategory.MICROPHONE,
    AuditCategory.ACCOUNTS,
    AuditCategory.SUSPICIOUS,
    AuditCategory.SECURITY,
    AuditCategory.SYNC,
    AuditCategory.FILES,
    AuditCategory.DOWNLOADS,
    AuditCategory.PURCHASES,
    AuditCategory.PERMISSIONS,
    AuditCategory.AUDIT,
)

/**
 * A when expression over every section, so adding an AuditSection value breaks compilation here
 * until it gets a title.
 */
fun title(section: AuditSection): String = when (section) {
    AuditSection.OVERVIEW -> AuditStrings.OVERVIEW
    AuditSection.ALL -> AuditStrings.ALL
    AuditSection.AI -> AuditStrings.AI
    AuditSection.NETWORK -> AuditStrings.NETWORK
    AuditSection.PROMPTS -> AuditStrings.PROMPTS
    AuditSection.FOLDERS -> AuditStrings.FOLDER_MEMORY
}

/** The function's name for AI actions; the action's title elsewhere. */
fun entryTitle(entry: AuditEntry): String = if (entry.category == AuditCategory.AI) {
    // AI entries pass their summary through AuditStrings.function; every other category goes
    // through AuditActions.title with the whole entry.
    AuditStrings.function(entry.summary)
} else {
    AuditActions.title(entry)
}

/**
 * Centered two-line placeholder, a semibold heading over a dimmer message, filling whatever area
 * the modifier gives it.
 */
@Composable
fun Empty(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Label(
                AuditStrings.NOTHING,
                Mac.type.body.copy(fontWeight = FontWeight.SemiBold),
                Mac.colors.secondaryLabel,
            )
            Label(
                AuditStrings.NOTHING_MESSAGE,
                Mac.type.callout,
                AuditKit.dim,
            )
        }
    }
}

/**
 * Centered single-line hint with AuditStrings.SELECT, filling the given area, lighter than Empty
 * and without a heading.
 */
@Composable
fun Pick(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Label(AuditStrings.SELECT, Mac.type.callout, AuditKit.dim)
    }
}
