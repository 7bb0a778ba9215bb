/*
 * Draws the recorder's modal overlays in Compose and sends every tap or dismiss to
 * RecorderPresenter. RecorderOverlays picks at most one overlay from RecorderUiState by a fixed
 * order of precedence and wraps each sheet in a Scrim. The ask and busy sheets build their content
 * inside AparteMaterialTheme and add semantics so screen readers get one merged button label or a
 * re-announced status line.
 */
package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Aparte
import com.dralevo.aparte.ui.designsystem.AparteIcons
import com.dralevo.aparte.ui.designsystem.AparteMaterialTheme
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.TrackedButton
import com.dralevo.aparte.ui.designsystem.TrackedSheet

/**
 * Ask sheet offering "add note" and "add file"; dismissing it calls presenter.closeAsk.
 */
@Composable
private fun PrepareAskSheet(presenter: RecorderPresenter) {
  Sheet(
    title = RecorderStrings.ASK_TITLE,
    onDismiss = presenter::closeAsk,
    modifier = Modifier.testTag("recorder-ask"),
  ) {
    AparteMaterialTheme {
      Column(
        modifier =
          Modifier.fillMaxWidth()
            .semantics { stateDescription = RecorderStrings.ASK_STATE }
            .padding(horizontal = Aparte.spacing.contentPadding, vertical = Aparte.spacing.sectionTitleGap),
        verticalArrangement = Arrangement.spacedBy(Aparte.spacing.sectionTitleGap),
      ) {
        // Whole body announces as one button. The heading and one-line note are inside
        // so the label says what it's about without a separate pass.
        Button(
          onClick = presenter::addNote,
          modifier =
            Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
              // Built from the same two strings the children show, so a screen reader hears the
              // words a sighted user reads; the ". " between them gives a spoken pause.
              contentDescription =
                RecorderStrings.ASK_ADD_NOTE_LABEL + ". " + RecorderStrings.NOTE_SUBTITLE
            },
        ) {
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // A null description keeps the icon out of the merged announcement.
            Icon(
              imageVector = AparteIcons.NoteAdd,
              contentDescription = null,
              modifier = Modifier.size(18.dp),
            )
            // weight(1f) gives the text column the width left after the 18dp icon and the 10dp
            // gap, so a long subtitle wraps instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
              Text(RecorderStrings.ASK_ADD_NOTE_LABEL, textAlign = TextAlign.Start)
              Text(
                text = RecorderStrings.NOTE_SUBTITLE,
                style = Aparte.typography.secondary,
                color = Aparte.colors.onSurfaceSecondary,
                textAlign = TextAlign.Start,
              )
            }
          }
        }
        // The label depends on whether a model for the recording language's file feature
        // or the shared text model is available.
        TrackedButton(elementId = ElementId.ADD_FILE, onClick = presenter::pickFile, modifier = Modifier.fillMaxWidth()) {
          // The label is chosen during composition: if Models.hasAny finds the file-feature model
          // for the recording's language tag or either of the two listed models, the full label
          // shows, otherwise the docs-only label.
          Text(
            if (
              Models.hasAny(
                Models.addFileFeature(listOf(presenter.recordingLanguageTag)),
                Models.SALUT_GEMINI_FLASH, Models.SALUT_DEEPINFRA,
              )
            ) {
              RecorderStrings.ADD_FILE_LABEL
            } else {
              RecorderStrings.ADD_FILE_LABEL_DOCS_ONLY
            },
          )
        }
      }
    }
  }
}

/**
 * Shows at most one recorder overlay: the busy, ask, setup or problem sheet behind a scrim,
 * or else the auto-stop banner at the top.
 */
@Composable
fun RecorderOverlays(state: RecorderUiState, presenter: RecorderPresenter) {
  // Copying to locals lets the when branches below smart-cast these nullable values to non-null.
  val problem = state.problem
  val autoStop = state.autoStop
  // The first true branch wins. For example, when busy and problem are both set, only the busy
  // sheet shows and the problem sheet waits until busy clears. The auto-stop banner appears only
  // when no sheet applies, and nothing renders if no branch matches.
  when {
    state.busy -> Scrim { BusySheet(presenter) }
    state.asking -> Scrim { PrepareAskSheet(presenter) }
    state.setupOpen -> Scrim { PrepareIntelligenceSetupSheet(state, presenter) }
    problem != null -> Scrim { PrepareProblemSheet(problem, presenter) }
    // The banner has no Scrim. The full-size Box only positions it at the top centre.
    autoStop != null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
      RecorderAutoStopBanner(notice = autoStop, presenter = presenter)
    }
  }
}

/**
 * The "starting, stopping, processing" blocker, mounted while `state.busy` is set.
 */
@Composable
private fun BusySheet(presenter: RecorderPresenter) {
  TrackedSheet(ElementId.GO_TO_TRANSCRIPT) { BusySheetContent(presenter) }
}

@Composable
private fun BusySheetContent(presenter: RecorderPresenter) {
  // Dismissing the blocker calls presenter.closeBusy.
  Sheet(
    title = RecorderStrings.BUSY_TITLE,
    onDismiss = presenter::closeBusy,
    modifier = Modifier.testTag("recorder-busy"),
  ) {
    AparteMaterialTheme {
      // A polite live region re-announces the state text as it changes.
      Row(
        modifier = Modifier.fillMaxWidth().padding(Aparte.spacing.contentPadding).semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        PreparingDots()
        // presenter.isStopping picks the text. When it changes and recomposes, the live region on
        // the Row makes a screen reader speak the new value.
        Text(RecorderStrings.busyText(presenter.isStopping))
      }
    }
  }
}
