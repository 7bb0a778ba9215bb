/*
 * Builds the subscription paywall screen from a presenter's state flow. PaywallPane collects the
 * state and turns it into display copy through PaywallCopy. It then hands four slot lambdas (hero
 * art, header, phase content, footer) to a custom multi-content layout. The phase slot switches on
 * the paywall phase to show loading placeholders, selectable plan rows, or a status panel with
 * phase-specific buttons, while the footer adds the buy, close, key, restore and legal actions.
 * Apart from the terms and privacy links, every control calls a presenter method, so the presenter
 * owns all state changes and this UI only re-renders what it is given.
 */
package com.dralevo.aparte.feature.subscription

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.ui.designsystem.FormDefaults
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LargeButton
import com.dralevo.aparte.ui.designsystem.LinkLine
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Radius
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.focusRing
import com.dralevo.aparte.ui.designsystem.tracked
import kotlinx.datetime.TimeZone

/**
 * Renders the presenter's state as the subscription paywall. The copy is rebuilt from the
 * current state, the supplied `now` and the clock `timeZone` whenever the state changes.
 */
@Composable
fun PaywallPane(
    presenter: PaywallPresenter,
    window: String,
    timeZone: TimeZone,
    now: () -> Long,
    modifier: Modifier = Modifier,
) {
    // Collecting the flow as Compose state makes every emission recompose this pane and the slots
    // that read `state`.
    val state by presenter.state.collectAsState()
    // Keyed on `state` only: `now()` is sampled once per state change, so time-dependent copy (for
    // example a countdown) is not refreshed while the state stays equal. A different `timeZone`
    // alone also does not rebuild the texts.
    val texts = remember(state) { PaywallCopy.texts(state, now(), timeZone) }
    val c = Mac.colors

    // The four slot lambdas are passed in a fixed order that PaywallLayout forwards unchanged to
    // its measure policy.
    PaywallLayout(
        hero = { Hero() },
        intro = { Header(texts) },
        phase = { Phase(state, texts, presenter) },
        footer = { Footer(state, texts, presenter, window) },
        modifier = modifier
            .fillMaxSize()
            .background(c.windowBackground)
            .testTag("paywall"),
    )
}

/** Lays out the four sections in one multi-content layout: see [PaywallLayoutMeasurePolicy]. */
@Composable
private fun PaywallLayout(
    hero: @Composable () -> Unit,
    intro: @Composable () -> Unit,
    phase: @Composable () -> Unit,
    footer: @Composable () -> Unit,
    modifier: Modifier,
) {
    // The multi-content overload gives the measure policy one list of measurables per entry, in
    // this order: hero, intro, phase, footer. Reordering the list changes which slot each section
    // is measured and placed as.
    Layout(
        contents = listOf(hero, intro, phase, footer),
        modifier = modifier,
        measurePolicy = PaywallLayoutMeasurePolicy,
    )
}

