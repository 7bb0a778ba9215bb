package com.dralevo.aparte.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import kotlinx.datetime.TimeZone

/**
 * The read-only views: a window banner (read-only ahead of the subscription notice bar), the balloon
 * shown for a just-blocked action, and a quiet inline notice.
 */

/**
 * The persistent read-only banner: a tinted bar with the title, the reason text and a `Plans` push,
 * followed by a divider. Renders nothing when unlocked. [WindowBanner] mounts it ahead of the
 * subscription notice bar.
 */
@Composable
fun ReadOnlyBanner(presenter: ReadOnlyPresenter, modifier: Modifier = Modifier) {
    // Collecting the state here recomposes the banner whenever the lock flips, so it appears and
    // disappears without a caller having to re-mount it.
    val state by presenter.state.collectAsState()
    // Returning early also skips the divider, so an unlocked window gets no stray hairline.
    if (!state.readOnly) return
    val c = Mac.colors
        Column(modifier.fillMaxWidth()) {
            val reason = state.reason
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(c.yellow.copy(alpha = 0.14f))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("readOnly.banner"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Label(ReadOnlyStrings.TITLE, Mac.type.body.copy(fontWeight = FontWeight.SemiBold), maxLines = 1)
                // The weight lets the reason take the leftover width and keeps the title and
                // `Plans` at their natural size, with `Plans` held at the trailing edge.
                Label(ReadOnlyStrings.banner(reason), Mac.type.body, color = c.secondaryLabel, modifier = Modifier.weight(1f))
                PushButton(
                    ReadOnlyStrings.PLANS,
                    { presenter.plans() },
                    Modifier.testTag("readOnly.banner.plans"),
                    element = ElementId.OPEN_PLANS,
                )
            }
            HorizontalDivider()
        }
}

/**
 * The blocked-action balloon: a card with a shadow and a hairline ring on a 10-dp rounded rect,
 * hosted in a tracked sheet: a title naming the blocked action, an explanation, a `Close` push and
 * the default `Plans` push. Shows the last [ReadOnlyUiState.blocked] action; renders nothing when unset.
 */
@Composable
fun BlockedBalloon(presenter: ReadOnlyPresenter, modifier: Modifier = Modifier) {
    val state by presenter.state.collectAsState()
    // Only the most recent blocked action is shown. A null `blocked` renders nothing, not even the
    // sheet.
    val action = state.blocked ?: return
    TrackedSheet(ElementId.OPEN_PLANS) {
        Balloon(presenter, action, modifier)
    }
}

@Composable
private fun Balloon(presenter: ReadOnlyPresenter, action: WriteAction, modifier: Modifier) {
    val theme = Mac.theme
    val c = theme.palette
    val shape = RoundedCornerShape(10.dp)
        // The modifier order matters. The shadow comes before the clip so it is drawn outside the
        // rounded rect rather than cut off. The padding comes after the border, so the content
        // sits inside the ring.
        Column(
            modifier
                .widthIn(max = 380.dp)
                .shadow(12.dp, shape)
                .clip(shape)
                .background(c.controlBackground)
                .border(theme.contrast.hairline, theme.contrast.border(c.separator), shape)
                .padding(14.dp)
                .testTag("readOnly.balloon")
                // Announced politely to accessibility services when it appears.
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Label(ReadOnlyStrings.blocked(action), Mac.type.headline)
            Label(ReadOnlyStrings.BALLOON_BODY, Mac.type.body, color = c.secondaryLabel)
            Row(
                Modifier.align(Alignment.End).padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PushButton(
                    ReadOnlyStrings.CLOSE,
                    { presenter.dismiss() },
                    Modifier.testTag("readOnly.balloon.close"),
                    element = ElementId.DISMISS,
                )
                // `Plans` is the default push, so the balloon steers toward upgrading. `Close`
                // only clears the blocked action through `dismiss()`.
                PushButton(
                    ReadOnlyStrings.PLANS,
                    { presenter.plans() },
                    Modifier.testTag("readOnly.balloon.plans"),
                    prominent = true,
                    element = ElementId.OPEN_PLANS,
                )
            }
        }
}

