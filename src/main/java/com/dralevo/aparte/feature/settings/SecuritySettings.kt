/*
 * Builds the Compose security settings page from up to three presenters, each of which exposes
 * state flows that the page collects so it redraws when they change. The backup and note-PIN
 * sections come first. Each one swaps its buttons for its own form whenever its presenter's state
 * has a non-null mode. The buttons call start, export or restore methods on the presenter, and
 * those methods are the route into that mode. The app PIN and Touch ID rows read a separate
 * security state from PinFormPresenter, while its form state decides whether a PIN flow replaces
 * them.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.security.BackupFormStrings
import com.dralevo.aparte.ui.security.BackupConfirmAlert
import com.dralevo.aparte.ui.security.BackupForm
import com.dralevo.aparte.ui.security.BackupPresenter
import com.dralevo.aparte.ui.security.NotePinForm
import com.dralevo.aparte.ui.security.NotePinMode
import com.dralevo.aparte.ui.security.NotePinPresenter
import com.dralevo.aparte.ui.security.NotePinStrings
import com.dralevo.aparte.ui.security.PinConfirmAlert
import com.dralevo.aparte.ui.security.PinForm
import com.dralevo.aparte.ui.security.PinFormPresenter
import com.dralevo.aparte.ui.security.PinMode
import com.dralevo.aparte.ui.security.SecurityStrings

/**
 * The settings Security tab: the limits note, the optional backup and
 * note-PIN sections, then the app PIN and Touch ID controls. While a PIN
 * flow is open, its form replaces the PIN rows in place.
 */