// Picks the screen content for each paywall phase.
@Composable
private fun Phase(
    state: PaywallUiState,
    texts: PaywallTexts,
    presenter: PaywallPresenter,
): Unit {
    val colors = Mac.colors
    // Each phase maps to exactly one branch. Only DONE, PENDING, NO_PAYMENTS and ERROR give their
    // panel an action; OWNED shows a panel with no buttons.
    when (state.phase) {
        PaywallPhase.LOADING -> Loading()

        // BUYING keeps the plan list visible but passes enabled = false, so selections are frozen
        // while a purchase is running.
        PaywallPhase.READY, PaywallPhase.BUYING -> Plans(
            cards = texts.cards,
            enabled = state.phase == PaywallPhase.READY,
            onSelect = remember(presenter) { presenter::select },
        )

        PaywallPhase.DONE -> Panel(
            glyph = Glyph.CHECK,
            tint = colors.green,
            title = SubscriptionStrings.DONE_TITLE,
            body = texts.done,
        ) {
            PhaseDoneButton(texts, presenter)
        }

        // The key form (license builds) or a payment waiting to complete.
        PaywallPhase.PENDING -> Panel(
            glyph = Glyph.INFO,
            tint = colors.blue,
            title = SubscriptionStrings.PENDING_TITLE,
            body = SubscriptionStrings.PENDING_BODY,
        ) {
            PhasePending(state, presenter)
        }

        // Payments are not possible here: try again, or open the account settings.
        PaywallPhase.NO_PAYMENTS -> Panel(
            glyph = Glyph.LOCK,
            tint = colors.secondaryLabel,
            title = SubscriptionStrings.BLOCKED_TITLE,
            body = SubscriptionStrings.BLOCKED_BODY,
        ) {
            PhaseRetryOrAccount(presenter)
        }

        PaywallPhase.OWNED -> Panel(
            glyph = Glyph.CHECK,
            tint = colors.green,
            title = SubscriptionStrings.OWNED_TITLE,
            body = SubscriptionStrings.OWNED_BODY,
        )

        PaywallPhase.ERROR -> Panel(
            glyph = Glyph.ALERT,
            tint = colors.orange,
            title = SubscriptionStrings.ERROR_TITLE,
            body = SubscriptionStrings.ERROR_BODY,
        ) {
            PhaseRetry(presenter)
        }
    }
}

/** The plan cards, one row each, in catalog order. */
@Composable
private fun Plans(cards: List<PlanCard>, enabled: Boolean, onSelect: (PlanId) -> Unit) {
    // The content description is set on the whole column, so accessibility services get one label
    // for the group of plan rows.
    Column(
        modifier = Modifier.fillMaxWidth().semantics { plansDescription() },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each row gets its own lambda that closes over its card, so the row itself never needs to
        // know the plan id.
        cards.forEach { card -> PlanRow(card, enabled) { onSelect(card.plan) } }
    }
}

// One selectable plan; the user's current plan can't be selected again.
@Composable
private fun PlanRow(card: PlanCard, enabled: Boolean, onSelect: () -> Unit) {
    // The tap is tracked as SELECT_PLAN.
    val select = tracked(ElementId.SELECT_PLAN, onSelect)
    val c = Mac.colors
    val shape = RoundedCornerShape(Radius.panel)
    // Modifier order matters here: focusRing comes before clip, so the ring is drawn outside the
    // clipped shape. Background and border come after the clip so they follow the rounded corners.
    // Padding comes last so the selectable hit area covers the whole padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(PaywallTags.plan(card.plan))
            .focusRing(shape)
            .clip(shape)
            .background(if (card.selected) c.accent.copy(alpha = 0.12f) else FormDefaults.fill)
            .then(if (card.selected) Modifier.border(1.5.dp, c.accent, shape) else Modifier)
            .selectable(
                selected = card.selected,
                enabled = enabled && !card.current,
                role = Role.RadioButton,
                onClick = select,
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Radio(card.selected)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Label(card.name, Mac.type.headline)
                // The badge is blue on the user's current plan and green on any other card; a card
                // without a badge shows nothing here.
                card.badge?.let { Badge(it, tone = if (card.current) c.blue else c.green) }
            }
            Label(card.detail, Mac.type.footnote, c.secondaryLabel)
        }
        // The price column is end-aligned and single-line, and the weighted middle column absorbs
        // the remaining width, so long names wrap instead of pushing the price out.
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Label(card.price, Mac.type.title3.copy(fontWeight = FontWeight.Bold), maxLines = 1)
            Label(card.per, Mac.type.footnote, c.secondaryLabel, maxLines = 1)
        }
    }
}

