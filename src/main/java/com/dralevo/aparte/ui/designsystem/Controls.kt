/*
 * Provides Compose design-system controls and reads every colour, type style and contrast setting
 * from the `Mac` theme. The controls are text labels, status text, delimiter-based highlighting,
 * push and large buttons, a switch, a segmented control, pop-up pickers, tag pills, a level meter,
 * a progress bar and a recording dot. The pickers keep a local open flag, build menu items through
 * `PickerMenus.items`, and hand them to `ActionMenu`. `ActionMenu` keeps three `MutableState<Int>`
 * row indices, using -1 for none: highlighted, expanded and inner. The hover callback, the
 * keyboard handler and the sub-menu popup all share these indices. A pick goes through
 * `actionMenuPick`, which dismisses the menu before running the item's `onClick` and records a
 * click only when both an element and a screen are present.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import com.dralevo.aparte.core.analytics.ElementId
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.foundation.focusable
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ScreenId

/** Gap between the trigger and the menu. */
private val MenuGap = 4.dp

/**
 * Fixed panel width that `MenuPanel` applies whenever any item has a detail line; it replaces the
 * intrinsic 180..360 dp range.
 */
private val MenuDetailWidth = 236.dp

/** How far a sub-menu is offset against its parent row. */
private val SubmenuOverlap = 5.dp

/**
 * Draws plain text in `style` with its colour replaced by `color`; text beyond `maxLines` is
 * ellipsized, and the default `Int.MAX_VALUE` leaves the line count unbounded.
 */
@Composable
fun Label(
  text: String,
  style: TextStyle = Mac.type.body,
  color: Color = Mac.colors.label,
  modifier: Modifier = Modifier,
  maxLines: Int = Int.MAX_VALUE,
) =
  BasicText(
    text = text,
    modifier = modifier,
    style = style.copy(color = color),
    overflow = TextOverflow.Ellipsis,
    maxLines = maxLines,
  )

/**
 * Same as the String variant, except that `softWrap = false` keeps each paragraph on one line and
 * clips the overflow instead of ellipsizing. Span styles inside `text`, such as those from
 * `highlighted`, are drawn over the base style.
 */
@Composable
fun Label(
  text: AnnotatedString,
  style: TextStyle = Mac.type.body,
  color: Color = Mac.colors.label,
  modifier: Modifier = Modifier,
  maxLines: Int = Int.MAX_VALUE,
  softWrap: Boolean = true,
) =
  BasicText(
    text = text,
    modifier = modifier,
    style = style.copy(color = color),
    overflow = if (softWrap) TextOverflow.Ellipsis else TextOverflow.Clip,
    softWrap = softWrap,
    maxLines = maxLines,
  )

/**
 * A `Label` whose node reports heading semantics; `mergeDescendants = false` keeps it from
 * absorbing the semantics of its children.
 */
@Composable
fun Heading(
  text: String,
  style: TextStyle = Mac.type.headline,
  color: Color = Mac.colors.label,
  modifier: Modifier = Modifier,
  maxLines: Int = Int.MAX_VALUE,
) =
  Label(
    text,
    style,
    color,
    // Expose the label to accessibility services as a heading.
    modifier.semantics(mergeDescendants = false) { heading() },
    maxLines,
  )

/**
 * When `marked`, the kind's symbol and a space precede the text, so "Saved" becomes that symbol, a
 * space, then "Saved"; otherwise the text is returned unchanged.
 */
fun statusText(kind: StatusKind, text: String, marked: Boolean): String =
  if (marked) "${kind.symbol} $text" else text

/**
 * The symbol prefix is driven by the differentiate-without-colour accessibility setting, so the
 * kind is still conveyed when red, green and orange cannot be told apart.
 */
@Composable
fun StatusText(
  kind: StatusKind,
  text: String,
  style: TextStyle = Mac.type.callout,
  modifier: Modifier = Modifier,
  maxLines: Int = Int.MAX_VALUE,
) {
  val c = Mac.colors
  // The `when` over `kind` has no else branch, so each new `StatusKind` needs its own colour here
  // before this compiles.
  Label(
    statusText(kind, text, Mac.accessibility.differentiateWithoutColor),
    style,
    when (kind) {
      StatusKind.ERROR -> c.red
      StatusKind.SUCCESS -> c.green
      StatusKind.WARNING -> c.orange
    },
    modifier,
    maxLines,
  )
}

/**
 * Render a [start]/[end]-delimited string as an [AnnotatedString] in which every span between a
 * matching pair carries [background] highlight, optionally rendered bold and underlined. An
 * unclosed span runs to the end of the text.
 */
