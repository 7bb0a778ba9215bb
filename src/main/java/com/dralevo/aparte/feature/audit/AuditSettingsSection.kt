/*
 * Builds the audit settings screen from an AuditSettingsPresenter's state and, when a chat
 * presenter is passed, an extra chat section. The composable collects the presenter's state flow
 * and draws form sections for recording, categories, content levels, integrity, export and
 * destinations. Each control writes back through a presenter method, and the new value returns
 * through the collected state. On first composition with a presenter it calls open and then
 * loadStats. The erase confirmation is drawn over a scrim whenever state.erasing is true; the
 * erase button calls askErase, and the sheet's buttons call erase or cancelErase.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditSettings
import com.dralevo.aparte.core.audit.ChatShare
import com.dralevo.aparte.core.audit.ContentLevel
import com.dralevo.aparte.core.audit.IntegrityResult
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.ConfirmSheet
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Switch
import com.dralevo.aparte.ui.designsystem.TextInput

/**
 * The audit's settings: what is recorded and kept, the integrity check, export and open, the
 * destinations and the chat's model and sharing. Opening it counts as opening the audit.
 */
@Composable
fun AuditSettingsSection(
    presenter: AuditSettingsPresenter,
    timeFormat: TimeFormat,
    chatPresenter: AuditChatPresenter? = null,
    modifier: Modifier = Modifier,
) {
    // Keyed on the presenter, so open and loadStats run in that order once per presenter instance
    // and again only when a different presenter is passed; ordinary recomposition does not repeat
    // them.
    LaunchedEffect(presenter) {
        presenter.open()
        presenter.loadStats()
    }
    // A null chat presenter makes this a no-op, and the separate key means swapping the chat
    // presenter does not reopen the audit.
    LaunchedEffect(chatPresenter) { chatPresenter?.refresh() }
    val state by presenter.state.collectAsState()
    val settings = state.settings
    Column(modifier.testTag("audit-settings"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        FormSection(header = AuditStrings.RECORD, footer = AuditStrings.RECORD_FOOTER) {
            row(AuditStrings.RECORD) { Switch(settings.enabled, presenter::setEnabled, AuditStrings.RECORD) }
            row(AuditStrings.BLOCK_UNKNOWN) { Switch(settings.blockUnknown, presenter::setBlockUnknown, AuditStrings.BLOCK_UNKNOWN) }
            // The detail line appears only when state.stats is non-null; before that the row shows
            // just the usage label.
            row(AuditStrings.USAGE, detail = state.stats?.let(AuditStrings::aiSummary)) {
                Label(AuditStrings.usage(state.usage.storedBytes, state.usage.limitBytes), Mac.type.callout, Mac.colors.secondaryLabel)
            }
        }
        FormSection(header = AuditStrings.CATEGORIES, footer = AuditStrings.CATEGORIES_FOOTER) {
            // One switch per category in enum order. A category counts as on when it is absent
            // from settings.off, so an empty off set means every category is on.
            for (category in AuditCategory.entries) {
                val name = AuditStrings.category(category)
                row(name) { Switch(category !in settings.off, { on -> presenter.setCategory(category, on) }, name) }
            }
        }
        FormSection(header = AuditStrings.CONTENT, footer = AuditStrings.CONTENT_FOOTER) {
            // The content pickers work by index into ContentLevel.entries, and the chosen index is
            // turned back into a level before it reaches the presenter.
            val levels = ContentLevel.entries
            row(AuditStrings.AI_CONTENT) {
                PopupPicker(AuditStrings.AI_CONTENT, levels.map(AuditStrings::content), levels.indexOf(settings.aiContent), { presenter.setAiContent(levels[it]) })
            }
            row(AuditStrings.NETWORK_CONTENT) {
                PopupPicker(AuditStrings.NETWORK_CONTENT, levels.map(AuditStrings::content), levels.indexOf(settings.networkContent), { presenter.setNetworkContent(levels[it]) })
            }
            row(AuditStrings.KEEP_CONTENT) {
                // The stored contentDays is located in CONTENT_CHOICES with indexOf; a value not
                // in the list yields -1 as the selected index. The limit picker below works the
                // same way.
                val days = AuditSettings.CONTENT_CHOICES
                PopupPicker(AuditStrings.KEEP_CONTENT, days.map(AuditStrings::days), days.indexOf(settings.contentDays), { presenter.setContentDays(days[it]) })
            }
            row(AuditStrings.LIMIT) {
                val limits = AuditSettings.LIMIT_CHOICES
                PopupPicker(AuditStrings.LIMIT, limits.map(AuditStrings::limit), limits.indexOf(settings.limitBytes), { presenter.setLimit(limits[it]) })
            }
        }
        FormSection(header = AuditStrings.INTEGRITY, footer = AuditStrings.INTEGRITY_FOOTER) {
            // Maps the integrity phase to the row's label: not checked, checking, or a finished
            // result that shows result.checked when intact, or the broken event's id with its time
            // formatted by timeFormat.
            val integrity = when (val view = state.integrity) {
                IntegrityView.NotChecked -> AuditStrings.NOT_CHECKED
                IntegrityView.Checking -> AuditStrings.CHECKING
                is IntegrityView.Checked -> when (val result = view.result) {
                    is IntegrityResult.Intact -> AuditStrings.intact(result.checked)
                    is IntegrityResult.Broken -> AuditStrings.broken(result.eventId, timeFormat.clock(result.at))
                }
            }
            row(integrity) {
                // Disabled while a check is running, so a second check cannot start over the
                // first, and whenever state.available is false.
                PushButton(AuditStrings.CHECK, presenter::check, Modifier.testTag("audit-check"), enabled = state.available && state.integrity != IntegrityView.Checking)
            }
            // Does not erase directly; askErase leads to the confirmation sheet drawn at the end.
            row(AuditStrings.ERASE) { PushButton(AuditStrings.ERASE, presenter::askErase, destructive = true, enabled = state.available) }
        }
        FormSection(header = AuditStrings.EXPORT, footer = AuditStrings.EXPORT_FOOTER) {
            val export = state.export
            row(AuditStrings.ENCRYPT) { Switch(export.encrypt, presenter::setEncrypt, AuditStrings.ENCRYPT) }
            row(AuditStrings.PASSPHRASE) {
                // Submitting the field also exports, and its clear action empties the passphrase
                // through the same setter used for typing.
                TextInput(export.passphrase, presenter::setPassphrase, presenter::export, { presenter.setPassphrase("") }, Modifier.width(220.dp), description = AuditStrings.PASSPHRASE, secure = true)
            }
            row(export.result?.let(AuditStrings::exportResult) ?: AuditStrings.EXPORT) {
                // Opening needs a non-empty passphrase and no export in progress; unlike the
                // export button it does not check export.ready or state.available.
                PushButton(AuditStrings.OPEN_EXPORT, presenter::openExport, enabled = !export.working && export.passphrase.isNotEmpty())
                PushButton(AuditStrings.EXPORT_BUTTON, presenter::export, Modifier.testTag("audit-export"), prominent = true, enabled = export.ready && state.available)
            }
        }
        FormSection(header = AuditStrings.DESTINATIONS, footer = AuditStrings.DESTINATIONS_FOOTER) {
            for (destination in state.destinations) {
                // Destination rows are read-only: the content block is empty, so each row shows
                // only the host and its purpose.
                row(destination.host, detail = AuditStrings.purpose(destination.purpose)) {}
            }
        }
        // The chat section appears only when a chat presenter was passed, and its state is
        // collected apart from the audit state.
        if (chatPresenter != null) {
            val chat by chatPresenter.state.collectAsState()
            FormSection(header = AuditStrings.CHAT_SETTINGS, footer = AuditStrings.CHAT_SETTINGS_FOOTER) {
                row(AuditStrings.CHAT_MODEL) { PopupPicker(AuditStrings.CHAT_MODEL, chat.options, chat.selected, chatPresenter::choose, values = chat.values) }
                row(AuditStrings.CHAT_SHARE) {
                    val shares = ChatShare.entries
                    PopupPicker(
                        AuditStrings.CHAT_SHARE,
                        shares.map { if (it == ChatShare.METADATA) AuditStrings.CHAT_SHARE_METADATA else AuditStrings.CHAT_SHARE_ATTACHED },
                        shares.indexOf(chat.share),
                        { chatPresenter.setShare(shares[it]) },
                    )
                }
            }
        }
    }
    // Drawn after the column rather than inside it, so the scrim lies over the whole section.
    if (state.erasing) {
        Scrim {
            ConfirmSheet(AuditStrings.ERASE_TITLE, AuditStrings.ERASE_CONFIRM, presenter::erase, presenter::cancelErase, message = AuditStrings.ERASE_MESSAGE)
        }
    }
}