// Round selection indicator: filled with a check mark when selected, outlined otherwise.
@Composable
private fun Radio(selected: Boolean) {
    val c = Mac.colors
    // The circle clip comes before the background, so the selected fill is round. The unselected
    // state draws only a 1.5 dp tertiary-label ring with its own circle shape.
    Box(
        modifier = Modifier
            .size(20.dp)
            .clip(CircleShape)
            .then(
                if (selected) Modifier.background(c.accent)
                else Modifier.border(1.5.dp, c.tertiaryLabel, CircleShape),
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            GlyphIcon(Glyph.CHECK, Color.White, size = 11.dp)
        }
    }
}

// Small rounded badge tinted with a faint version of its text colour.
@Composable
private fun Badge(text: String, tone: Color) {
    // The background is the text tone at 16% alpha, so the badge's colour follows whatever tone
    // the caller passes.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(tone.copy(alpha = 0.16f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        Label(text, Mac.type.caption.copy(fontWeight = FontWeight.SemiBold), tone, maxLines = 1)
    }
}

/**
 * Draws three gradient ovals rotated by 0°, 60° and 120° (π·i/3 converted to degrees). The
 * rotation pivots about the canvas centre, which is the default pivot of DrawScope.rotate. Each
 * oval spans 1.04 × width by 0.80 × height and is placed with its top-left at (-rx, -ry), centring
 * it on the canvas origin before rotation. Even-indexed ovals use the accent→purple brush and the
 * odd one uses purple→accent.
 */
@Composable
fun Hero() {
    val accent = Mac.colors.accent
    val purple = Mac.colors.purple
    Box(modifier = Modifier.fillMaxSize().testTag("paywall.hero"), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val rx = size.width * 0.52f
            val ry = size.height * 0.40f
            val start = Brush.linearGradient(listOf(accent, purple))
            val end = Brush.linearGradient(listOf(purple, accent))
            repeat(3) { i ->
                val angle = Math.PI * i / 3
                rotate(degrees = (angle * 180.0 / Math.PI).toFloat()) {
                    // A tilted flat ellipse = a slanted band; alternating sweeps give depth.
                    drawOval(
                        brush = if (i % 2 == 0) start else end,
                        topLeft = Offset((-rx).toFloat(), (-ry).toFloat()),
                        size = Size(rx * 2, ry * 2),
                    )
                }
            }
        }
    }
}

@Composable
private fun Header(texts: PaywallTexts) {
    val canvas = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Heading(texts.title, Mac.type.largeTitle.copy(fontWeight = FontWeight.Bold, textAlign = TextAlign.Center))
        // The subtitle is capped at 460 dp so long copy wraps into centred lines on wide windows.
        Label(texts.subtitle, Mac.type.title3.copy(textAlign = TextAlign.Center), canvas.secondaryLabel, Modifier.widthIn(max = 460.dp))
    }
}

/** Three placeholder rows + a muted label. */
@Composable
private fun Loading() {
    // The polite live region lets screen readers announce this loading content without
    // interrupting speech in progress. mergeDescendants = false keeps the label as its own node.
    Column(
        modifier =
            Modifier.semantics(mergeDescendants = false) {
                loadingLiveRegion()
            },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Placeholder rows shown while the content loads.
        for (i in 0..2) {
            // Three blank 70 dp rounded boxes in the form fill colour stand in for the plan rows
            // until the phase changes.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(70.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(FormDefaults.fill),
            )
        }
        // The column is start-aligned for the placeholders, so the label overrides its own
        // alignment to stay centred.
        Label(
            text = SubscriptionStrings.LOADING,
            style = Mac.type.footnote,
            color = Mac.colors.secondaryLabel,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
    }
}

/** Centered icon + title + body + optional action — the shared card shell. */
@Composable
private fun Panel(
    glyph: Glyph,
    tint: Color,
    title: String,
    body: String,
    action: (@Composable () -> Unit)? = null,
) {
    // Clip comes before background and padding, so the fill follows the 12 dp corners and the 24
    // dp padding is inside the card. The polite live region gets the new title and body announced
    // when the phase switches panels.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(FormDefaults.fill)
                .padding(24.dp)
                .semantics(mergeDescendants = false) {
                    panelLiveRegion()
                },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlyphIcon(glyph, tint, size = 28.dp)
        Heading(title, style = Mac.type.headline.copy(textAlign = TextAlign.Center))
        Label(
            text = body,
            style = Mac.type.callout.copy(textAlign = TextAlign.Center),
            color = Mac.colors.secondaryLabel,
            modifier = Modifier.widthIn(max = 420.dp),
        )
        // A null action draws nothing, so panels such as OWNED end after the body text.
        action?.invoke()
    }
}

