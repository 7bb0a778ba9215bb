/*
 * Describes the onboarding screen as one immutable data class, so any change means making a new
 * copy. install has no default and must always be passed in, while freeBytes defaults to null.
 */
package com.dralevo.aparte.feature.onboarding

import com.dralevo.aparte.core.assets.InstallState
import com.dralevo.aparte.core.session.TranscriptionChoiceState

data class OnboardingUiState(
    val loaded: Boolean = false,
    val visible: Boolean = false,
    val modelsOnly: Boolean = false,
    val step: OnboardingStep = OnboardingStep.WELCOME,
    val install: InstallState,
    val freeBytes: Long? = null,
    val preparing: Boolean = false,
    val transcription: TranscriptionChoiceState = TranscriptionChoiceState(),
    val recognizeVoices: Boolean = false,
    val skipModels: Boolean = false,
)
