/*
 * Shows the privacy settings screen as a view of a presenter's state and sends every user action
 * back to the presenter through method references. The screen has up to three sections: a
 * hide-names switch that appears only when local detection is on, hidden and allowed term lists
 * that are always shown, and stored findings that appear only once a scan has run. Both term lists
 * use the same private editor. That editor keeps no state of its own: the draft text lives in the
 * presenter and changes go out through callbacks.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Switch
import com.dralevo.aparte.ui.designsystem.TextInput

/**
 * Local name detection, hidden and allowed terms, and stored findings.
 */
@Composable
fun PrivacyControls(presenter: PrivacyPresenter) {
    // Collecting the presenter state here means each new value recomposes the whole screen, so all
    // sections read the same snapshot.
    val s by presenter.state.collectAsState()
    val c = Mac.colors

    // When local detection is off, the section is left out entirely rather than shown disabled,
    // though the hideNames value still stays in the state.
    if (s.localDetection) {
        FormSection(
            header = PrivacyStrings.LOCAL_HEADER,
            footer = PrivacyStrings.LOCAL_FOOTER,
        ) {
            row(PrivacyStrings.HIDE_NAMES) {
                Switch(
                    checked = s.hideNames,
                    onCheckedChange = presenter::setHideNames,
                    label = PrivacyStrings.HIDE_NAMES,
                    modifier = Modifier.testTag("privacy-hide-names"),
                    element = ElementId.TOGGLE_HIDE_NAMES,
                )
            }
        }
    }

    // Unlike the sections before and after it, this one does not depend on any state flag.
    FormSection(header = PrivacyStrings.HIDDEN_HEADER, footer = PrivacyStrings.HIDDEN_FOOTER) {
        item {
            FormContent {
                // The two editors differ only in their strings, state fields, callbacks, test tag
                // and analytics ids, so any change to TermsEditor affects both lists.
                TermsEditor(
                    title = PrivacyStrings.CUSTOM,
                    items = s.custom,
                    draft = s.customDraft,
                    placeholder = PrivacyStrings.CUSTOM_PLACEHOLDER,
                    onDraft = presenter::setCustomDraft,
                    onAdd = presenter::addCustom,
                    onRemove = presenter::removeCustom,
                    tag = "privacy-custom-field",
                    add = ElementId.ADD_HIDDEN_TERM,
                    remove = ElementId.REMOVE_HIDDEN_TERM,
                )
            }
        }
        item {
            FormContent {
                TermsEditor(
                    title = PrivacyStrings.ALLOWED,
                    items = s.allowed,
                    draft = s.allowedDraft,
                    placeholder = PrivacyStrings.ALLOWED_PLACEHOLDER,
                    onDraft = presenter::setAllowedDraft,
                    onAdd = presenter::addAllowed,
                    onRemove = presenter::removeAllowed,
                    tag = "privacy-allowed-field",
                    add = ElementId.ADD_ALLOWED_VALUE,
                    remove = ElementId.REMOVE_ALLOWED_VALUE,
                )
            }
        }
    }

    // The section stays hidden until a scan has run. After a scan with no findings it shows the
    // none label, so "not scanned" and "nothing found" look different.
    if (s.scanned) {
        FormSection(
            Modifier.testTag("privacy-stored"),
            header = PrivacyStrings.STORED_HEADER,
            footer = PrivacyStrings.STORED_FOOTER,
        ) {
            if (s.found.isEmpty()) {
                item {
                    FormContent {
                        Label(PrivacyStrings.STORED_NONE, Mac.type.body, c.secondaryLabel)
                    }
                }
            }
            // Each finding gets a row, and its button passes finding.source to scrub rather than
            // the finding itself. Two findings with the same source therefore call scrub with the
            // same value.
            s.found.forEach { finding ->
                row(PrivacyStrings.found(finding)) {
                    PushButton(
                        text = PrivacyStrings.REMOVE_PRIVATE,
                        onClick = { presenter.scrub(finding.source) },
                        destructive = true,
                        element = ElementId.REMOVE_PRIVATE_DATA,
                    )
                }
            }
        }
    }
}

/**
 * Lays out a titled list of terms, each with its own Remove button, followed by an input row for
 * adding a new term.
 */
@Composable
private fun TermsEditor(
    title: String,
    items: List<String>,
    draft: String,
    placeholder: String,
    onDraft: (String) -> Unit,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit,
    tag: String,
    add: ElementId,
    remove: ElementId,
) {
    val c = Mac.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label(title, Mac.type.body)
        if (items.isEmpty()) {
            // The empty-list label replaces only the list rows; the input row below is still
            // drawn, so a first term can be added.
            Label(PrivacyStrings.NONE, Mac.type.callout, c.secondaryLabel)
        }
        items.forEach { item ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label all the width the button leaves over, and maxLines =
                // 1 keeps every row to one line.
                Label(item, Mac.type.callout, maxLines = 1, modifier = Modifier.weight(1f))
                // Removal passes the item's text, so the presenter finds the entry by value rather
                // than by position.
                PushButton(text = PrivacyStrings.REMOVE, onClick = { onRemove(item) }, element = remove)
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onSubmit calls onAdd with no argument, so the presenter adds from its own stored
            // draft. onCancel clears that draft by sending an empty string.
            TextInput(
                value = draft,
                onValueChange = onDraft,
                onSubmit = onAdd,
                onCancel = { onDraft("") },
                description = title,
                placeholder = placeholder,
                modifier = Modifier.weight(1f).testTag(tag),
            )
            // Terms shorter than two characters are not accepted
            PushButton(
                PrivacyStrings.ADD,
                onAdd,
                enabled = draft.trim().length >= 2,
                element = add,
            )
        }
    }
}
