/*
 * Draws the library's one open modal sheet inside a Scrim, choosing the sheet's form from the
 * subtype of state.sheet. Renames and group names use text prompts, deletes use confirm sheets,
 * and the interview type, interview plan and new page each have their own sheet. Every dismiss
 * goes to presenter.cancel and every confirm goes to a matching presenter method, so the presenter
 * decides what happens next. The custom sheets keep draft edits in local Compose state and pass
 * the finished result to the presenter only on confirm. The one exception is the new page's
 * folder, which goes to the presenter as soon as it is chosen.
 */
package com.dralevo.aparte.feature.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.InterviewPlan
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.ui.designsystem.ChoiceCard
import com.dralevo.aparte.ui.designsystem.ConfirmSheet
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.TextArea
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.TextPromptSheet

/**
 * The limit passed to each of the plan sheet's three text areas, so role, competencies and
 * questions share one bound.
 */
private const val PLAN_LENGTH = 4_000

/** The library's open sheet, over everything, or nothing when none is open. */
@Composable
fun LibrarySheets(state: LibraryUiState, presenter: LibraryPresenter) {
    // Returning here, before the Scrim, means no overlay of any kind is drawn while no sheet is
    // open.
    val sheet = state.sheet ?: return
    Scrim {
        // Delete serves two cases: with sheet.cancel true, its title, button, body and keep label
        // all use the meeting-cancel wording, otherwise the plain delete wording; both confirm
        // through confirmDelete. GroupName treats a null id as a new group (create wording) and
        // any id as a rename; it captions the parent when one is set and accepts only non-blank
        // names. DeleteGroup turns its confirm off while sheet.recording is true.
        when (sheet) {
            is LibrarySheet.Rename -> TextPromptSheet(
                LibraryStrings.RENAME_TITLE, sheet.title, LibraryStrings.RENAME_CONFIRM, presenter::confirmRename, presenter::cancel,
                Modifier.testTag(LibraryTags.RENAME), description = LibraryStrings.RENAME_FIELD, element = ElementId.RENAME,
            )
            is LibrarySheet.Delete -> ConfirmSheet(
                if (sheet.cancel) LibraryStrings.cancelTitle(sheet.title) else LibraryStrings.deleteTitle(sheet.title),
                if (sheet.cancel) LibraryStrings.CANCEL_MEETING_CONFIRM else LibraryStrings.DELETE_CONFIRM,
                presenter::confirmDelete, presenter::cancel, Modifier.testTag(LibraryTags.DELETE),
                message = if (sheet.cancel) LibraryStrings.CANCEL_MEETING_BODY else LibraryStrings.DELETE_BODY,
                cancel = if (sheet.cancel) LibraryStrings.CANCEL_MEETING_KEEP else LibraryStrings.CANCEL,
            )
            is LibrarySheet.Type -> TypeSheet(sheet, presenter)
            is LibrarySheet.Plan -> PlanSheet(sheet, presenter)
            is LibrarySheet.GroupName -> TextPromptSheet(
                if (sheet.id == null) LibraryStrings.NEW_GROUP_TITLE else LibraryStrings.RENAME_GROUP_TITLE,
                sheet.name,
                if (sheet.id == null) LibraryStrings.GROUP_CREATE else LibraryStrings.RENAME_CONFIRM,
                presenter::confirmGroupName, presenter::cancel, Modifier.testTag(LibraryTags.GROUP_NAME),
                description = LibraryStrings.GROUP_FIELD, placeholder = LibraryStrings.GROUP_PLACEHOLDER,
                caption = sheet.parent?.let(LibraryStrings::inside), valid = { it.isNotBlank() }, element = ElementId.SAVE_GROUP,
            )
            is LibrarySheet.DeleteGroup -> ConfirmSheet(
                LibraryStrings.deleteGroupTitle(sheet.name), LibraryStrings.DELETE_GROUP_CONFIRM,
                presenter::confirmDeleteGroup, presenter::cancel, Modifier.testTag(LibraryTags.DELETE_GROUP),
                message = LibraryStrings.deleteGroupBody(sheet.contents, sheet.recording), enabled = !sheet.recording,
            )
            is LibrarySheet.NewPage -> NewPageSheet(state, sheet, presenter)
            is LibrarySheet.RenamePage -> TextPromptSheet(
                LibraryStrings.RENAME_PAGE_TITLE, sheet.title, LibraryStrings.RENAME_CONFIRM, presenter::confirmRenamePage, presenter::cancel,
                Modifier.testTag(LibraryTags.RENAME_PAGE), description = LibraryStrings.PAGE_TITLE_FIELD, element = ElementId.RENAME_PAGE,
            )
            is LibrarySheet.DeletePage -> ConfirmSheet(
                LibraryStrings.deleteTitle(sheet.title), LibraryStrings.DELETE_CONFIRM,
                presenter::confirmDeletePage, presenter::cancel, Modifier.testTag(LibraryTags.DELETE_PAGE),
                message = LibraryStrings.DELETE_PAGE_BODY,
            )
        }
    }
}

