package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.SidebarIcon

/** Room banner: sparkles icon, title and a message that depends on whether a provider is available. */
@Composable
private fun Banner(state: PrototypeState) {
    val c = Mac.colors
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .testTag("proto-banner"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SidebarIcon(Glyph.SPARKLES, c.purple, size = 28.dp)
            // weight(1f) gives the text column whatever width the 28 dp icon and 12 dp gap leave,
            // so a long message wraps here instead of widening the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The title is held to one line; the message below has no line limit.
                Label(PrototypeStrings.ROOM_TITLE, Mac.type.headline, c.label, maxLines = 1)
                Label(
                    if (state.provider) {
                        PrototypeStrings.ROOM_MESSAGE
                    } else {
                        PrototypeStrings.ROOM_NO_PROVIDER
                    },
                    Mac.type.caption,
                    c.secondaryLabel,
                )
            }
        }
        // The divider sits outside the padded Row, so it spans the full width without the 20 dp
        // inset.
        HorizontalDivider()
    }
}
