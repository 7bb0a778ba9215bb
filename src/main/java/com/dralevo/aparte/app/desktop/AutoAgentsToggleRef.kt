package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.AutoAgents

/** Bound callable reference to AutoAgents.toggle. */
internal fun autoAgentsToggleRef(autoAgents: AutoAgents): () -> Unit = autoAgents::toggle
