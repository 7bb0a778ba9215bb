package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.ui.designsystem.Mac

/**
 * O selo de quem fez a pergunta ao assistente.
 */
internal val BUBBLE: @Composable () -> Unit = {
    SpeakerAvatar(MeetingStrings.YOU_BADGE, Mac.colors.accent, Modifier.testTag("assistant-asked-badge"))
}
