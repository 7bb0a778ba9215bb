/*
 * Renders the PIN security screens in Compose: a strength meter, the form that creates, changes or
 * removes a PIN or enables Touch ID, a confirmation sheet, and the full-window unlock gate. Each
 * screen collects its presenter's state flow and redraws from it, sending text edits, submits and
 * cancels back to presenter methods. PinForm and PinConfirmAlert read the same PinFormPresenter,
 * and the alert shows only while that state reports confirming. UnlockScreen asks for focus and
 * then calls the presenter's start once, when it first enters composition.
 */
package com.dralevo.aparte.ui.security

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.secrets.PinLevel
import com.dralevo.aparte.core.secrets.PinStrength
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LargeButton
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ProgressBar
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.TrackedSheet

/** Strength bar for a PIN, built on [ProgressBar]. */
@Composable
fun StrengthMeter(pin: String, modifier: Modifier = Modifier) {
    // Strength is worked out again from the raw PIN on every recomposition; nothing is cached
    // between keystrokes.
    val strength = PinStrength.of(pin)
    Column(
        modifier = modifier.testTag("security-meter"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Progress is (ordinal + 1) / number of levels, so even the lowest level shows a non-empty
        // bar and the highest fills it. With four levels, for example, ordinal 0 gives 0.25 and
        // ordinal 3 gives 1.0.
        ProgressBar(progress = (strength.level.ordinal + 1).toFloat() / PinLevel.entries.size)
        // The caption joins the level name and a crack-time phrase built from strength.seconds,
        // separated by a middle dot.
        Label(
            text = "${SecurityStrings.level(strength.level)} · ${SecurityStrings.crack(strength.seconds)}",
            style = Mac.type.caption,
            color = Mac.colors.secondaryLabel,
        )
    }
}

/** The create/change/remove/enable form. */
@Composable
fun PinForm(presenter: PinFormPresenter, modifier: Modifier = Modifier) {
    // Every new state emitted by the presenter recomposes the whole form.
    val s by presenter.state.collectAsState()
    // A null mode means no form is active, so nothing is drawn. The return comes before the focus
    // requester and effect are set up.
    val mode = s.mode ?: return

    // One requester is shared between fields: it goes to the current-PIN field when that field is
    // shown, and to the new-PIN field otherwise. The effect is keyed on mode, so focus is asked
    // for again whenever the mode changes.
    val focus = remember { FocusRequester() }
    // Focus failures are ignored.
    LaunchedEffect(mode) { runCatching { focus.requestFocus() } }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The current-PIN field appears only when the state says the operation needs the existing
        // PIN.
        if (s.needsCurrent) {
            Label(SecurityStrings.CURRENT, style = Mac.type.body)
            TextInput(
                value = s.current,
                onValueChange = presenter::setCurrent,
                onSubmit = presenter::submit,
                onCancel = presenter::cancel,
                modifier = Modifier.fillMaxWidth().testTag("security-current"),
                focusRequester = focus,
                placeholder = SecurityStrings.CURRENT,
                secure = true,
            )
        }

        // The new-PIN block holds the entry field, meter, length hint, confirm field, mismatch
        // warning and disclaimer. It appears only when the state needs a new PIN.
        if (s.needsNew) {
            // Create mode labels the field as the PIN, and every other mode labels it as the new
            // PIN.
            Label(if (mode == PinMode.CREATE) SecurityStrings.PIN else SecurityStrings.NEW, style = Mac.type.body)
            // This field takes the focus requester only when no current-PIN field comes before it,
            // so just one field ever holds it.
            TextInput(
                value = s.pin,
                onValueChange = presenter::setPin,
                onSubmit = presenter::submit,
                onCancel = presenter::cancel,
                modifier = Modifier.fillMaxWidth().testTag("security-pin"),
                focusRequester = if (s.needsCurrent) null else focus,
                placeholder = SecurityStrings.PIN,
                secure = true,
            )
            StrengthMeter(s.pin)
            // The length hint is given the PIN's current length and stays visible until the
            // presenter reports the length is acceptable.
            if (!s.lengthOk) {
                Label(SecurityStrings.length(s.pin.length), style = Mac.type.caption, color = Mac.colors.secondaryLabel)
            }

            Label(SecurityStrings.CONFIRM, style = Mac.type.body)
            // As with the other fields, Enter submits and cancel cancels, so the form can be
            // finished from any field.
            TextInput(
                value = s.confirm,
                onValueChange = presenter::setConfirm,
                onSubmit = presenter::submit,
                onCancel = presenter::cancel,
                modifier = Modifier.fillMaxWidth().testTag("security-confirm"),
                placeholder = SecurityStrings.CONFIRM,
                secure = true,
            )
            // The mismatch warning is held back while the confirm field is empty, so it does not
            // appear before the user starts typing.
            if (s.confirm.isNotEmpty() && !s.matches) {
                StatusText(StatusKind.WARNING, SecurityStrings.MISMATCH, style = Mac.type.caption)
            }

            Label(SecurityStrings.DISCLAIMER, style = Mac.type.callout, color = Mac.colors.orange)
        }

        // Touch ID mode shows only this note besides any error and the buttons, unless the state
        // also asks for PIN fields.
        if (mode == PinMode.TOUCH_ID) {
            Label(SecurityStrings.TOUCH_ID_NOTE, style = Mac.type.callout, color = Mac.colors.secondaryLabel)
        }

        // Any error from the presenter appears below the fields and above the buttons.
        s.error?.let { StatusText(StatusKind.ERROR, it) }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            // Cancel is disabled while an operation is in progress.
            PushButton(
                text = SecurityStrings.CANCEL,
                onClick = presenter::cancel,
                element = ElementId.CANCEL,
                enabled = !s.busy,
            )
            // The submit label and the analytics element both follow the mode. Because each when
            // is an expression over PinMode, adding a mode will not compile until both mappings
            // handle it.
            PushButton(
                text = when (mode) {
                    PinMode.CREATE -> SecurityStrings.CREATE
                    PinMode.CHANGE -> SecurityStrings.SAVE
                    PinMode.REMOVE -> SecurityStrings.REMOVE
                    PinMode.TOUCH_ID -> SecurityStrings.TOUCH_ID
                },
                onClick = presenter::submit,
                prominent = true,
                destructive = mode == PinMode.REMOVE,
                enabled = s.ready,
                element = when (mode) {
                    PinMode.CREATE -> ElementId.CREATE_PIN
                    PinMode.CHANGE -> ElementId.CHANGE_PIN
                    PinMode.REMOVE -> ElementId.REMOVE_PIN
                    PinMode.TOUCH_ID -> ElementId.ENABLE_TOUCH_ID
                },
                modifier = Modifier.testTag("security-submit"),
            )
        }
    }
}