@Composable
private fun PhaseRetry(presenter: PaywallPresenter) {
    // The retry button here has a test tag; the retry in PhaseRetryOrAccount has none, so tests
    // can tell the ERROR and NO_PAYMENTS layouts apart by tag.
    PushButton(
        SubscriptionStrings.RETRY,
        presenter::retry,
        Modifier.testTag("paywall.retry"),
        element = ElementId.RETRY_PLANS,
    )
}

@Composable
private fun PhaseRetryOrAccount(presenter: PaywallPresenter) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        PushButton(
            SubscriptionStrings.RETRY,
            presenter::retry,
            element = ElementId.RETRY_PLANS,
        )
        // The account button is the prominent one, making it the suggested next step when payments
        // are unavailable.
        PushButton(
            SubscriptionStrings.OPEN_ACCOUNT,
            presenter::accountSettings,
            Modifier.testTag("paywall.account"),
            prominent = true,
            element = ElementId.OPEN_APPLE_ACCOUNT,
        )
    }
}

@Composable
private fun PhasePending(state: PaywallUiState, presenter: PaywallPresenter) {
    // The actions offered depend on how the store completes the purchase.
    when {
        StoreVoice.license -> {
            KeyEntry(state, presenter)
        }
        StoreVoice.web -> {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PushButton(
                    SubscriptionStrings.BACK_TO_PLANS,
                    presenter::acknowledge,
                    element = ElementId.BACK_TO_PLANS,
                )
                // Disabled while a payment check is already running.
                val paid = if (state.restoring) SubscriptionStrings.CHECKING else SubscriptionStrings.PAID
                PushButton(
                    paid,
                    presenter::checkPayment,
                    Modifier.testTag("paywall.paid"),
                    prominent = true,
                    enabled = !state.restoring,
                    element = ElementId.CHECK_PAYMENT,
                )
            }
        }
        else -> {
            PushButton(
                SubscriptionStrings.GOT_IT,
                presenter::acknowledge,
                element = ElementId.ACKNOWLEDGE_PENDING,
            )
        }
    }
}

@Composable
private fun PhaseDoneButton(texts: PaywallTexts, presenter: PaywallPresenter) {
    // The label comes from the texts built for the current state, and tapping it closes the
    // paywall through the presenter.
    PushButton(
        text = texts.doneButton,
        onClick = presenter::close,
        modifier = Modifier.testTag("paywall.done"),
        enabled = true,
        element = ElementId.FINISH_PURCHASE,
    )
}

// Key entry section: the license key field, the back-to-plans button and the activate button.
@Composable
private fun KeyEntry(state: PaywallUiState, presenter: PaywallPresenter) {
    // Capped at 420 dp to match the panel body width above it.
    Column(modifier = Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Every keystroke goes through presenter.editKey, so `state.key` is the only source of the
        // field's value. The field shows exactly what the presenter last emitted.
        TextInput(
            value = state.key,
            onValueChange = presenter::editKey,
            // Enter activates.
            onSubmit = presenter::activate,
            // Esc backs out to the plan cards.
            onCancel = presenter::acknowledge,
            modifier = Modifier.fillMaxWidth().testTag("paywall.key"),
            placeholder = SubscriptionStrings.KEY_FIELD,
            description = SubscriptionStrings.KEY_FIELD,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PushButton(SubscriptionStrings.BACK_TO_PLANS, presenter::acknowledge, element = ElementId.BACK_TO_PLANS)
            PushButton(
                // Shows "Activating…" while the activation is in flight.
                text = if (state.activating) SubscriptionStrings.ACTIVATING else SubscriptionStrings.ACTIVATE,
                onClick = presenter::activate,
                modifier = Modifier.testTag("paywall.activate"),
                prominent = true,
                // Live only with a non-blank key and no activation in flight.
                enabled = !state.activating && state.key.isNotBlank(),
                element = ElementId.ACTIVATE_LICENSE_KEY,
            )
        }
    }
}