/**
 * The quiet inline notice: a rounded card with a hairline ring, filling the width, with a heading,
 * a body and the default `Plans` push. For [WriteAction.AI] it carries the assistant copy.
 */
@Composable
fun ReadOnlyNotice(
    presenter: ReadOnlyPresenter,
    action: WriteAction,
    modifier: Modifier = Modifier,
) {
    val theme = Mac.theme
    val c = theme.palette
    val shape = RoundedCornerShape(10.dp)
        Column(modifier.fillMaxWidth()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(c.controlBackground)
                    .border(theme.contrast.hairline, theme.contrast.border(c.separator), shape)
                    .padding(12.dp)
                    .testTag("readOnly.notice"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // For `AI`, both the heading and the body switch to the assistant copy. Every
                // other action gets the generic blocked title and balloon body.
                val isAi = action == WriteAction.AI
                Label(if (isAi) ReadOnlyStrings.ASSISTANT_TITLE else ReadOnlyStrings.blocked(action), Mac.type.headline)
                Label(
                    if (isAi) ReadOnlyStrings.ASSISTANT_BODY else ReadOnlyStrings.BALLOON_BODY,
                    Mac.type.body,
                    color = c.secondaryLabel,
                )
                PushButton(
                    ReadOnlyStrings.PLANS,
                    { presenter.plans() },
                    Modifier.padding(top = 4.dp).testTag("readOnly.notice.plans"),
                    prominent = true,
                    element = ElementId.OPEN_PLANS,
                )
            }
        }
}

/**
 * Mounts the window's persistent top banner: the [ReadOnlyBanner] while locked, else the
 * subscription notice bar (a tinted bar with the notice text, an action push and a dismiss control)
 * once a notice is due and not dismissed. Nothing when unlocked with no notice.
 */
@Composable
fun WindowBanner(readOnly: ReadOnlyPresenter, notices: NoticePresenter?, timeZone: TimeZone) {
    val state by readOnly.state.collectAsState()
    // The read-only banner takes precedence. While locked, no subscription notice shows, even one
    // that is due. `ReadOnlyBanner` re-checks the lock itself, so it stays correct if mounted on
    // its own.
    if (state.readOnly) {
        ReadOnlyBanner(readOnly)
    } else if (notices != null) {
        val presenter = notices
        val status by presenter.status.collectAsState()
        val dismissed by presenter.dismissed.collectAsState()
        // `now` is read during composition. Which notice is due is recomputed only when this
        // recomposes, for example when `status` or `dismissed` emit, not as time passes.
        val now = presenter.now()
        val notice = SubscriptionNotices.of(status, now)
        // Dismissal is tracked per notice kind. A different notice that becomes due later still
        // shows after an earlier one was dismissed.
        if (notice != null && notice !in dismissed) {
            val c = Mac.colors
            // Only `TRIAL_ENDING` is tinted blue. Every other notice uses orange.
            val tone = if (notice == SubscriptionNotice.TRIAL_ENDING) c.blue else c.orange
                Column(Modifier.fillMaxWidth()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(tone.copy(alpha = 0.14f))
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .testTag("notice.bar"),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weighted text fills the free width, which keeps the action push and
                        // the dismiss control at the trailing edge.
                        Label(
                            SubscriptionNotices.text(notice, status, now, timeZone),
                            Mac.type.body,
                            color = c.label,
                            modifier = Modifier.weight(1f),
                        )
                        // The analytics element depends on the notice, so each notice's action is
                        // tracked separately.
                        PushButton(
                            SubscriptionNotices.button(notice),
                            { presenter.act(notice) },
                            Modifier.testTag("notice.action"),
                            element = SubscriptionNotices.element(notice),
                        )
                        // The same `DISMISS` string serves as the accessible label and the
                        // tooltip.
                        ToolbarButton(
                            Glyph.CLOSE,
                            NoticeStrings.DISMISS,
                            { presenter.dismiss(notice) },
                            Modifier.testTag("notice.dismiss"),
                            tooltip = NoticeStrings.DISMISS,
                            element = ElementId.DISMISS,
                        )
                    }
                    HorizontalDivider()
                }
        }
    }
}
