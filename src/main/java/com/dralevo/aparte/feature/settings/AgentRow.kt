package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.storage.StoredAgent

/**
 * An agent as the list shows it, with its model's name.
 */
data class AgentRow(val agent: StoredAgent, val model: String?)