/**
 * The paywall footer: plan summary and buy button, close button, fine print,
 * optional note, and the license-key, restore, terms and privacy actions.
 */
@Composable
private fun Footer(
    state: PaywallUiState,
    texts: PaywallTexts,
    presenter: PaywallPresenter,
    window: String,
) {
    val c = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 32.dp, top = 12.dp, end = 32.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Summary, buy button and fine print appear only when state.showsPlans is true; the close
        // button and the action row below are always shown.
        if (state.showsPlans) {
            Label(
                texts.summary, Mac.type.callout.copy(textAlign = TextAlign.Center),
                c.label, Modifier.widthIn(max = 460.dp),
            )
            // The window string goes unchanged to presenter.buy. The button is enabled only in
            // READY, so it greys out during BUYING and in every non-plan phase.
            LargeButton(
                title = texts.cta,
                onClick = { presenter.buy(window) },
                modifier = Modifier.widthIn(min = 300.dp).testTag("paywall.cta"),
                enabled = state.phase == PaywallPhase.READY,
                element = ElementId.BUY_PLAN,
            )
        }
        PushButton(texts.close, onClick = presenter::close, element = ElementId.CLOSE_PLANS, modifier = Modifier.testTag("paywall.close"))
        if (state.showsPlans) {
            Label(texts.fine, Mac.type.caption.copy(textAlign = TextAlign.Center), c.secondaryLabel, Modifier.widthIn(max = 460.dp))
        }
        // A null note adds nothing. A present note gets its own polite live region, so changes to
        // it are announced.
        texts.note?.let { note ->
            // The note carries its own accessibility semantics.
            Label(
                note, Mac.type.footnote.copy(textAlign = TextAlign.Center), c.secondaryLabel,
                Modifier.testTag("paywall.note").semantics { footerLiveRegion() },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // Hidden in PENDING because the key form is already on screen there. Disabled during
            // BUYING and LOADING, where entering a key would compete with the purchase or catalog
            // load.
            if (StoreVoice.license && state.phase != PaywallPhase.PENDING) {
                TextAction(
                    SubscriptionStrings.HAVE_KEY,
                    enabled = state.phase != PaywallPhase.BUYING && state.phase != PaywallPhase.LOADING,
                    element = ElementId.ENTER_LICENSE_KEY,
                    modifier = Modifier.testTag("paywall.haveKey"),
                    onClick = presenter::enterKey,
                )
            }
            // Disabled both while a restore runs and during BUYING; the label switches to the
            // restoring text while `state.restoring` is true.
            TextAction(
                if (state.restoring) SubscriptionStrings.RESTORING else SubscriptionStrings.RESTORE,
                enabled = !state.restoring && state.phase != PaywallPhase.BUYING,
                element = ElementId.RESTORE_PURCHASES,
                modifier = Modifier.testTag("paywall.restore"),
                onClick = presenter::restore,
            )
            // Terms and privacy footnote links.
            LinkLine("", SubscriptionStrings.TERMS, SubscriptionStrings.termsUrl(), style = Mac.type.footnote, element = ElementId.OPEN_TERMS)
            // Both links pass an empty leading text, so only the link words appear in the row.
            LinkLine("", SubscriptionStrings.PRIVACY, SubscriptionStrings.privacyUrl(), style = Mac.type.footnote, element = ElementId.OPEN_PRIVACY_POLICY)
        }
    }
}

