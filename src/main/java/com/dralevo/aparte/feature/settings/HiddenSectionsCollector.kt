package com.dralevo.aparte.feature.settings

import kotlinx.coroutines.flow.update

class HiddenSectionsCollector(private val presenter: SettingsPresenter, private val subscription: Boolean, private val audit: Boolean) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(on: Boolean) {
        // Only accounts changes between emissions, because subscription and audit are fixed when
        // the collector is built.
        val hidden = setOfNotNull(if (!on) SettingsSection.ACCOUNTS else null, if (!subscription) SettingsSection.SUBSCRIPTION else null, if (!audit) SettingsSection.AUDIT else null)
        // Leave a section that just became hidden for the recording section.
        presenter._state.update { state -> state.copy(section = if (hidden.contains(state.section.root)) SettingsSection.RECORDING else state.section, hiddenRoots = hidden) }
    }
}
