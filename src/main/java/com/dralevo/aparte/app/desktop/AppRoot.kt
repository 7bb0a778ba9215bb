package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.dralevo.aparte.feature.onboarding.OnboardingPane
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.ui.designsystem.Mac

/**
 * The app's root composition.
 *
 * Shows the onboarding pane while it is visible, otherwise [main] once the
 * onboarding state has loaded. [providers] and [plans] are passed through to
 * the onboarding pane and may be left empty.
 */
@Composable
fun AppRoot(
    onboarding: OnboardingPresenter,
    providers: (@Composable () -> Unit)? = null,
    plans: (@Composable () -> Unit)? = null,
    main: @Composable () -> Unit,
) {
    // Collecting the state recomposes the root on every onboarding change, switching between the
    // pane, the blank box and the main content.
    val state by onboarding.state.collectAsState()

    // Visibility is checked before loading, so the onboarding pane wins even when loaded is true.
    when {
        state.visible -> OnboardingPane(onboarding, providers = providers, plans = plans)
        state.loaded -> main()
        else ->
            // Until the onboarding state has loaded, show a blank pane.
            Box(Modifier.fillMaxSize().background(Mac.colors.windowBackground))
    }
}
