package com.dralevo.aparte.feature.recorder

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

// Focus requests may fail before the node is attached; failures are ignored.
private fun requestSetupFocus(scope: CoroutineScope, focus: FocusRequester) {
    // The scope only receives runCatching here; nothing is launched, so this runs at once.
    scope.runCatching { focus.requestFocus() }
}