fun highlighted(
  text: String,
  background: Color,
  start: Char = '\u0002',
  end: Char = '\u0003',
  marked: Boolean = false,
): AnnotatedString {
  // With `marked`, each span also gets bold weight and an underline, so the span can be told apart
  // from the rest of the text even without the background colour.
  val style =
    if (marked)
      SpanStyle(fontWeight = FontWeight.Bold, background = background, textDecoration = TextDecoration.Underline)
    else SpanStyle(background = background)
  return buildAnnotatedString {
    // `open` holds the output offset where the current span began, or -1 outside a span;
    // delimiters are never appended, so offsets refer to the visible text. With `[` and `]` as
    // delimiters, "x[ab]y" yields "xaby" styled over 1..3.
    var open = -1
    for (ch in text)
      when (ch) {
        // A second start while a span is open is ignored, so "[a[b]" styles "ab" as one span over
        // 0..2.
        start -> if (open < 0) open = length
        // An end with no open span only resets `open`, so a stray end marker is dropped without
        // styling anything.
        end -> {
          if (open >= 0) addStyle(style, open, length)
          open = -1
        }
        else -> append(ch)
      }
    // Closes a span still open after the last character; for example, "a[bc" styles 1..3.
    if (open >= 0) addStyle(style, open, length)
  }
}

@Composable
fun PushButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    prominent: Boolean = false,
    destructive: Boolean = false,
    enabled: Boolean = true,
    element: ElementId? = null,
    glyph: Glyph? = null,
) {
    val t = Mac.theme
    val c = t.palette
    // The handler that `tracked` returns for `element` and `onClick` is what the click invokes,
    // not `onClick` directly.
    val handler = tracked(element, onClick)
    // This source is shared with `clickable` below, so `pressed` follows real presses and drives
    // the fill in place of a ripple, which is why `indication` is null.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val shape = CircleShape
    val tint = if (destructive) c.red else c.accent
    // Prominent buttons fill with the tint and drop to 80% alpha when pressed. Dark plain buttons
    // use translucent white at 18%, rising to 28% when pressed. Light plain buttons go from white
    // to a light grey.
    val fill = when {
        prominent -> if (pressed) tint.copy(alpha = 0.8f) else tint
        t.dark -> Color.White.copy(alpha = if (pressed) 0.28f else 0.18f)
        else -> if (pressed) Color(0xFFE5E5E5) else Color.White
    }
    // The label and the glyph share this colour: white on the tinted prominent fill, and the
    // control text colour otherwise.
    val labelColor = if (prominent) Color.White else c.controlText
    // `focusRing` and `shadow` come before `clip`, so what they draw is not cut by the capsule
    // clip. When disabled, the whole button drops to 40% alpha and `clickable` ignores input.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.4f)
            .focusRing(shape)
            .shadow(if (t.dark) 0.dp else 0.5.dp, shape)
            .clip(shape)
            .background(fill)
            .border(
                t.contrast.hairline,
                t.contrast.border(if (t.dark) Color.White.copy(alpha = 0.06f) else Color.Black.copy(alpha = 0.12f)),
                shape,
            )
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = handler,
            )
            .padding(horizontal = 12.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The optional glyph sits 5 dp before the text at 12 dp, and the label is capped at
            // one line.
            if (glyph != null) GlyphIcon(glyph, labelColor, size = 12.dp)
            Label(text, style = t.type.body, color = labelColor, maxLines = 1)
        }
    }
}

@Composable
fun LargeButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    element: ElementId? = null,
) {
    val shape = CircleShape
    val fill = Mac.colors.selectedContentBackground
    // The click handler comes from `tracked`, the same as in `PushButton`; this button keeps the
    // default press indication.
    val click = tracked(element, onClick)
    Box(
        modifier = modifier
            .height(LargeButtonDefaults.Height)
            .alpha(if (enabled) 1f else 0.4f)
            .focusRing(shape)
            .clip(shape)
            .background(fill)
            .clickable(enabled = enabled, role = Role.Button, onClick = click)
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour is derived from the fill by `readableOn`, so it follows whatever
        // `selectedContentBackground` the theme supplies.
        Label(
            text = title,
            style = Mac.type.headline,
            color = Mac.contrast.readableOn(fill),
            maxLines = 1,
        )
    }
}

