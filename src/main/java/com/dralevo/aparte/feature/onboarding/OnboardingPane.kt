/*
 * Drives the first-run flow from the presenter's state flow: a row of step names with the current
 * one in the accent colour, then the page for the current step, whose buttons call back into the
 * presenter to advance, skip or drive the speech download. The pane keeps no state of its own
 * beyond the scroll position, so each new emitted state recomposes it and the presenter alone
 * decides which step comes next. Page lays out a heading, an optional body and the step's content
 * directly in the caller's Column, so every page shares its 14dp spacing. When modelsOnly is set,
 * the step row is hidden and the speech page's last button reads Done instead of Continue.
 */
package com.dralevo.aparte.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.assets.InstallState
import com.dralevo.aparte.core.assets.InstallStrings
import com.dralevo.aparte.core.session.TranscriptionStrings
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LargeButton
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ProgressBar
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.SegmentedControl
import com.dralevo.aparte.ui.permissions.PermissionsList
import com.dralevo.aparte.ui.security.PinForm
import com.dralevo.aparte.ui.security.PinMode

/**
 * The first-run flow, one step at a time: the step names on top, the current step's page, and its
 * buttons. [providers] fills the AI step and [plans] the plans step; without them those pages
 * only offer to go on.
 */
@Composable
fun OnboardingPane(
    presenter: OnboardingPresenter,
    providers: (@Composable () -> Unit)? = null,
    plans: (@Composable () -> Unit)? = null,
) {
    // Collecting the presenter's StateFlow here means every change to the step, the install state
    // or the transcription options recomposes the pane.
    val state by presenter.state.collectAsState()
    // The labels row follows presenter.steps in its given order, and the highlighted label is
    // whichever step equals state.step.
    val steps = presenter.steps
    // The Box centres the column in the window, and widthIn caps it at 560dp so wide windows leave
    // margins on both sides.
    Box(Modifier.testTag(OnboardingTags.PANE).fillMaxSize().background(Mac.colors.windowBackground), contentAlignment = Alignment.Center) {
        Column(
            // The plans page fills the height it is given, so only the other steps scroll.
            Modifier.widthIn(max = 560.dp).padding(32.dp).then(if (state.step == OnboardingStep.PLANS) Modifier else Modifier.verticalScroll(rememberScrollState())),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // In models-only mode the step names are left out, which goes with the Done label the
            // speech page shows on its last button.
            if (!state.modelsOnly) {
                Row(Modifier.testTag(OnboardingTags.STEPS), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (step in steps) {
                        Label(
                            OnboardingStrings.step(step),
                            style = Mac.type.caption,
                            color = if (step == state.step) Mac.colors.accent else Mac.colors.tertiaryLabel,
                        )
                    }
                }
            }
            // Each branch emits its children straight into the Column, so they take its spacing;
            // most branches end with a button that calls the presenter, which is what moves
            // state.step on.
            when (state.step) {
                OnboardingStep.WELCOME -> Welcome(state, presenter)
                OnboardingStep.SECURITY -> Security(presenter)
                // Continue is offered here whether or not the listed permissions have been
                // granted.
                OnboardingStep.PERMISSIONS -> Page(OnboardingStrings.PERMISSIONS_TITLE, OnboardingStrings.PERMISSIONS_BODY) {
                    PermissionsList(presenter.permissions)
                    LargeButton(OnboardingStrings.CONTINUE, presenter::next)
                }
                OnboardingStep.MODELS -> Models(state, presenter)
                // Without a providers slot this page shows only its title, body and the Later
                // button.
                OnboardingStep.PROVIDER -> Page(OnboardingStrings.PROVIDER_TITLE, OnboardingStrings.PROVIDER_BODY) {
                    providers?.invoke()
                    // Leaving this page goes through skipProvider, not next.
                    PushButton(OnboardingStrings.LATER, presenter::skipProvider)
                }
                // The beta page passes a null body, so only its heading and the bullet points
                // show.
                OnboardingStep.BETA -> Page(OnboardingStrings.BETA_TITLE, null) {
                    OnboardingStrings.BETA_POINTS.forEach { Label("• $it", style = Mac.type.body) }
                    // Joining the waitlist does not move to another step; only Start does.
                    PushButton(OnboardingStrings.JOIN_WAITLIST, presenter::waitlist, Modifier.testTag(OnboardingTags.WAITLIST))
                    LargeButton(OnboardingStrings.START, presenter::next)
                }
                OnboardingStep.PLANS -> {
                    // weight(1f) hands the plans content whatever height the column has left after
                    // the Done button, which relies on the column not scrolling on this step.
                    Box(Modifier.weight(1f)) { plans?.invoke() }
                    PushButton(OnboardingStrings.DONE, presenter::plansDone)
                }
            }
        }
    }
}

/**
 * Page emits into the caller's layout instead of wrapping its own, so in Welcome its heading sits
 * under the large title with the column's spacing.
 */
@Composable
private fun Page(title: String, body: String?, content: @Composable () -> Unit) {
    Heading(title, Mac.type.title2)
    // A null body leaves the label out entirely, as the security, beta and privacy pages do.
    if (body != null) Label(body, style = Mac.type.body, color = Mac.colors.secondaryLabel)
    content()
}

