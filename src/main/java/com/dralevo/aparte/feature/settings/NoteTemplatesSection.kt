/*
 * Renders the note template settings from one presenter state flow: an overview page of grouped
 * templates, a searchable page for one group, a delete confirmation overlay and a full-pane
 * editor. Each entry point collects presenter.state and draws nothing when its own slice
 * (browsing, deleting or editing) is null, so the presenter's state picks what appears. Buttons
 * forward to presenter methods. Groups arrive as pairs of a group name and its template list. The
 * editor also reads the optional assist state to decide whether a demo note can be generated.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.SavedTemplate
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.SearchField
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.TrackedSheet

/**
 * The Note templates settings page, a group's browsing page, the delete confirmation and the
 * full-pane template editor, all driven by [NoteTemplatesPresenter].
 */

@Composable
fun NoteTemplatesSection(presenter: NoteTemplatesPresenter, onMore: (String) -> Unit = {}) {
    // Collected as Compose state, so each new presenter state recomposes the page.
    val state by presenter.state.collectAsState()
    val groups = state.groups
    SectionPage("settings-note-templates") {
        // Each group is its own form section; a group with more than five templates shows the
        // first five and a button that opens the group's page.
        for ((index, entry) in groups.withIndex()) {
            val (group, templates) = entry
            // Only the last group's section carries the intro footer and the folder actions, so
            // they appear once, at the bottom; with three groups, the section at index 2 gets
            // them.
            val last = index == groups.lastIndex
            FormSection(
                Modifier.testTag("settings-note-template-group"),
                group,
                footer = if (last) NoteTemplatesStrings.INTRO else null,
                actions = if (last) {
                    { TemplateActions(presenter) }
                } else null,
            ) {
                // Rows are capped at five; a group of 12 shows five rows and a label built from
                // showing(5, 12).
                templates.take(5).forEach {
                    templateRow(it, presenter)
                }
                // The threshold matches take(5), so a group of exactly five shows all its rows and
                // no button.
                if (templates.size > 5) {
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Label(
                                text = NoteTemplatesStrings.showing(
                                    5,
                                    templates.size,
                                ),
                                style = Mac.type.callout,
                                color = Mac.colors.secondaryLabel,
                                modifier = Modifier.weight(1f),
                            )
                            // browse runs before onMore so the presenter's browsing group is
                            // already set when the caller opens the group page, which draws
                            // nothing while browsing is null.
                            PushButton(
                                text = NoteTemplatesStrings.MORE,
                                onClick = {
                                    presenter.browse(group)
                                    onMore(group)
                                },
                                modifier = Modifier.testTag("settings-note-template-more"),
                                element = ElementId.SHOW_MORE_NOTE_TEMPLATES,
                            )
                        }
                    }
                }
            }
        }
        // With no groups, a single section carries the intro and the folder actions.
        if (groups.isEmpty()) {
            // The loop above draws no section for an empty list, so without this one the intro and
            // the Reveal and New buttons would not show.
            FormSection(
                footer = NoteTemplatesStrings.INTRO,
                actions = { TemplateActions(presenter) },
            ) {
                item {
                    Label(
                        text = NoteTemplatesStrings.EMPTY,
                        style = Mac.type.body,
                        color = Mac.colors.secondaryLabel,
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    )
                }
            }
        }
    }
}

/**
 * One group's templates behind a search field, with a row for each match.
 */