@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    element: ElementId? = null,
) {
    val theme = Mac.theme
    val c = theme.palette
    val shape = CircleShape
    // `toggleable` passes `!checked` to this wrapped callback. The switch does not flip itself; it
    // only moves once the caller passes the new `checked` back.
    val change = trackedFlag(element, onCheckedChange)
    // Off-state track is a faint white on dark themes and a faint black on light ones.
    val track = if (checked) {
        c.accent
    } else if (theme.dark) {
        Color.White.copy(alpha = 0.18f)
    } else {
        Color.Black.copy(alpha = 0.12f)
    }
    // The track is 32×18 dp with 2 dp padding, leaving a 28×14 dp area. The 14 dp thumb therefore
    // travels 14 dp between the start and end alignments.
    Box(
        modifier = modifier
            .focusRing(shape)
            .size(width = 32.dp, height = 18.dp)
            .clip(shape)
            .background(track)
            .then(if (theme.contrast.increased) Modifier.border(
                theme.contrast.hairline,
                theme.contrast.border(track),
                shape
            ) else Modifier)
            .toggleable(
                value = checked,
                role = Role.Switch,
                onValueChange = change
            )
            .semantics(mergeDescendants = false) {
                // The switch shows no visible text, so `label` is its only accessible name.
                contentDescription = label
            }
            .padding(2.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(
            modifier = Modifier
                .size(14.dp)
                .shadow(1.dp, CircleShape)
                .background(Color.White, CircleShape),
        )
    }
}

/**
 * A segmented control. The left and right arrow keys move the selection, and each
 * segment is a clickable tab.
 *
 * @param values optional values passed with [element] to the tracked pick.
 */
@Composable
fun SegmentedControl(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = SegmentedControls.Height,
    element: ElementId? = null,
    values: List<String>? = null,
) {
    // Both clicks and arrow keys go through this wrapped selector, so either path reaches
    // `onSelect` the same way.
    val select: (Int) -> Unit = trackedPick(element, values, onSelect)
    val t = Mac.theme
    val shape = CircleShape
    val selectedShape = CircleShape
    // Arrow keys step the selection; a step past either end is consumed without selecting.
    val onKeyDown: (KeyEvent) -> Boolean = remember(selected, options, select) {
        // Key-up and non-arrow events return false and pass on. With 3 options and `selected` at
        // 2, a Right press computes 3, which is outside 0..2, so nothing is selected.
        handler@{ event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) return@handler false
            val next = when (event.key) {
                Key.DirectionLeft -> selected - 1
                Key.DirectionRight -> selected + 1
                else -> return@handler false
            }
            if (next in options.indices) {
                select(next)
            }
            true
        }
    }
    // The key handler is a preview handler on the whole row, so arrow keys are seen here before a
    // focused segment handles them.
    Row(
        modifier = modifier
            .onPreviewKeyEvent(onKeyDown)
            .height(height)
            .clip(shape)
            .background(if (t.dark) Color.White.copy(alpha = 0.10f) else Color.Black.copy(alpha = 0.06f))
            .then(
                if (t.contrast.increased) {
                    Modifier.border(t.contrast.hairline, t.contrast.border(Color.Transparent), shape)
                } else {
                    Modifier
                },
            )
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        options.forEachIndexed { index, label ->
            val isSelected = index == selected
            // The selected segment gets a shadowed white pill, translucent on dark themes, while
            // the others stay transparent over the track. Segments in a control taller than the
            // default height get 14 dp side padding instead of 12.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .focusRing(selectedShape)
                    .clip(selectedShape)
                    .then(
                        if (isSelected) {
                            Modifier
                                .shadow(1.dp, selectedShape)
                                .background(
                                    if (t.dark) Color.White.copy(alpha = 0.28f) else Color.White,
                                    selectedShape,
                                )
                        } else {
                            Modifier
                        },
                    )
                    .clickable(role = Role.Tab) { select(index) }
                    .semantics { this.selected = isSelected }
                    .padding(horizontal = if (height > SegmentedControls.Height) 14.dp else 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The selected segment uses medium weight and the control text colour; the others
                // use the secondary label colour.
                Label(
                    label,
                    style = if (isSelected) {
                        t.type.body.copy(fontWeight = FontWeight.Medium)
                    } else {
                        t.type.body
                    },
                    color = if (isSelected) t.palette.controlText else t.palette.secondaryLabel,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Simple string options. Delegates to [GroupedPicker]. */
@Composable
fun PopupPicker(
    label: String,
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    element: ElementId? = null,
    values: List<String>? = null,
) {
    // Each string becomes a `PickerOption` at the same index, so `selected` and `values` keep
    // their positions.
    GroupedPicker(
        label = label,
        options = options.map { PickerOption(it) },
        selected = selected,
        onSelect = onSelect,
        modifier = modifier,
        element = element,
        values = values,
    )
}

/** Grouped picker / pop-up button: a control labelled with the current option that opens a
 *  menu of [options]. Picks go through [trackedPick] with [element] and [values] before
 *  reaching [onSelect]. */
@Composable
fun GroupedPicker(
    label: String,
    options: List<PickerOption>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    /** Title-bar mode: the current option as plain tappable text with a chevron rather than a
     *  bezeled button. */
    plain: Boolean = false,
    /** Telemetry target id for this picker. */
    element: ElementId? = null,
    /** Values parallel to [options], passed to [trackedPick] along with [element]. */
    values: List<String>? = null,
) {
    // `open` is set by the trigger and cleared only through `ActionMenu`'s `onDismiss`.
    var open by remember { mutableStateOf(false) }
    val pick = trackedPick(element, values, onSelect)
    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (plain) {
            // A text + chevron row that opens the same pop-up; it gets the button role and the
            // picker's label as its content description.
            Row(
                Modifier
                    .focusRing(RoundedCornerShape(Radius.control))
                    .clip(RoundedCornerShape(Radius.control))
                    .clickable(role = Role.Button) { open = true }
                    .semantics {
                        contentDescription = label
                    }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                // `getOrNull` turns an out-of-range `selected`, such as -1, into empty text
                // instead of throwing.
                Label(options.getOrNull(selected)?.text ?: "", Mac.type.caption, Mac.colors.secondaryLabel, maxLines = 1)
                GlyphIcon(Glyph.CHEVRON_DOWN, tint = Mac.colors.secondaryLabel, size = 8.dp)
            }
        } else {
            // A down-pointing triangle after two spaces marks the bezeled button as a pop-up;
            // `label` becomes the accessible name in place of the shown option.
            PushButton(
                (options.getOrNull(selected)?.text ?: "") + "  ▾",
                onClick = { open = true },
                modifier = Modifier.semantics { contentDescription = label },
            )
        }
        // The items are remembered against their inputs. `ActionMenu` resets its highlight state
        // whenever the items list changes, so rebuilding it on every recomposition would wipe that
        // state.
        val items = remember(options, selected, pick) { PickerMenus.items(options, selected, pick) }
        ActionMenu(open, items = items, onDismiss = { open = false })
    }
}

/**
 * A menu anchored under its trigger. It requests focus when it opens.
 */
@Composable
fun ActionMenu(open: Boolean, items: List<MenuItem>, onDismiss: () -> Unit, alignEnd: Boolean = false) {
    // Leaving composition while closed discards the remembered indices and the requester, so each
    // opening starts with nothing highlighted.
    if (!open) return
    // The 4 dp gap is converted to whole pixels for the position provider.
    val gap = with(LocalDensity.current) { MenuGap.roundToPx() }
    val anchor = remember(gap, alignEnd) { BelowAnchor(gap, alignEnd) }
    // Menu state, reset whenever the items change.
    val highlighted: MutableState<Int> = remember(items) { mutableStateOf(-1) }
    val expanded: MutableState<Int> = remember(items) { mutableStateOf(-1) }
    val inner: MutableState<Int> = remember(items) { mutableStateOf(-1) }
    val focus = remember { FocusRequester() }
    // Runs once per opening. Any exception from `requestFocus`, such as when the requester is not
    // yet attached, is discarded.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    val analytics = LocalAnalytics.current
    val screen = LocalScreen.current
    // Wraps `actionMenuPick` with the current dismiss callback, screen and analytics so that rows
    // and keys need only the item.
    val pick = remember(onDismiss, screen, analytics) { { item: MenuItem -> actionMenuPick(onDismiss, screen, analytics, item) } }
    // A row click becomes either a pick of a leaf or the opening of that row's sub-menu.
    val choose = remember(items, pick, highlighted, expanded) { { i: Int -> actionMenuChoose(items, pick, highlighted, expanded, i) } }
    // A focusable popup receives key events for the panel's handler and reports outside taps
    // through `onDismissRequest`.
    Popup(
        popupPositionProvider = anchor,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        ActionMenuContent(items, highlighted, expanded, inner, choose, focus, pick, onDismiss)
    }
}

/** A sub-menu opening beside its parent row. */
@Composable
private fun Submenu(items: List<MenuItem>, highlighted: Int, onHover: (Int) -> Unit, onPick: (MenuItem) -> Unit) {
    // `BesideAnchor` places the sub-menu beside its row, offset by the overlap converted to
    // pixels.
    val gap = with(LocalDensity.current) { SubmenuOverlap.roundToPx() }
    val anchor = remember(gap) { BesideAnchor(gap) }
    // The sub-menu popup is not focusable, so keyboard focus stays on the parent panel, whose key
    // handler drives `inner`.
    Popup(
        popupPositionProvider = anchor,
        onDismissRequest = null, // the parent menu owns dismissal
        properties = PopupProperties(focusable = false),
    ) {
        SubmenuContent(items, highlighted, onHover, onPick)
    }
}

/**
 * A Mac-style menu panel: a rounded, shadowed and bordered column of rows.
 * A check column is reserved when any item is checked. When any item has a
 * detail the panel takes a fixed width; otherwise it fits the widest item
 * within 180..360 dp. [attached] is drawn over each row, keyed by its index.
 */
@Composable
private fun MenuPanel(
    items: List<MenuItem>,
    highlighted: (Int) -> Boolean,
    onHover: (Int) -> Unit,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    attached: @Composable (Int) -> Unit = {},
) {
    val theme = Mac.theme
    val shape = RoundedCornerShape(10.dp)
    // One checked item reserves the check column in every row, keeping the labels aligned.
    val checks = items.any { it.checked }
    // One item with a detail fixes the panel at `MenuDetailWidth`; otherwise every row is measured
    // and the panel takes the widest, within 180..360 dp.
    val width = if (items.any { it.detail != null }) {
        Modifier.width(MenuDetailWidth)
    } else {
        Modifier.width(IntrinsicSize.Max).widthIn(180.dp, 360.dp)
    }
    Column(
        modifier
            .then(width)
            .shadow(12.dp, shape)
            .clip(shape)
            .background(if (theme.dark) Color(0xFF262626) else Color(0xFFF6F6F6))
            .border(
                1.dp,
                theme.contrast.border(
                    if (theme.dark) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.1f)
                ),
                shape,
            )
            .padding(5.dp),
    ) {
        // A separator is drawn only between rows, so a `separated` flag on the first item has no
        // effect.
        items.forEachIndexed { i, item ->
            if (item.separated && i > 0) MenuSeparator()
            Box {
                // The per-row lambdas are remembered against the callback and the index, so rows
                // get the same instances across recompositions.
                MenuRow(
                    item,
                    checks,
                    highlighted(i),
                    remember(onHover, i) { { onHover(i) } },
                    remember(onPick, i) { { onPick(i) } },
                )
                // `attached` is composed inside the row's `Box`, so a popup it opens, such as
                // `Submenu`, is positioned against that row.
                attached(i)
            }
        }
    }
}

// One menu row: check mark, glyph, labels, tag and submenu arrow, with hover,
// highlight and pick handling.
@Composable
private fun MenuRow(
    item: MenuItem,
    checks: Boolean,
    highlighted: Boolean,
    onHover: () -> Unit,
    onPick: () -> Unit,
) {
    val t = Mac.theme
    val c = t.palette
    // The same source feeds `hoverable` and `clickable`, so hover state and clicks come from one
    // interaction stream.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Only the start of a hover reports; leaving a row does not clear the highlight, so it stays
    // on the last hovered row.
    LaunchedEffect(hovered) { if (hovered) onHover() }
    val fg =
        when {
            !item.enabled -> c.tertiaryLabel
            item.destructive -> c.red
            else -> c.label
        }
    // Disabled rows never draw the highlight background, even when the keyboard highlight rests on
    // them.
    val active = item.enabled && (highlighted || hovered)
    // `canFocus = false` stops rows from taking focus from the panel, which holds the key handler.
    // The start padding is 6 dp with a check column and 10 dp without; the end padding is 8 dp
    // when a sub-menu arrow follows.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 24.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(
                when {
                    !active -> Color.Transparent
                    t.dark -> Color.White.copy(alpha = t.contrast.fillAlpha(0.10f))
                    else -> Color.Black.copy(alpha = t.contrast.fillAlpha(0.07f))
                },
            )
            .hoverable(source)
            .focusProperties { canFocus = false }
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = item.enabled,
                role = Role.Button,
                onClick = onPick,
            )
            .semantics(mergeDescendants = false) {
                selected = highlighted
                if (!item.enabled) disabled()
            }
            .padding(start = if (checks) 6.dp else 10.dp, end = if (item.submenu.isEmpty()) 12.dp else 8.dp),
        Arrangement.Start,
        // Top-anchor a two-line (label + detail) row; single-line rows stay centered.
        verticalAlignment = if (item.detail == null) Alignment.CenterVertically else Alignment.Top,
    ) {
        // The 18 dp slot is reserved on every row while `checks` is true; only checked rows draw
        // the mark inside it.
        if (checks) Box(Modifier.width(18.dp)) { if (item.checked) Label("✓", t.type.body, fg) }
        // On top-aligned detail rows the glyph gets 8 dp of top padding, which moves it down to
        // the headline line below the 6 dp column padding.
        item.glyph?.let { g ->
            GlyphIcon(
                g,
                fg,
                Modifier.padding(top = if (item.detail == null) 0.dp else 8.dp, end = 10.dp),
                size = 16.dp,
            )
        }
        // A row with a detail stacks the label over the subhead; a plain row
        // keeps the single one-line label.
        val detail = item.detail
        // The label takes the remaining width through `weight(1f)`, which keeps the tag and arrow
        // at the row's end.
        if (detail == null) {
            Label(item.text, t.type.body, fg, Modifier.weight(1f), maxLines = 1)
        } else {
            Column(
                Modifier.weight(1f).padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Label(item.text, t.type.headline, fg, maxLines = 1)
                // The detail line is not capped at one line, so it can wrap within the panel
                // width.
                Label(detail, t.type.subheadline, if (item.enabled) c.secondaryLabel else c.tertiaryLabel)
            }
        }
        // Optional category tag.
        item.tag?.let { TagPill(it, Modifier.padding(start = 12.dp)) }
        // The arrow shows only on rows that open a sub-menu, which also get the narrower 8 dp end
        // padding.
        if (item.submenu.isNotEmpty()) Label("▸", t.type.body, c.secondaryLabel, Modifier.padding(start = 12.dp))
    }
}

