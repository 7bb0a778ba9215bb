/*
 * Wraps a single Compose Modifier, exposed as cell, for callers to apply.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.ui.Modifier

class RowScopeCards(val cell: Modifier)
