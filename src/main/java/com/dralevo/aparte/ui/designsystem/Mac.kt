package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** The design system's entry point: the parts of the [MacTheme] that [SystemMacTheme] (or [ProvideMacTheme])
 *  put in force for the current composition. */
object Mac {
  val theme: MacTheme
    @Composable @ReadOnlyComposable get() = LocalMacTheme.current

  val type: MacType
    @Composable @ReadOnlyComposable get() = theme.type

  val colors: MacPalette
    @Composable @ReadOnlyComposable get() = theme.palette

  val contrast: MacContrast
    @Composable @ReadOnlyComposable get() = theme.contrast

  val accessibility: MacAccessibility
    @Composable @ReadOnlyComposable get() = theme.accessibility

  val code: MacCode
    @Composable @ReadOnlyComposable get() = theme.code
}