/**
 * A custom semantics key holding whether a menu row is highlighted; the extension property below
 * reads and writes it on a semantics receiver.
 */
val MenuRowHighlighted = SemanticsPropertyKey<Boolean>("MenuRowHighlighted")
var SemanticsPropertyReceiver.menuRowHighlighted by MenuRowHighlighted

@Composable
fun TagPill(tag: MenuTag, modifier: Modifier = Modifier) {
    val theme = Mac.theme
    val c = theme.palette
    // The `when` has no else branch, so each new `TagTone` needs a colour here.
    val toneColor =
        when (tag.tone) {
            TagTone.PURPLE -> c.purple
            TagTone.RED -> c.red
            TagTone.YELLOW -> c.yellow
            TagTone.GREEN -> c.green
        }
    val shape = RoundedCornerShape(4.dp)
    // The fill alpha comes from `fillAlpha`, starting from 0.3 on dark themes and 0.20 on light
    // ones. Clipping before the background keeps the fill within the 4 dp corners.
    val fillBase = modifier
        .clip(shape)
        .background(toneColor.copy(alpha = theme.contrast.fillAlpha(if (theme.dark) 0.3f else 0.20f)))

    // With increased contrast, a 1 dp stroke in the full tone colour outlines the pill.
    val strokeMod =
        if (theme.contrast.increased) {
            Modifier.border(1.dp, toneColor, shape)
        } else {
            Modifier
        }

    Box(modifier = fillBase.then(strokeMod).padding(horizontal = 5.dp)) {
        Label(
            text = tag.text,
            style = theme.type.caption.copy(fontWeight = FontWeight.SemiBold),
            color = c.label,
            maxLines = 1,
        )
    }
}

