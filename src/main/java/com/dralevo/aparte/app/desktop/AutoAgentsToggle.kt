/*
 * Exposes the auto agents toggle as a function value with no arguments.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.AutoAgents

internal class AutoAgentsToggle(private val agents: AutoAgents) : Function0<Unit> {
    override fun invoke() = agents.toggle()
}
