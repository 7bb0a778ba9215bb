package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.LocalTextContextMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Suppresses the desktop text context menu for the content built inside it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WithoutTextMenu(content: @Composable () -> Unit) {
    // NoTextMenu applies only to composables inside content. Outside it, the surrounding text menu
    // is unchanged.
    CompositionLocalProvider(LocalTextContextMenu provides NoTextMenu, content = content)
}