@Composable
private fun MenuSeparator() {
    // A 1 dp line inset 10 dp from both sides, with 5 dp of space above and below.
    Box(
        Modifier
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .fillMaxWidth()
            .height(1.dp)
            .background(Mac.colors.separator),
    )
}

@Composable
fun LevelMeterBar(level: Float, modifier: Modifier = Modifier, segments: Int = 12) {
    val c = Mac.colors
    Row(modifier.height(10.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // Segment `i` lights when `level * segments > i`. With 12 segments, a level of 0.5 lights
        // indices 0..5, all green. A level of 1 lights all twelve: 0..7 green, 8..9 yellow, 10..11
        // red. Levels at or below 0 light none, and levels above 1 light all.
        repeat(segments) { i ->
            val on = level * segments > i
            val color =
                when {
                    !on -> c.quaternaryLabel
                    i >= segments - 2 -> c.red
                    i >= segments - 4 -> c.yellow
                    else -> c.green
                }
            Box(
                Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(1.dp))
                    .background(color),
            )
        }
    }
}

/**
 * Linear progress bar; [progress] is clamped to 0..1.
 */
@Composable
fun ProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // Values outside the range are pinned, so 1.3 draws a full bar and -0.2 an empty one.
    val clamped = progress.coerceIn(0f, 1f)
    // Progress semantics are attached to the track; the fill bar carries none.
    Box(
        modifier
            .height(6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(3.dp))
            .background(Mac.colors.quaternaryLabel)
            .semantics(mergeDescendants = false) { progressBarSemantics(clamped, this) },
    ) {
        // The fill takes the clamped fraction of the track's width; for example, 0.25 fills a
        // quarter of it.
        Box(
            Modifier.fillMaxHeight()
                .fillMaxWidth(clamped)
                .clip(RoundedCornerShape(3.dp))
                .background(Mac.colors.accent),
        )
    }
}

