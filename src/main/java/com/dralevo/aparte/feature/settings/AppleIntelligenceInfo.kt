/*
 * Builds two Compose pieces for the settings feature: a small info glyph that shows a tooltip, and
 * a modal sheet that lays out a three-column comparison table. The sheet sits inside a Scrim and a
 * TrackedScreen tagged APPLE_INTELLIGENCE_INFO, and both of its buttons pass an element id. The
 * caller owns visibility, because the sheet only closes through onClose, which runs on dismissal
 * or on the OK button. All text comes from AppleIntelligenceInfoStrings, and the widths come from
 * the two private constants at the end.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.Tooltip
import com.dralevo.aparte.ui.designsystem.TrackedScreen

@Composable
fun AppleIntelligenceInfoIcon(modifier: Modifier = Modifier) {
    // The tooltip text also serves as the glyph's content description, so screen readers get the
    // same words the tooltip shows.
    val tip = AppleIntelligenceInfoStrings.TOOLTIP
    Tooltip(tip, modifier) {
        GlyphIcon(
            glyph = Glyph.INFO,
            tint = Mac.colors.secondaryLabel,
            modifier = Modifier.testTag("apple-intelligence-info").semantics { contentDescription = tip },
            size = 16.dp,
        )
    }
}

@Composable
fun AppleIntelligenceSheet(onClose: () -> Unit) {
    val s = AppleIntelligenceInfoStrings
    // The handler is read during composition because composition locals cannot be read inside the
    // click lambda, where it is used.
    val uri = LocalUriHandler.current
    Scrim {
        TrackedScreen(ScreenId.APPLE_INTELLIGENCE_INFO) {
        Sheet(
            title = s.TITLE,
            onDismiss = onClose,
            modifier = Modifier.width(SHEET).testTag("apple-intelligence-sheet"),
            actions = {
                PushButton(s.APPLE_PAGE, onClick = {
                    // A failure to open the page is ignored.
                    runCatching { uri.openUri(ProviderSlot.APPLE_INTELLIGENCE_URL) }
                }, element = ElementId.OPEN_APPLE_INTELLIGENCE_PAGE)
                PushButton(CommonStrings.OK, onClick = onClose, prominent = true, element = ElementId.DISMISS)
            },
        ) {
            Heading(s.TITLE, style = Mac.type.headline)
            Label(s.INTRO, style = Mac.type.body, color = Mac.colors.secondaryLabel)
            val apple = ProviderKind.APPLE_INTELLIGENCE.label
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // This blank label takes the same ASPECT width as the row labels below, so the two
                // header cells line up over the value columns.
                Label("", style = Mac.type.callout, modifier = Modifier.width(ASPECT))
                Label(apple, style = Mac.type.callout.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f))
                Label(s.LARGE, style = Mac.type.callout.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f))
            }
            // Each Triple holds a row label, the text under the provider-label column and the text
            // under the LARGE column, and forEach destructures it in that order. A new row needs
            // one more Triple with all three strings.
            listOf(
                Triple(s.WHERE, s.WHERE_LOCAL, s.WHERE_LARGE),
                Triple(s.COST, s.COST_LOCAL, s.COST_LARGE),
                Triple(s.READS, s.READS_LOCAL, s.READS_LARGE),
                Triple(s.GOOD, s.GOOD_LOCAL, s.GOOD_LARGE),
                Triple(s.LIMITS, s.LIMITS_LOCAL, s.LIMITS_LARGE),
            ).forEach { (aspect, local, large) ->
                Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Label(aspect, style = Mac.type.callout, color = Mac.colors.secondaryLabel, modifier = Modifier.width(ASPECT))
                    Label(local, style = Mac.type.callout, modifier = Modifier.weight(1f))
                    Label(large, style = Mac.type.callout, modifier = Modifier.weight(1f))
                }
            }
        }
        }
    }
}

/**
 * Width of the fixed leading column. The two value columns split the rest equally through
 * weight(1f): in the 580dp sheet, after 96dp and two 12dp gaps, each gets half of what is left
 * once the sheet's own padding is taken.
 */
private val ASPECT: Dp = 96.dp
/**
 * Fixed width of the whole sheet.
 */
private val SHEET: Dp = 580.dp