@Composable
private fun TextAction(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    element: ElementId? = null,
    onClick: () -> Unit,
) {
    // tracked wraps the click with the given element id; a null element is accepted as the
    // parameter's default.
    val click = tracked(element, onClick)
    // indication = null turns off the press ripple, so focusRing is the only visual feedback
    // besides the colour change. The remembered interaction source keeps the same instance across
    // recompositions.
    val interaction = remember { MutableInteractionSource() }
    // Single-line footnote label that behaves as a button.
    Label(
        text,
        Mac.type.footnote,
        if (enabled) Mac.colors.accent else Mac.colors.tertiaryLabel,
        modifier
            .focusRing(RoundedCornerShape(4.dp))
            .clickable(
                interactionSource = interaction, indication = null, enabled = enabled,
                role = Role.Button, onClick = click,
            ),
        1,
    )
}

/** Paints the hero backdrop: a vertical dark-purple gradient with a brand-colour radial warmth
 *  blooming from the lower centre, plus the equalizer bars (purple → white → purple). */
private fun DrawScope.heroBackdrop(accent: Color, purple: Color) {
    // Layers, in paint order: a vertical gradient between the two hero colours, a radial accent
    // glow, then the bars on top.
    val w = size.width
    val h = size.height
    drawRect(Brush.verticalGradient(listOf(PaywallDefaults.heroTop, PaywallDefaults.heroBottom)))
    // Brand-colour warmth rising from the EQ field.
    drawRect(Brush.radialGradient(listOf(accent.copy(alpha = 0.55f), Color.Transparent), Offset(w / 2f, h * 0.62f), h * 1.1f))

    // The equalizer bars (purple → white → purple), each centred vertically on a shared midline.
    val bars = PaywallDefaults.BARS
    val gap = 15.dp.toPx()
    val maxBar = h * 0.56f
    val barW = 8.dp.toPx()
    // Centres the row of bars horizontally. For example, with w = 400, a 15 px gap and 7 bars,
    // start = 200 − 45 = 155 and the last bar sits at x = 245.
    val start = w / 2f - gap * (bars.size - 1) / 2f
    val baseY = h * 0.54f
    bars.forEachIndexed { i, level ->
        val x = start + i * gap
        // level scales a bar against maxBar (0.56h), and half is used on both sides of baseY. A
        // level of 1 spans from 0.26h to 0.82h.
        val half = maxBar * level / 2f
        // 0 at the two outer edges → 1 at the centre, so white sits in the middle.
        val distFromEdge = minOf(i, bars.size - 1 - i).toFloat() / (bars.size / 2)
        val color = lerp(purple, Color.White, distFromEdge.coerceIn(0f, 1f))
        // The wider (1.9×) translucent stroke is drawn first, so the solid bar on the next line
        // paints over it and reads as a soft halo.
        drawLine(color.copy(alpha = 0.16f), Offset(x, baseY - half), Offset(x, baseY + half), barW * 1.9f, StrokeCap.Round)
        drawLine(color, Offset(x, baseY - half), Offset(x, baseY + half), barW, StrokeCap.Round)
    }
}

// ── Semantics helpers ──────────────────────────────────────────────────────────────────────────────

private fun SemanticsPropertyReceiver.plansDescription() {
    // Applied to the plan column so its content description is the plans string.
    contentDescription = SubscriptionStrings.PLANS
}

private fun SemanticsPropertyReceiver.loadingLiveRegion() {
    // Polite mode queues the announcement after current speech instead of cutting it off; the same
    // mode is used for the panel and the footer note.
    liveRegion = LiveRegionMode.Polite
}

private fun SemanticsPropertyReceiver.panelLiveRegion() {
    // Set on each status panel so a phase change that swaps panels gets announced.
    liveRegion = LiveRegionMode.Polite
}

private fun SemanticsPropertyReceiver.footerLiveRegion() {
    // Used only on the footer note.
    liveRegion = LiveRegionMode.Polite
}