@Composable
fun NoteTemplateGroupSection(presenter: NoteTemplatesPresenter) {
    val state by presenter.state.collectAsState()
    // Nothing is drawn until presenter.browse has chosen a group.
    val group = state.browsing ?: return
    // A group missing from the current groups gives an empty list, so the footer counts zero
    // templates and the empty-group message shows.
    val templates = state.groups.firstOrNull { it.first == group }?.second.orEmpty()
    // Matches come filtered from the presenter; the footer pairs their count with the group's
    // total, e.g. count(2, 9).
    val found = state.found
    SectionPage("settings-note-template-group-page") {
        SearchField(
            value = state.query,
            onValueChange = presenter::search,
            modifier = Modifier.fillMaxWidth().testTag("settings-note-template-search"),
            placeholder = NoteTemplatesStrings.searchIn(group),
        )
        FormSection(
            footer = NoteTemplatesStrings.count(found.size, templates.size),
        ) {
            // With nothing found, say whether the group is empty or the query matches nothing.
            if (found.isEmpty()) {
                item {
                    Label(
                        text = if (templates.isEmpty()) {
                            NoteTemplatesStrings.EMPTY
                        } else {
                            // The query is trimmed for display only; the search field keeps the
                            // raw text.
                            NoteTemplatesStrings.noMatch(state.query.trim())
                        },
                        style = Mac.type.body,
                        color = Mac.colors.secondaryLabel,
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    )
                }
            }
            // Runs after the empty-state item, so an empty found list adds no rows.
            found.forEach { template -> templateRow(template, presenter) }
        }
    }
}

/**
 * The folder actions shown in a section's trailing slot: reveal the folder and start a new template.
 */
@Composable
private fun RowScope.TemplateActions(presenter: NoteTemplatesPresenter) {
    // Trailing actions of a section, so they need the RowScope the section's action slot provides.
    PushButton(NoteTemplatesStrings.REVEAL, presenter::reveal, element = ElementId.REVEAL_NOTE_TEMPLATES_FOLDER)
    PushButton(NoteTemplatesStrings.NEW, presenter::startNew, element = ElementId.NEW_NOTE_TEMPLATE)
}

/**
 * An extension on FormScope, so rows can be added only inside a FormSection's content; both
 * buttons pass the template's id, not the template itself.
 */
private fun FormScope.templateRow(template: SavedTemplate, presenter: NoteTemplatesPresenter) {
    row(
        template.name,
        NoteTemplatesStrings.detail(template),
        Modifier.testTag("settings-note-template-row"),
    ) {
        PushButton(
            NoteTemplatesStrings.DELETE,
            { presenter.startDelete(template.id) },
            destructive = true,
            element = ElementId.DELETE_NOTE_TEMPLATE,
        )
        PushButton(NoteTemplatesStrings.EDIT, { presenter.startEdit(template.id) }, element = ElementId.EDIT_NOTE_TEMPLATE)
    }
}

/** The overview's overlay: the delete confirmation while a template is being deleted. */
@Composable
fun NoteTemplatesSheets(presenter: NoteTemplatesPresenter) {
    val state by presenter.state.collectAsState()
    // With no template being deleted the overlay draws nothing, scrim included.
    state.deleting?.let { template ->
        Scrim {
            TrackedSheet(ElementId.DELETE_NOTE_TEMPLATE) { DeleteTemplateSheet(template, presenter) }
        }
    }
}

@Composable
private fun DeleteTemplateSheet(template: SavedTemplate, presenter: NoteTemplatesPresenter) {
    val titleText = NoteTemplatesStrings.deleteTitle(template.name)
    // Dismissing the sheet and Cancel both call keep, so backing out of the sheet is the same as
    // cancelling; only the destructive button calls delete.
    Sheet(
        title = titleText,
        onDismiss = presenter::keep,
        modifier = Modifier.testTag("settings-note-template-delete"),
    ) {
        Heading(titleText, Mac.type.headline)
        Label(NoteTemplatesStrings.DELETE_BODY, Mac.type.body)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            PushButton(NoteTemplatesStrings.CANCEL, presenter::keep, element = ElementId.CANCEL)
            PushButton(
                NoteTemplatesStrings.DELETE_CONFIRM,
                presenter::delete,
                destructive = true,
                element = ElementId.DELETE_NOTE_TEMPLATE,
            )
        }
    }
}

/**
 * The full-pane editor a note template is created or edited in, with the template's demo panel
 * and its validation problems below the text field.
 */
