package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily

/** The whole theme in one value: which mode, the palette in force, the type it speaks in, how the system has
 *  asked it to behave, and the code treatments derived from them. */
@Immutable
data class MacTheme(
  val dark: Boolean,
  val palette: MacPalette,
  val type: MacType,
  val accessibility: MacAccessibility = MacAccessibility(),
) {
  /** The palette resolved against the system's "Increase contrast" request. */
  val contrast: MacContrast get() = MacContrast.of(palette, accessibility.increaseContrast)

  /** Code treatments, built from [contrast] as well as [palette]. */
  val code: MacCode get() = MacCode.of(dark, palette, contrast)

  companion object {
    /** Picks the dark or light palette for [dark], with default accessibility settings. */
    fun of(dark: Boolean, family: FontFamily = FontFamily.Default, mono: FontFamily = FontFamily.Monospace): MacTheme =
      MacTheme(dark, if (dark) MacPalette.Dark else MacPalette.Light, MacType.of(family, mono))

    /** Folds a [SystemLook] in: its mode, its palette and its accessibility settings together, so a theme can
     *  never describe `look.dark` mode wearing a palette it didn't load. */
    fun of(look: SystemLook, family: FontFamily = FontFamily.Default, mono: FontFamily = FontFamily.Monospace): MacTheme =
      MacTheme(look.dark, look.palette, MacType.of(family, mono), look.accessibility)
  }
}

/**
 * Reading this with no provider above throws rather than falling back to a default theme. Being
 * static, providing a new value recomposes the whole subtree, not only the readers.
 */
val LocalMacTheme = staticCompositionLocalOf<MacTheme> { error("MacTheme not provided") }

/** Makes [theme] the current [MacTheme] for [content]. */
@Composable
fun ProvideMacTheme(theme: MacTheme, content: @Composable () -> Unit) {
  CompositionLocalProvider(LocalMacTheme provides theme, content = content)
}

/** Scopes its content to the reading variant of the current type, leaving palette and accessibility alone —
 *  see [MacType.reading]. */
@Composable
fun ReadingText(content: @Composable () -> Unit) {
  val theme = Mac.theme
  // Keyed on the surrounding theme, so the copy is rebuilt only when that theme changes, not on
  // every recomposition.
  val reading = remember(theme) { theme.copy(type = theme.type.reading()) }
  ProvideMacTheme(reading, content)
}

/** The whole theme, wired from the ambient system appearance with [family] and [mono] as its fonts. Pass [look]
 *  when a [SystemLook] is loaded; without it the theme follows the system's dark/light mode with the baseline
 *  palette. */
@Composable
fun SystemMacTheme(
  family: FontFamily = FontFamily.Default,
  look: SystemLook? = null,
  mono: FontFamily = FontFamily.Monospace,
  content: @Composable () -> Unit,
) {
  val dark = isSystemInDarkTheme()
  // Keyed on every input, including dark even when look is set, so a system mode switch still
  // rebuilds the theme.
  val theme = remember(dark, family, look, mono) {
    // With a look, its own dark flag wins and the system flag is ignored; the system flag picks
    // the palette only when look is null.
    if (look != null) MacTheme.of(look, family, mono) else MacTheme.of(dark, family, mono)
  }
  ProvideMacTheme(theme, content)
}