/**
 * Lets the user pick one of sheet.options; the pick stays local until the confirm button sends it
 * through confirmType, and cancel drops it.
 */
@Composable
private fun TypeSheet(sheet: LibrarySheet.Type, presenter: LibraryPresenter) {
    // Keyed on the sheet value, so a new Type sheet starts again from its own selected id, while
    // recompositions of the same sheet keep the user's pick.
    var selected by remember(sheet) { mutableStateOf(sheet.selected) }
    Sheet(
        LibraryStrings.typeTitle(sheet.title),
        presenter::cancel,
        Modifier.testTag(LibraryTags.TYPE).width(420.dp),
        actions = {
            PushButton(LibraryStrings.CANCEL, presenter::cancel)
            PushButton(LibraryStrings.TYPE_CONFIRM, { presenter.confirmType(selected) }, prominent = true, element = ElementId.CHOOSE_TYPE)
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Label(LibraryStrings.TYPE_BODY, style = Mac.type.callout, color = Mac.colors.secondaryLabel)
            for (option in sheet.options) {
                // A card is marked when its id equals the local pick; a blank description gives
                // the card no lines at all, because the one-item list filters down to empty.
                ChoiceCard(option.name, option.id == selected, { selected = option.id }, lines = listOf(option.description).filter { it.isNotBlank() })
            }
        }
    }
}

/**
 * Edits an InterviewPlan as a role plus two lists that are typed one entry per line, and sends the
 * whole plan through confirmPlan.
 */
@Composable
private fun PlanSheet(sheet: LibrarySheet.Plan, presenter: LibraryPresenter) {
    var role by remember(sheet) { mutableStateOf(sheet.plan.role) }
    // Each list is shown one entry per line, so competencies ["Lead", "Code"] load as
    // "Lead\nCode".
    var competencies by remember(sheet) { mutableStateOf(sheet.plan.competencies.joinToString("\n")) }
    var questions by remember(sheet) { mutableStateOf(sheet.plan.questions.joinToString("\n")) }
    // Splits on line breaks, trims each line and drops empty ones: " Lead \n\n Code " gives
    // ["Lead", "Code"].
    val lines = { text: String -> text.lines().map(String::trim).filter(String::isNotEmpty) }
    // Reads the drafts when it runs, not when it is built, so it always saves the current text;
    // the confirm button and every text area's submit action share it.
    val save = { presenter.confirmPlan(InterviewPlan(role.trim(), lines(competencies), lines(questions))) }
    Sheet(
        LibraryStrings.planTitle(sheet.title),
        presenter::cancel,
        Modifier.testTag(LibraryTags.PLAN).width(460.dp),
        actions = {
            PushButton(LibraryStrings.PLAN_NOTICE, presenter::copyNotice)
            PushButton(LibraryStrings.CANCEL, presenter::cancel)
            PushButton(LibraryStrings.PLAN_CONFIRM, save, prominent = true, element = ElementId.SAVE_PLAN)
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Label(LibraryStrings.PLAN_BODY, style = Mac.type.callout, color = Mac.colors.secondaryLabel)
            // The copy picker appears only when there are other plans to copy from.
            if (sheet.sources.isNotEmpty()) {
                // Copying from another interview fills the fields with that plan.
                PopupPicker(
                    LibraryStrings.PLAN_COPY_FROM,
                    listOf(LibraryStrings.PLAN_COPY_NONE) + sheet.sources.map(presenter::sourceTitle),
                    0,
                    { index ->
                        sheet.sources.getOrNull(index - 1)?.plan?.let { plan ->
                            role = plan.role
                            // Choosing a source overwrites all three drafts, and any typed edits
                            // are lost. Picker index 0 is the "none" entry, so index - 1 maps into
                            // sources and getOrNull(-1) leaves the fields unchanged.
                            competencies = plan.competencies.joinToString("\n")
                            questions = plan.questions.joinToString("\n")
                        }
                    },
                    element = ElementId.COPY_PLAN_FROM,
                )
            }
            Label(LibraryStrings.PLAN_ROLE, style = Mac.type.callout)
            // Arguments in order: value, change handler, submit (saves the plan), cancel, length
            // limit.
            TextArea(role, { role = it }, save, presenter::cancel, PLAN_LENGTH, Modifier.fillMaxWidth(), placeholder = LibraryStrings.PLAN_ROLE_PLACEHOLDER)
            Label(LibraryStrings.PLAN_COMPETENCIES, style = Mac.type.callout)
            TextArea(competencies, { competencies = it }, save, presenter::cancel, PLAN_LENGTH, Modifier.fillMaxWidth(), placeholder = LibraryStrings.PLAN_COMPETENCIES_PLACEHOLDER)
            Label(LibraryStrings.PLAN_QUESTIONS, style = Mac.type.callout)
            TextArea(questions, { questions = it }, save, presenter::cancel, PLAN_LENGTH, Modifier.fillMaxWidth(), placeholder = LibraryStrings.PLAN_QUESTIONS_PLACEHOLDER)
        }
    }
}

