package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.storage.EgressEntry
import com.dralevo.aparte.core.storage.EgressKind
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.SegmentedControl
import kotlin.ranges.coerceAtLeast

@Composable
internal fun SharingLog(
    egress: List<EgressEntry>,
    timeFormat: TimeFormat,
    agents: Map<String, String>,
    egressFilter: EgressKind? = null,
    onEgressFilter: (EgressKind?) -> Unit = {},
) {
    val palette = Mac.colors
    FormScreen {
        FormSection {
            item {
                FormContent {
                    // A null filter stands for "all kinds".
                    val filters = listOf(EgressKind.AI, EgressKind.ACCOUNT, null)
                    val labels = listOf(
                        SettingsStrings.EGRESS_AI,
                        SettingsStrings.EGRESS_ACCOUNTS,
                        SettingsStrings.EGRESS_ALL,
                    )
                    // labels, filters and values are matched by index, so all three must keep the
                    // same order. A filter not in the list gives -1 from indexOf and falls back to
                    // the first segment.
                    SegmentedControl(
                        labels,
                        filters.indexOf(egressFilter).coerceAtLeast(0),
                        remember(onEgressFilter) { { index: Int -> onEgressFilter(filters[index]) } },
                        modifier = Modifier.testTag("settings-egress-filter"),
                        elementId = ElementId.FILTER_SHARING_LOG,
                        values = filters.map { it?.let { kind -> SettingValues.of(kind) } ?: "all" },
                    )
                }
            }
            // An empty log shows one placeholder row instead of no rows.
            if (egress.isEmpty()) {
                item {
                    FormContent {
                        Label(SettingsStrings.NO_EGRESS, Mac.type.body, palette.secondaryLabel)
                    }
                }
            } else {
                // One row per entry, in the order the list is given.
                egress.forEach { entry ->
                    item {
                        FormContent {
                            Column(Modifier.fillMaxWidth()) {
                                val time = timeFormat.dayMonth(entry.createdAtEpochMs) + " " +
                                    timeFormat.clock(entry.createdAtEpochMs)
                                // The title is held to one line; the detail below may wrap.
                                Label(SettingsStrings.egressTitle(time, entry), Mac.type.body, maxLines = 1)
                                Label(
                                    SettingsStrings.egressDetail(entry, agents),
                                    Mac.type.caption,
                                    palette.secondaryLabel,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