@Composable
fun NoteTemplateEditor(
    presenter: NoteTemplatesPresenter,
    onProviders: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by presenter.state.collectAsState()
    // With no template in the editor, nothing is drawn.
    val editor = state.editing ?: return
    // With no assist, or an assist whose state is not connected, connected is false, and the demo
    // shows the no-provider message with no generate link.
    val connected = presenter.assist?.state?.collectAsState()?.value?.connected ?: false
    val demo = templateDemo(editor, connected, presenter)
    // displayName is null for a new template (no originalId), so editTitle gets null instead of
    // the draft's name.
    val displayName = editor.name.takeIf { editor.originalId != null }
    val title = NoteTemplatesStrings.editTitle(displayName)
    // The screen is tracked by the template's original id, null for a new template.
    TrackedScreen(ScreenId.SETTINGS_NOTE_TEMPLATE_EDITOR, editor.originalId) {
        EditorPage(
            title = title,
            discarding = state.discarding,
            onCancel = presenter::cancel,
            onKeep = presenter::keepEditing,
            onDiscard = presenter::discard,
            modifier = modifier.testTag("settings-note-template-editor"),
        ) {
            Label(NoteTemplatesStrings.EDITOR_BODY, Mac.type.callout, color = Mac.colors.secondaryLabel)
            AssistedEditor(
                text = editor.text,
                placeholder = NoteTemplatesStrings.EDITOR_FIELD,
                description = NoteTemplatesStrings.EDITOR_FIELD,
                onChange = presenter::change,
                onSave = presenter::save,
                onCancel = presenter::cancel,
                assist = presenter.assist,
                onProviders = {
                    presenter.cancel()
                    if (presenter.state.value.editing == null) onProviders()
                },
                maxLength = 12000,
                modifier = Modifier.weight(1f),
                fieldTag = "settings-note-template-field",
                demo = demo,
            )
            // The heading and the lines below are drawn only when validation problems exist;
            // otherwise nothing takes space between the field and the buttons.
            if (editor.problems.isNotEmpty()) {
                // The template's validation problems, one line each.
                StatusText(StatusKind.ERROR, NoteTemplatesStrings.INVALID)
                for (problem in editor.problems) {
                    StatusText(StatusKind.ERROR, problem, Mac.type.caption)
                }
            }
            // Cancel and Save, aligned to the end.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                PushButton(NoteTemplatesStrings.CANCEL, presenter::cancel, element = ElementId.CANCEL)
                PushButton(NoteTemplatesStrings.SAVE, presenter::save, prominent = true, element = ElementId.SAVE_NOTE_TEMPLATE)
            }
        }
    }
}

/**
 * The editor's demo slot: the generated demo note when one is held, a status message for the
 * current demo state, and a generate link while a provider is connected and nothing is generating.
 */
private fun templateDemo(
    editor: TemplateEditor,
    connected: Boolean,
    presenter: NoteTemplatesPresenter,
): EditorDemo {
    // A built-in template's bundled demo is shown as is, with no generation.
    editor.builtIn?.let { return EditorDemo(text = it) }
    // The first true case wins, so the order sets priority: generating while disconnected shows
    // GENERATING_DEMO, and a stale failed demo shows DEMO_FAILED. When nothing applies, e.g. a
    // fresh generated note with a provider connected, the message is null.
    val generate = when {
        editor.generating -> NoteTemplatesStrings.GENERATING_DEMO
        !connected -> NoteTemplatesStrings.DEMO_NO_PROVIDER
        editor.failed -> NoteTemplatesStrings.DEMO_FAILED
        editor.stale -> NoteTemplatesStrings.DEMO_STALE
        editor.generated == null -> NoteTemplatesStrings.DEMO_MISSING
        else -> null
    }
    // The link offers regeneration once a demo note exists, and generation when none does.
    val linkTitle = if (editor.generated == null) {
        NoteTemplatesStrings.GENERATE_DEMO
    } else {
        NoteTemplatesStrings.REGENERATE_DEMO
    }
    // The action title is dropped while disconnected or generating, which hides the link; text may
    // be null when no demo has been generated yet.
    return EditorDemo(
        text = editor.generated,
        message = generate,
        action = linkTitle.takeIf { connected && !editor.generating },
        onAction = presenter::generateDemo,
        onShow = presenter::showDemo,
    )
}
