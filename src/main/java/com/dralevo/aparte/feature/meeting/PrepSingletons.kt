package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Um conteúdo de linha vazio.
 */
internal val PREP_SCOPE_ACTION: @Composable RowScope.() -> Unit = {
}
