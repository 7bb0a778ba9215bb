package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.analytics.ScreenId

/**
 * View-layer analytics-intent wiring.
 *
 * Only explicit user intent declared at a known call site is tracked, as typed events
 * ([AnalyticsEvent]) built from [ScreenId]/[ElementId] enums.
 *
 * Events are resolved and dispatched through these composable scopes:
 * - [TrackedScreen] provides the [ScreenId], fires `ScreenViewed`, and scopes child
 *   wrappers ([tracked], [trackedSetting], [TrackedSheet], …) to that screen;
 * - [tracked] wraps a callback for a single control and tracks `ButtonClicked`;
 * - [trackedSetting] / [trackedFlag] / [trackedPick] wrap a value-change callback.
 *
 * A control with no element (`element == null`) or outside any [TrackedScreen] is left
 * uninstrumented: the original callback is returned. This is why the `tracked*` helpers
 * take a nullable [ElementId].
 *
 * Tracking is a no-op by default because [LocalAnalytics] defaults to [NoOpAnalytics].
 */

/** The analytics sink for the composition. Defaults to [NoOpAnalytics]. */
val LocalAnalytics = staticCompositionLocalOf<Analytics> { NoOpAnalytics }

/**
 * The screen of the enclosing [TrackedScreen], for scoping the `tracked*` wrappers. `null`
 * outside any [TrackedScreen] => those wrappers stay uninstrumented (callback passed through).
 */
val LocalScreen = compositionLocalOf<ScreenId?> { null }

/**
 * Scope [content] to [screen] and fire `ScreenViewed`.
 *
 * The emission runs in an effect keyed on the analytics sink, [screen] and [key], so it fires
 * again only when one of them changes.
 *
 * [viewed] gates only the `ScreenViewed` emission, never the [LocalScreen] scope: controls in
 * [content] stay tracked even when the view itself is not reported.
 */
@Composable
fun TrackedScreen(
  screen: ScreenId,
  key: Any? = null,
  viewed: Boolean = true,
  content: @Composable () -> Unit,
) {
  val analytics = LocalAnalytics.current
  // The effect sits inside the if, so turning viewed from false to true puts it into the
  // composition again and fires ScreenViewed once more; changing key re-fires it the same way.
  if (viewed) LaunchedEffect(analytics, screen, key) { analytics.track(AnalyticsEvent.ScreenViewed(screen)) }
  // A nested TrackedScreen overrides this value, so inner controls are attributed to the innermost
  // screen.
  CompositionLocalProvider(LocalScreen provides screen, content)
}

/**
 * The click dispatcher for one control at the [LocalScreen] scope: tracks `ButtonClicked`,
 * or `null` when not instrumented ([element] null, or no [TrackedScreen] ancestor) so a
 * caller wraps (or passes through) uniformly without re-checking.
 */
@Composable
fun clickTracker(element: ElementId?): (() -> Unit)? {
  val analytics = LocalAnalytics.current
  val screen = LocalScreen.current
  return if (element == null || screen == null) null
  else { { analytics.track(AnalyticsEvent.ButtonClicked(screen, element)) } }
}

/**
 * Wrap [onClick] at [element] within the current screen scope: tracks `ButtonClicked`
 * before calling [onClick], or returns [onClick] unchanged when [clickTracker] is `null`.
 */
@Composable
fun tracked(element: ElementId?, onClick: () -> Unit): () -> Unit {
  // Returning onClick itself, not a wrapper, leaves an uninstrumented control's callback exactly
  // as the caller passed it.
  val click = clickTracker(element) ?: return onClick
  // Tracking runs first, so the click is recorded even if onClick navigates away or throws.
  return { click(); onClick() }
}

/**
 * Wrap [onChange] so each change is tracked before it is forwarded. [value] maps the new value
 * to the recorded setting text: non-null records `SettingChanged`, null records `ButtonClicked`.
 * Returns [onChange] unchanged when [element] is null or there is no screen scope.
 */
@Composable
fun <T> trackedSetting(
  element: ElementId?,
  value: (T) -> String?,
  onChange: (T) -> Unit,
): (T) -> Unit {
  val analytics = LocalAnalytics.current
  val screen = LocalScreen.current
  return if (element == null || screen == null) onChange
  else { newValue: T ->
    val setting = value(newValue)
    // The event is tracked before onChange runs, so it is recorded even if onChange throws. With
    // trackedPick over ["Off", "On"], index 1 records "On", while index 2 has no entry and records
    // ButtonClicked.
    analytics.track(
      if (setting == null) AnalyticsEvent.ButtonClicked(screen, element)
      else AnalyticsEvent.SettingChanged(screen, element, setting),
    )
    onChange(newValue)
  }
}

/** Boolean convenience for a switch; the setting text comes from `SettingChanged.of`. */
@Composable
fun trackedFlag(element: ElementId?, onChange: (Boolean) -> Unit): (Boolean) -> Unit =
  trackedSetting(element, { b -> AnalyticsEvent.SettingChanged.of(b) }, onChange)

/**
 * Index-selection convenience: wrap a selector's positional [onSelect] so the picked option is
 * recorded as its entry in [values]. An index without an entry (or null [values]) records a
 * plain `ButtonClicked`.
 */
@Composable
fun trackedPick(element: ElementId?, values: List<String>?, onSelect: (Int) -> Unit): (Int) -> Unit =
  trackedSetting(element, { i: Int -> values?.getOrNull(i) }, onSelect)

/**
 * Fire `SheetShown` for [element] in the current screen scope when the sheet appears, then
 * compose [content]. Nothing is tracked outside a [TrackedScreen].
 */
@Composable
fun TrackedSheet(element: ElementId, content: @Composable () -> Unit) {
  val analytics = LocalAnalytics.current
  val screen = LocalScreen.current
  // A change of element restarts this effect and reports SheetShown again; with no screen scope
  // the effect is never entered, and it starts the first time a TrackedScreen ancestor supplies a
  // screen.
  if (screen != null) LaunchedEffect(analytics, screen, element) {
    analytics.track(AnalyticsEvent.SheetShown(screen, element))
  }
  // The content is composed whether or not anything is tracked.
  content()
}