/** Recording indicator dot: red when [active], tertiary label colour otherwise. */
@Composable
fun RecordingDot(active: Boolean, modifier: Modifier = Modifier) {
    val color = if (active) Mac.colors.red else Mac.colors.tertiaryLabel
    Box(modifier.size(10.dp).clip(CircleShape).background(color))
}

/**
 * Reads and writes of the three `ActionMenu` indices go through these helpers; `highlighted` holds
 * the keyboard- or hover-highlighted root row.
 */
internal fun actionMenuHighlighted(highlighted: MutableState<Int>) = highlighted.value

internal fun setActionMenuHighlighted(highlighted: MutableState<Int>, value: Int) {
    highlighted.value = value
}

/**
 * `expanded` holds the root row whose sub-menu is shown, or -1 when none is open.
 */
internal fun actionMenuExpanded(expanded: MutableState<Int>) = expanded.value

internal fun setActionMenuExpanded(expanded: MutableState<Int>, value: Int) {
    expanded.value = value
}

/**
 * `inner` holds the highlighted row within the open sub-menu, or -1 when none is highlighted.
 */
internal fun actionMenuInner(inner: MutableState<Int>) = inner.value

internal fun setActionMenuInner(inner: MutableState<Int>, value: Int) {
    inner.value = value
}

