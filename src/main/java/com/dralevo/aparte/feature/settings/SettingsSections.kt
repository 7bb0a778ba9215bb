package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.assets.InstallState
import com.dralevo.aparte.ui.designsystem.FormDefaults
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.VerticalScrollIndicator
import com.dralevo.aparte.ui.permissions.PermissionsPresenter

/**
 * Page chrome for a Settings section: a scrollable column that carries [tag] and is padded
 * 20dp at the start, end and bottom and 4dp at the top, with a passive scroll indicator on the
 * right edge.
 */
@Composable
fun SectionPage(tag: String, content: @Composable ColumnScope.() -> Unit) {
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        // Padding comes after verticalScroll, so it belongs to the scrolled content and scrolls
        // away with it rather than insetting the viewport.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp)
                .testTag(tag),
            verticalArrangement = Arrangement.spacedBy(FormDefaults.sectionSpacing),
            horizontalAlignment = Alignment.Start,
        ) { content() }
        // The indicator sits outside the scrolling Column, so it stays fixed while content moves,
        // and it reads the same scroll state to track position.
        VerticalScrollIndicator(scroll, Modifier.align(Alignment.CenterEnd).testTag("settings-scroll"))
    }
}

@Composable
fun RecordingSection(presenter: RecordingSettingsPresenter) {
    val state = presenter.state.collectAsState()
    // Reading state.value here recomposes this section on every emitted state.
    val options = state.value.options
    SectionPage("settings-recording") {
        // Passing this gives the content the column's scope.
        recordingSectionContent(state, presenter, options, this)
    }
}

@Composable
fun PermissionsSection(presenter: PermissionsPresenter) {
    SectionPage("settings-permissions") { permissionsSectionContent(presenter, this) }
}

@Composable
fun SpeechModelsSection(
    state: SpeechModelsUiState,
    presenter: SpeechModelsPresenter,
) {
    val p = Mac.colors
    val install = state.install
    val offered = state.transcription.offered
    // Bundled rows are left out, so only rows that need downloading are passed on.
    val downloads = state.rows.filter { !it.bundled }
    SectionPage("settings-speech-models") {
        speechModelsSectionContent(offered, state, presenter, downloads, install, p, this)
    }
}
