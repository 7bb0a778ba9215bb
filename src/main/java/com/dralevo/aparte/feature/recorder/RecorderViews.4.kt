package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.AutoStopNotice
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText

@Composable
fun RecorderAutoStopBanner(
  notice: AutoStopNotice,
  presenter: RecorderPresenter,
  modifier: Modifier = Modifier,
) {
  val c = Mac.colors
  val shape = RoundedCornerShape(10.dp)
  // Order matters: top padding stays outside the shadow, the shadow comes before clip so it isn't
  // cut off, and inner padding follows background so the fill covers it.
  Row(
    modifier = modifier
      .testTag("recorder-auto-stop")
      .padding(top = 12.dp)
      .widthIn(max = 560.dp)
      .shadow(8.dp, shape)
      .clip(shape)
      .background(c.windowBackground)
      .padding(horizontal = 14.dp, vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weighted children are measured after the buttons, so long text wraps or truncates instead of
    // pushing them out; fill = false keeps short text narrow.
    Column(
      modifier = Modifier.weight(1f, fill = false),
      verticalArrangement = Arrangement.spacedBy(2.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      StatusText(StatusKind.WARNING, RecorderStrings.AUTO_STOP_TITLE, maxLines = 1)
      // Reason and countdown share one label, capped at two lines.
      Label(
        RecorderStrings.autoStopReason(notice.reason) + " " +
          RecorderStrings.autoStopIn(notice.remainingMs),
        font = Mac.type.callout,
        color = c.secondaryLabel,
        maxLines = 2,
      )
    }
    PushButton(RecorderStrings.KEEP_RECORDING, presenter::keepRecording, id = ElementId.KEEP_RECORDING)
    PushButton(RecorderStrings.STOP_NOW, presenter::stop, primary = true, id = ElementId.STOP_NOW)
  }
}
