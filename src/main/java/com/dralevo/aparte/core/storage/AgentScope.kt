package com.dralevo.aparte.core.storage

/** How much of the transcript an agent request covers. */
enum class AgentScope { QUESTION, RECENT, MEETING }