/** The confirmation sheet shown before the PIN change is applied. */
@Composable
fun PinConfirmAlert(presenter: PinFormPresenter) {
    val s by presenter.state.collectAsState()
    // The sheet shows only while confirming. Its Encrypt button confirms the pending create.
    if (!s.confirming) return
    // Dismissing the sheet and pressing Cancel both call dismissConfirm, back to the filled form.
    Scrim {
        // The sheet is tracked under the same element id that the Encrypt button below reports.
        TrackedSheet(element = ElementId.CONFIRM_PIN) {
            Sheet(
                SecurityStrings.ALERT_TITLE,
                onDismiss = presenter::dismissConfirm,
                modifier = Modifier.testTag("security-alert"),
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Heading(SecurityStrings.ALERT_TITLE, style = Mac.type.headline)
                    Label(SecurityStrings.ALERT_BODY, style = Mac.type.body)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        PushButton(
                            text = SecurityStrings.CANCEL,
                            onClick = presenter::dismissConfirm,
                            element = ElementId.CANCEL,
                        )
                        // Encrypt hands control to presenter.confirm. This sheet has no busy
                        // state, so the button is never disabled.
                        PushButton(
                            text = SecurityStrings.ENCRYPT,
                            onClick = presenter::confirm,
                            prominent = true,
                            element = ElementId.CONFIRM_PIN,
                        )
                    }
                }
            }
        }
    }
}

/** The full-window lock gate. */
@Composable
fun UnlockScreen(presenter: UnlockPresenter, onQuit: () -> Unit, modifier: Modifier = Modifier) {
    // The unlock state provides the typed PIN, an optional error and a busy flag.
    val s by presenter.state.collectAsState()
    val focus = remember { FocusRequester() }
    // The effect is keyed on Unit, so it runs once per entry into composition. A focus failure is
    // swallowed inside runCatching, so start still runs afterwards.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
        presenter.start()
    }

    Box(modifier = modifier.fillMaxSize().testTag("security-unlock"), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 380.dp).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A circular badge behind the lock glyph is filled with the accent colour. Its alpha
            // is taken from the contrast setting, starting from 0.18.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(Mac.colors.accent.copy(alpha = Mac.contrast.fillAlpha(0.18f))),
                contentAlignment = Alignment.Center,
            ) {
                GlyphIcon(Glyph.LOCK, tint = Mac.colors.accent, size = 30.dp)
            }
            Heading(
                SecurityStrings.UNLOCK_TITLE,
                style = Mac.type.title1.copy(fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
            )
            Label(
                SecurityStrings.UNLOCK_BODY,
                style = Mac.type.body.copy(textAlign = TextAlign.Center),
                color = Mac.colors.secondaryLabel,
            )

            // Cancel in the PIN field calls onQuit, so cancelling from the keyboard quits rather
            // than clearing the field.
            TextInput(
                value = s.pin,
                onValueChange = presenter::setPin,
                onSubmit = presenter::submit,
                onCancel = onQuit,
                modifier = Modifier.fillMaxWidth().testTag("security-unlock-field"),
                focusRequester = focus,
                placeholder = SecurityStrings.PIN,
                secure = true,
            )
            // The error line and the unlocking caption can appear at the same time.
            s.error?.let { StatusText(StatusKind.ERROR, it) }
            // While busy, the caption shows that unlocking is in progress.
            if (s.busy) {
                Label(SecurityStrings.UNLOCKING, style = Mac.type.caption, color = Mac.colors.secondaryLabel)
            }

            // Unlock is enabled only when nothing is in progress and at least one character has
            // been typed.
            LargeButton(
                title = SecurityStrings.UNLOCK,
                onClick = presenter::submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !s.busy && s.pin.isNotEmpty(),
                element = ElementId.UNLOCK,
            )

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The Touch ID button is drawn only when the presenter has a touchId value, and it
                // is disabled while busy.
                if (presenter.touchId != null) {
                    PushButton(
                        text = SecurityStrings.TOUCH_ID,
                        onClick = presenter::useTouchId,
                        element = ElementId.UNLOCK_TOUCH_ID,
                        enabled = !s.busy,
                    )
                }
                // Quit has no enabled flag, so it stays available even while an unlock is in
                // progress.
                PushButton(text = SecurityStrings.QUIT, onClick = onQuit, element = ElementId.QUIT)
            }
        }
    }
}