/**
 * Marks the node as a heading, the same as `Heading` does inline.
 */
private fun headingSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

/**
 * Sets the accessible name to `label`, as `Switch` does inline.
 */
private fun switchLabelSemantics(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}

/**
 * Reports the segment's selection state, as `SegmentedControl` does inline.
 */
private fun segmentSelectedSemantics(isSelected: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.selected = isSelected
}

/**
 * Sets the accessible name of a picker trigger to `label`.
 */
private fun groupedPickerLabelSemantics(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}

/**
 * Sets the accessible name of the plain title-bar picker row to `label`.
 */
private fun groupedPickerRowSemantics(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}

// Runs a picked action-menu entry, if it is enabled.
private fun actionMenuPick(onDismiss: () -> Unit, screen: ScreenId?, analytics: Analytics, item: MenuItem) {
    // A disabled item returns before dismissing, so the menu stays open.
    if (!item.enabled) return
    // Close first, then run it. Attribute via the tapped affordance's `element`.
    onDismiss()
    // A click is tracked only when the item has an element and a screen is provided; otherwise the
    // action still runs.
    item.element?.let { screen?.let { s -> analytics.track(AnalyticsEvent.ButtonClicked(s, it)) } }
    item.onClick()
}

// Picks a leaf entry; a submenu parent is highlighted and expanded instead.
private fun actionMenuChoose(
    items: List<MenuItem>,
    pick: (MenuItem) -> Unit,
    highlighted: MutableState<Int>,
    expanded: MutableState<Int>,
    i: Int,
) {
    // `i` comes from the panel's own row indices; an index outside `items` would throw here.
    val item = items[i]
    // A parent row sets both `highlighted` and `expanded` to `i`, which shows its sub-menu and
    // leaves `inner` unchanged.
    if (item.submenu.isEmpty()) pick(item) else { highlighted.value = i; expanded.value = i }
}