/**
 * Builds a new page from a kind, a title and a folder. Kind and title are local until
 * confirmNewPage, but the folder goes to the presenter at once and is read back from
 * sheet.groupId.
 */
@Composable
private fun NewPageSheet(state: LibraryUiState, sheet: LibrarySheet.NewPage, presenter: LibraryPresenter) {
    // Remembered without a key, so the kind lasts as long as this sheet stays composed and starts
    // as PLAIN.
    var kind by remember { mutableStateOf(PageKind.PLAIN) }
    // Keyed on kind, so switching kind replaces any typed title with presenter.newPageTitle for
    // the new kind.
    var title by remember(kind) { mutableStateOf(presenter.newPageTitle(kind)) }
    val kinds = PageKind.entries
    val folders = state.folders
    val create = { presenter.confirmNewPage(title, kind) }
    Sheet(
        LibraryStrings.NEW_PAGE_TITLE,
        presenter::cancel,
        Modifier.testTag(LibraryTags.NEW_PAGE).width(420.dp),
        actions = {
            PushButton(LibraryStrings.CANCEL, presenter::cancel)
            PushButton(LibraryStrings.PAGE_CREATE, create, prominent = true, element = ElementId.NEW_PAGE)
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (option in kinds) {
                ChoiceCard(PageTemplates.name(option), option == kind, { kind = option })
            }
            Label(LibraryStrings.PAGE_NAME, style = Mac.type.callout)
            // Submitting the field creates the page the same way as the create button.
            TextInput(title, { title = it }, create, presenter::cancel, Modifier.fillMaxWidth(), description = LibraryStrings.PAGE_NAME)
            // Folders are indented two spaces per depth level, so depth 2 gets four spaces.
            // indexOfFirst gives -1 for a null or unknown groupId, and + 1 turns that into 0, the
            // loose entry; a folder at list position 3 shows as entry 4. Picking entry 0 maps back
            // through getOrNull(-1) to a null group.
            PopupPicker(
                LibraryStrings.PAGE_FOLDER,
                listOf(LibraryStrings.NEW_PAGE_LOOSE) + folders.map { "  ".repeat(it.depth) + it.name },
                folders.indexOfFirst { it.id == sheet.groupId } + 1,
                { index -> presenter.setNewPageGroup(folders.getOrNull(index - 1)?.id) },
                element = ElementId.CHOOSE_FOLDER,
            )
        }
    }
}
