/*
 * Enumerates the two panel sides, start and end.
 */
package com.dralevo.aparte.ui.designsystem

enum class PanelSide { START, END }
