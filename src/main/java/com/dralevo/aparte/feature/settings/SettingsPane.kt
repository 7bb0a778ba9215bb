package com.dralevo.aparte.feature.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Fixed layout sizes and the gray colour used by the settings pane.
private val SettingsSidebarWidth = 200.dp
private val SettingsHeaderHeight = 52.dp
private val SettingsLightsHeight = 40.dp
/**
 * The leading FF is the alpha byte, so this gray is fully opaque.
 */
private val SystemGray = Color(0xFF8E8E93)
