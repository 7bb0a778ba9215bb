package com.dralevo.aparte.feature.meeting

/** An agent the user can pick: its id, display name and optional command. */
data class AgentChoice(val id: Long, val name: String, val command: String?)