// The composable body of ActionMenu (wraps everything in DisableSelection).
@Composable
private fun ActionMenuContent(
    items: List<MenuItem>,
    highlighted: MutableState<Int>,
    expanded: MutableState<Int>,
    inner: MutableState<Int>,
    choose: (Int) -> Unit,
    focusRequester: FocusRequester,
    pick: (MenuItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // Text selection is turned off inside the menu.
    DisableSelection {
        // A root row counts as highlighted while hovered or while its submenu is open.
        val isHighlighted = remember(highlighted, expanded) { { i: Int -> i == highlighted.value || i == expanded.value } }
        // Hovering a row highlights it, opens its submenu if it has one, and clears the submenu's highlight.
        val onHover = remember(highlighted, expanded, items, inner) { { i: Int ->
            highlighted.value = i
            expanded.value = if (items[i].submenu.isNotEmpty()) i else -1
            inner.value = -1
        } }
        // Enter picks the highlighted entry (in the open submenu first), Right opens a submenu,
        // Left closes it, Escape closes the submenu or, at the top level, the whole menu.
        val onKey = remember(items, expanded, inner, highlighted, pick, onDismiss) { { event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) {
                false
            } else when (event.key) {
                // Enter and Right share this branch. Take root row 2, which has a sub-menu, with
                // `highlighted` at 2 and `expanded` at -1: Right or Enter sets `expanded` to 2 and
                // `inner` to 0, and a following Enter picks the sub-menu's first entry.
                Key.Enter, Key.DirectionRight -> {
                    val open = expanded.value
                    // When no sub-menu is open, `expanded` is -1 and this yields an empty list, so
                    // the `inner` check below fails.
                    val submenu = if (open in items.indices) items[open].submenu else emptyList()
                    val h = highlighted.value
                    // Right on a highlighted sub-menu entry is consumed without acting, because
                    // sub-menus do not nest here.
                    if (inner.value in submenu.indices) {
                        if (event.key == Key.Enter) pick(submenu[inner.value])
                        true
                    } else if (h !in items.indices) {
                        false
                    } else if (items[h].submenu.isNotEmpty()) {
                        expanded.value = h
                        inner.value = 0
                        true
                    } else if (event.key == Key.Enter) {
                        pick(items[h])
                        true
                    } else {
                        false
                    }
                }
                // Left is consumed only while a sub-menu is open; it closes the sub-menu and
                // clears its highlight.
                Key.DirectionLeft -> if (expanded.value >= 0) { expanded.value = -1; inner.value = -1; true } else false
                // Escape is always consumed. It closes the sub-menu when one is open; otherwise it
                // dismisses the whole menu.
                Key.Escape -> {
                    if (expanded.value >= 0) { expanded.value = -1; inner.value = -1 } else onDismiss()
                    true
                }
                else -> false
            }
        } }
        // The requester is attached before `focusable`, so `ActionMenu`'s focus request lands on
        // the panel that holds the key handler.
        MenuPanel(
            items,
            isHighlighted,
            onHover,
            choose,
            Modifier.focusRequester(focusRequester).focusable().onPreviewKeyEvent(onKey),
        ) { i ->
            if (i == expanded.value) {
                // Only the row equal to `expanded` composes a sub-menu. Hovering in it updates
                // `inner`, and a pick there dismisses the whole menu through `pick`.
                Submenu(items[i].submenu, inner.value, remember(inner) { { j: Int -> inner.value = j } }, pick)
            }
        }
    }
}

// The composable body of Submenu: a menu panel with selection disabled.
@Composable
private fun SubmenuContent(items: List<MenuItem>, highlighted: Int, onHover: (Int) -> Unit, onPick: (MenuItem) -> Unit) {
    // The index-based panel callbacks are mapped back to the sub-menu's items, and the highlight
    // is compared against `inner`.
    DisableSelection { MenuPanel(items, { it == highlighted }, onHover, { onPick(items[it]) }) }
}

// Menu rows never take focus themselves.
private fun menuRowFocusProperties(focusProperties: FocusProperties) { focusProperties.canFocus = false }

/**
 * This helper reports the check mark as the selected state and puts the highlight in the custom
 * key, whereas `MenuRow`'s inline semantics sets selected from the highlight.
 */
private fun menuRowSemantics(item: MenuItem, highlighted: Boolean, semantics: SemanticsPropertyReceiver) {
    // Expose the check mark as the selected state.
    semantics.selected = item.checked
    // Mark the highlighted row.
    semantics.menuRowHighlighted = highlighted
}

/**
 * `ProgressBar` passes its clamped value, so the reported value stays within the range.
 */
private fun progressBarSemantics(value: Float, semantics: SemanticsPropertyReceiver) {
    // The value is reported within the range 0f..1f.
    semantics.progressBarRangeInfo = ProgressBarRangeInfo(value, 0f..1f)
}
