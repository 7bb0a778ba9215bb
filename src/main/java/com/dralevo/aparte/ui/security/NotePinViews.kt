/*
 * Renders the note-PIN form from the presenter's collected state and routes every edit, submit and
 * cancel back to that presenter, so the form keeps no input of its own. The state's mode,
 * needsCurrent and needsNew flags decide which fields appear. Checks such as lengthOk, matches and
 * ready come from the state and are not computed here. One FocusRequester is shared, so the first
 * visible PIN field gets focus. Every text field submits and cancels through the same presenter
 * calls as the buttons.
 */
package com.dralevo.aparte.ui.security

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.TextInput

/**
 * The create / change / remove note-PIN form.
 */
@Composable
fun NotePinForm(
  presenter: NotePinPresenter,
  modifier: Modifier = Modifier,
  submitText: String? = null,
) {
  val state by presenter.state.collectAsState()
  // A null mode renders nothing, not even the buttons, and the early return also skips the focus
  // effect.
  val mode = state.mode ?: return
  val focus = remember { FocusRequester() }

  // Focus the first field whenever the mode changes; failures are ignored.
  LaunchedEffect(mode) { runCatching { focus.requestFocus() } }

  Column(
    modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // The legacy explanation shows only when changing. The legacy flag also switches the
    // current-field label in any mode and the submit text in CHANGE.
    if (state.legacy && mode == NotePinMode.CHANGE) {
      Label(NotePinStrings.LEGACY_ABOUT, Mac.type.body, color = Mac.colors.secondaryLabel)
    }
    if (state.needsCurrent) {
      val label = if (state.legacy) NotePinStrings.APP_CURRENT else NotePinStrings.CURRENT
      Label(label, Mac.type.body)
      // This field holds the focus requester whenever it is shown, which is why the new-PIN field
      // below takes it only when no current field exists.
      TextInput(
        value = state.current, onValueChange = presenter::setCurrent,
        onSubmit = presenter::submit, onCancel = presenter::cancel,
        description = label, secure = true, focusRequester = focus,
        modifier = Modifier.fillMaxWidth().testTag("note-pin-current"),
      )
    }
    if (state.needsNew) {
      Label(if (mode == NotePinMode.CREATE) NotePinStrings.PIN else NotePinStrings.NEW, Mac.type.body)
      TextInput(
        value = state.pin, onValueChange = presenter::setPin,
        onSubmit = presenter::submit, onCancel = presenter::cancel,
        description = NotePinStrings.PIN, secure = true,
        focusRequester = if (state.needsCurrent) null else focus,
        modifier = Modifier.fillMaxWidth().testTag("note-pin-new"),
      )
      StrengthMeter(state.pin)
      // The hint is built from the PIN's current length, so it updates on each keystroke; typing
      // three characters passes 3.
      if (!state.lengthOk) {
        Label(
          SecurityStrings.length(state.pin.length), Mac.type.caption, color =
            Mac.colors.secondaryLabel,
        )
      }
      Label(NotePinStrings.CONFIRM, Mac.type.body)
      TextInput(
        value = state.confirm, onValueChange = presenter::setConfirm,
        onSubmit = presenter::submit, onCancel = presenter::cancel,
        description = NotePinStrings.CONFIRM, secure = true,
        modifier = Modifier.fillMaxWidth().testTag("note-pin-confirm"),
      )
      // Checking isNotEmpty first keeps the mismatch warning hidden until the user starts typing
      // the confirmation.
      if (state.confirm.isNotEmpty() && !state.matches) {
        StatusText(StatusKind.WARNING, SecurityStrings.MISMATCH, Mac.type.caption)
      }
      Label(NotePinStrings.WARNING, Mac.type.callout, color = Mac.colors.orange)
    }

    state.error?.let { StatusText(StatusKind.ERROR, it) }

    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
      verticalAlignment = Alignment.Top,
    ) {
      // Cancel is disabled only while busy, while submit's enabled state depends on the state's
      // ready flag alone.
      PushButton(
        SecurityStrings.CANCEL, presenter::cancel,
        enabled = !state.busy, element = ElementId.CANCEL,
      )
      // A caller-supplied submitText replaces every mode-specific label, including the legacy
      // MAKE_OWN wording.
      val text = submitText ?: when (mode) {
        NotePinMode.CREATE -> NotePinStrings.CREATE
        NotePinMode.CHANGE -> if (state.legacy) NotePinStrings.MAKE_OWN else SecurityStrings.SAVE
        NotePinMode.REMOVE -> NotePinStrings.REMOVE
      }
      // Only REMOVE styles the prominent button as destructive, and the element id differs per
      // mode.
      PushButton(
        text, presenter::submit,
        prominent = true, destructive = mode == NotePinMode.REMOVE,
        enabled = state.ready,
        element = when (mode) {
          NotePinMode.CREATE -> ElementId.CREATE_NOTE_PIN
          NotePinMode.CHANGE -> ElementId.CHANGE_NOTE_PIN
          NotePinMode.REMOVE -> ElementId.REMOVE_NOTE_PIN
        },
        modifier = Modifier.testTag("note-pin-submit"),
      )
    }
  }
}