@Composable
fun SecuritySection(
    security: PinFormPresenter?,
    backup: BackupPresenter? = null,
    notePin: NotePinPresenter? = null
) {
    SectionPage("settings-security") {
        // The section holds the encryption note, with the limits note below it.
        FormSection(footer = SecuritySettingsStrings.LIMITS) {
            item {
                FormContent {
                    Label(
                        SecuritySettingsStrings.ENCRYPTED,
                        Mac.type.body
                    )
                }
            }
        }
        // Both presenters default to null, so a caller passing only the PIN presenter gets the
        // limits note and the PIN rows with no backup or note-PIN section.
        backup?.let { BackupSection(it) }
        notePin?.let { NotePinSection(it) }
        // A null PIN presenter ends the page here, after the optional sections, so no PIN or Touch
        // ID rows are drawn.
        security ?: return@SectionPage
        // form says whether a PIN flow is open. sec carries the stored pin, touchId and
        // touchIdAvailable flags. Collecting both makes either change recompose the page.
        val form by security.state.collectAsState()
        val sec by security.security.collectAsState()

        // Returning here also hides the Touch ID section for as long as any flow is open,
        // including one started in TOUCH_ID mode. PinConfirmAlert is composed only during a flow.
        if (form.mode != null) {
            FormSection(header = SecuritySettingsStrings.PIN) {
                item { FormContent { PinForm(security) } }
            }
            PinConfirmAlert(security)
            return@SectionPage
        }

        FormSection(header = SecuritySettingsStrings.PIN, footer = SecurityStrings.RECOMMENDATION) {
            row(
                SecuritySettingsStrings.PIN,
                if (sec.pin) SecuritySettingsStrings.PIN_ON else SecuritySettingsStrings.PIN_OFF
            ) {
                // Change and Remove appear only when a PIN exists. Without one, Create is the
                // single action and is shown as prominent.
                if (sec.pin) {
                    PushButton(SecurityStrings.CHANGE, { security.start(PinMode.CHANGE) }, element = ElementId.CHANGE_PIN)
                    PushButton(
                        SecurityStrings.REMOVE, { security.start(PinMode.REMOVE) },
                        destructive = true, element = ElementId.REMOVE_PIN
                    )
                } else {
                    PushButton(
                        SecurityStrings.CREATE,
                        { security.start(PinMode.CREATE) }, prominent = true, element = ElementId.CREATE_PIN
                    )
                }
            }
        }

        // When touchIdAvailable is false the whole Touch ID section is left out, footer included.
        if (sec.touchIdAvailable) {
            FormSection(
                header = SecuritySettingsStrings.TOUCH_ID, footer = SecurityStrings.TOUCH_ID_NOTE
            ) {
                // The missing-PIN case is checked first, so with pin false and touchId true the
                // subtitle still reads TOUCH_ID_NEEDS_PIN.
                val subtitle = when {
                    !sec.pin -> SecuritySettingsStrings.TOUCH_ID_NEEDS_PIN
                    sec.touchId -> SecuritySettingsStrings.TOUCH_ID_ON
                    else -> SecuritySettingsStrings.TOUCH_ID_OFF
                }
                row(SecuritySettingsStrings.TOUCH_ID, subtitle) {
                    // Turning Touch ID off calls the presenter directly with no PIN flow. Turning
                    // it on goes through PinMode.TOUCH_ID, and that button stays disabled until a
                    // PIN exists.
                    if (sec.touchId) {
                        PushButton(
                            SecurityStrings.TOUCH_ID_OFF, security::disableTouchId,
                            element = ElementId.DISABLE_TOUCH_ID
                        )
                    } else {
                        PushButton(
                            SecurityStrings.TOUCH_ID,
                            { security.start(PinMode.TOUCH_ID) },
                            enabled = sec.pin, element = ElementId.ENABLE_TOUCH_ID
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun NotePinSection(presenter: NotePinPresenter) {
    // Both flows are collected before the availability check, so the section comes back as soon as
    // lock.available turns true.
    val f by presenter.state.collectAsState()
    val lock by presenter.lock.collectAsState()
    // An unavailable lock draws nothing at all, not even the header or footer.
    if (!lock.available) return
    FormSection(header = NotePinStrings.TITLE, footer = NotePinStrings.ABOUT) {
        // While a note-PIN flow is open, the form is the only item and the status row below is
        // skipped.
        if (f.mode != null) {
            item { FormContent { NotePinForm(presenter) } }
            return@FormSection
        }
        // legacy is tested before configured, so a legacy lock shows LEGACY even when it is also
        // configured.
        val subtitle = when {
            lock.legacy -> NotePinStrings.LEGACY
            lock.configured -> NotePinStrings.ON
            else -> NotePinStrings.OFF
        }
        row(NotePinStrings.TITLE, subtitle) {
            // A legacy lock offers one prominent action, which opens CHANGE mode under the
            // MAKE_OWN label, and it has no remove button.
            if (lock.legacy) {
                PushButton(
                    NotePinStrings.MAKE_OWN, { presenter.start(NotePinMode.CHANGE) },
                    prominent = true, element = ElementId.CHANGE_NOTE_PIN
                )
            } else if (lock.configured) {
                PushButton(NotePinStrings.CHANGE, { presenter.start(NotePinMode.CHANGE) }, element = ElementId.CHANGE_NOTE_PIN)
                PushButton(
                    NotePinStrings.REMOVE, { presenter.start(NotePinMode.REMOVE) },
                    destructive = true, element = ElementId.REMOVE_NOTE_PIN
                )
            } else {
                PushButton(NotePinStrings.CREATE, { presenter.start(NotePinMode.CREATE) }, element = ElementId.CREATE_NOTE_PIN)
            }
        }
    }
}

/** The backup section: export/restore buttons, replaced by the backup form
 *  while one is open; the path of the last export; and, once a restore is
 *  staged, a warning with a button to quit. */
@Composable
private fun BackupSection(backup: BackupPresenter) {
    val s by backup.state.collectAsState()
    FormSection(header = BackupFormStrings.TITLE, footer = BackupFormStrings.ABOUT) {
        // An open backup form replaces only the export and restore buttons. The saved-path and
        // staged rows below still show while it is open.
        if (s.mode != null) {
            item { FormContent { BackupForm(backup) } }
        } else {
            item {
                FormContent {
                    androidx.compose.foundation.layout.Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement
                            .spacedBy(8.dp),
                    ) {
                        PushButton(
                            BackupFormStrings.EXPORT,
                            backup::startExport,
                            element = ElementId.EXPORT_BACKUP,
                        )
                        PushButton(
                            BackupFormStrings.RESTORE,
                            backup::startRestore,
                            element = ElementId.RESTORE_BACKUP,
                        )
                    }
                }
            }
        }
        // Shown only when the state holds a non-null saved path, which is passed to
        // BackupFormStrings.saved to build the success text.
        s.saved?.let { path ->
            item {
                FormContent {
                    StatusText(StatusKind.SUCCESS, BackupFormStrings.saved(path))
                }
            }
        }
        // Once a restore is staged, the warning and quit button stay visible no matter which mode
        // is open.
        if (s.staged) {
            item {
                FormContent {
                    // The test tag lets UI tests find this row.
                    androidx.compose.foundation.layout.Row(
                        Modifier.fillMaxWidth().testTag("backup-staged"),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement
                            .spacedBy(8.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the warning take the remaining width, which pushes the
                        // quit button to the row's end.
                        StatusText(
                            StatusKind.WARNING,
                            BackupFormStrings.STAGED,
                            modifier = Modifier.weight(1f),
                        )
                        PushButton(
                            BackupFormStrings.QUIT,
                            backup::quit,
                            prominent = true,
                            element = ElementId.QUIT_TO_RESTORE,
                        )
                    }
                }
            }
        }
    }
    // Composed on every pass, outside the section, whatever the mode.
    BackupConfirmAlert(backup)
}
