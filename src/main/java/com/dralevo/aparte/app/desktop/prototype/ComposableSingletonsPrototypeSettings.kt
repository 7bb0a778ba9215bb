package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.runtime.Composable
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.SidebarIcon

/** A Cloud glyph in teal, used as a sidebar icon in the prototype settings. */
@Suppress("ComposableNaming", "FunctionNaming", "ktlint:standard:function-naming")
internal val cloudSidebarIcon = @Composable {
    // Top-level lambda, so every caller shares one instance instead of building a new one.
    SidebarIcon(Glyph.CLOUD, Mac.colors.teal)
}
