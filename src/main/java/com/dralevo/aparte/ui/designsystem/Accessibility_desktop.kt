/*
 * Tags a node with the desktop accessibility role for a PlatformRole, leaving each child's
 * semantics separate rather than merged into it.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.awtRole
import androidx.compose.ui.semantics.semantics
import javax.accessibility.AccessibleRole

@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.platformRole(role: PlatformRole): Modifier =
    semantics(mergeDescendants = false) {
        awtRole = when (role) {
            PlatformRole.LIST -> AccessibleRole.LIST
            PlatformRole.GROUP -> AccessibleRole.GROUP_BOX
            PlatformRole.TOOLBAR -> AccessibleRole.TOOL_BAR
            // Transparent containers are reported to assistive tools as a plain panel.
            PlatformRole.TRANSPARENT -> AccessibleRole.PANEL
        }
    }
