package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter

/** The info presenter follows the shown meeting only while the info panel is open;
 * otherwise it follows nothing.
 */
internal fun followInfoPanel(info: MeetingInfoPresenter?, shown: MeetingId?, window: MainWindowState) =
    info?.follow(if (window.panel == SidePanel.INFO) shown else null)