@Composable
private fun Welcome(state: OnboardingUiState, presenter: OnboardingPresenter) {
    Heading(OnboardingStrings.TITLE, Mac.type.largeTitle)
    Page(OnboardingStrings.PRIVACY_TITLE, null) {
        // The privacy lines depend on whether voices are recognized; each returned line becomes
        // its own Label.
        OnboardingStrings.privacy(state.recognizeVoices).forEach { Label(it, style = Mac.type.body) }
        LargeButton(OnboardingStrings.CONTINUE, presenter::next)
    }
}

/** The PIN step: create one, or go on without it. */
@Composable
private fun Security(presenter: OnboardingPresenter) {
    // A null security controller means no PIN can be set, and the step just offers Continue.
    val pin = presenter.security
    // form stays null when there is no controller; otherwise it follows the controller's state, so
    // starting or finishing the form recomposes this step.
    val form = pin?.state?.collectAsState()?.value
    Page(OnboardingStrings.SECURITY_TITLE, null) {
        // The order matters: the done check comes before the mode check, so a finished creation
        // shows the confirmation rather than the form again while the mode still reads CREATE.
        when {
            pin == null -> LargeButton(OnboardingStrings.CONTINUE, presenter::next)
            form?.done == PinMode.CREATE -> {
                Label(OnboardingStrings.SECURITY_DONE, style = Mac.type.body, color = Mac.colors.secondaryLabel)
                LargeButton(OnboardingStrings.CONTINUE, presenter::next)
            }
            form?.mode == PinMode.CREATE -> PinForm(pin)
            else -> {
                // The create button reuses the step title as its label; starting CREATE mode
                // changes form.mode, so the next recomposition shows PinForm.
                LargeButton(OnboardingStrings.SECURITY_TITLE, { pin.start(PinMode.CREATE) }, Modifier.testTag(OnboardingTags.CREATE_PIN))
                // Skipping the PIN calls the same next as continuing after one is created.
                PushButton(OnboardingStrings.LATER, presenter::next, Modifier.testTag(OnboardingTags.SKIP_PIN))
            }
        }
    }
}

/** The speech step: the engine, the download with its progress, and the language pack. */
@Composable
private fun Models(state: OnboardingUiState, presenter: OnboardingPresenter) {
    val transcription = state.transcription
    // modelsBody picks the page text by whether the Apple engine is in use.
    Page(OnboardingStrings.MODELS_TITLE, OnboardingStrings.modelsBody(transcription.apple)) {
        if (transcription.offered) {
            val engines = TranscriptionStrings.options
            // The selected segment is the current engine's index in the options; tapping segment 0
            // of two options calls selectEngine with the first option.
            SegmentedControl(
                engines.map(TranscriptionStrings::name),
                engines.indexOf(transcription.engine),
                { presenter.selectEngine(engines[it]) },
                Modifier.testTag(OnboardingTags.ENGINE),
            )
        }
        // takeIf turns every case except an Apple engine with a pack that isn't ready into null,
        // so let shows the language row only then.
        transcription.language?.takeIf { transcription.apple && !it.ready }?.let { language ->
            Label(OnboardingStrings.language(TranscriptionStrings.language(language.locale)), style = Mac.type.callout)
            PushButton(TranscriptionStrings.DOWNLOAD_LANGUAGE, presenter::downloadLanguage, Modifier.testTag(OnboardingTags.LANGUAGE))
        }
        val install = state.install
        // The download panel shows only while the presenter reports the Apple engine not ready for
        // this transcription and there are assets to fetch.
        if (!presenter.appleReady(transcription) && presenter.assets.isNotEmpty()) {
            // Progress is done over total, with total 0 giving 0 instead of a division by zero;
            // 150 of 600 draws 0.25.
            ProgressBar(if (install.total > 0) install.done.toFloat() / install.total else 0f, Modifier.testTag(OnboardingTags.PROGRESS).fillMaxWidth())
            // Downloading offers Pause; NotInstalled, Paused and Failed all call download, and
            // NotInstalled's label gets total minus done, so 600 and 150 show 450 still to fetch.
            when (install) {
                is InstallState.Downloading -> PushButton(InstallStrings.PAUSE, presenter::pause)
                is InstallState.NotInstalled -> LargeButton(InstallStrings.download(install.total - install.done), presenter::download)
                is InstallState.Paused -> LargeButton(InstallStrings.RESUME, presenter::download)
                is InstallState.Failed -> {
                    // A failure shows its problem text in red above Retry.
                    Label(InstallStrings.problem(install.problem), style = Mac.type.callout, color = Mac.colors.red)
                    LargeButton(InstallStrings.RETRY, presenter::download)
                }
                is InstallState.Checking -> Label(InstallStrings.CHECKING, style = Mac.type.callout, color = Mac.colors.secondaryLabel)
                is InstallState.Installed -> Label(InstallStrings.INSTALLED, style = Mac.type.callout, color = Mac.colors.secondaryLabel)
            }
        }
        if (state.preparing) Label(OnboardingStrings.PREPARING, style = Mac.type.callout, color = Mac.colors.secondaryLabel, modifier = Modifier.testTag(OnboardingTags.PREPARING))
        // This button is shown in every state, so the user can go on before the download finishes.
        LargeButton(if (state.modelsOnly) OnboardingStrings.DONE else OnboardingStrings.CONTINUE, presenter::next)
    }
}
