/*
 * Status categories, each carrying a one-character symbol string.
 */
package com.dralevo.aparte.ui.designsystem

enum class StatusKind(val symbol: String) { ERROR("✕"), SUCCESS("✓"), WARNING("!") }
