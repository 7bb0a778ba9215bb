package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.AutoAgents

/** Turns automatic agents on and off. */
internal class AutoAgentsToggle(private val agents: AutoAgents) : () -> Unit {
    /**
     * As a () -> Unit it can be handed over wherever a plain callback is expected.
     */
    override fun invoke() {
        agents.toggle()
    }
}
