package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.storage.AgentDraft

/** What [AgentFile.read] found in a file. */
sealed interface AgentRead {
    /** A complete assistant: every field the file set, or the base draft kept. */
    data class Read(val draft: AgentDraft) : AgentRead

    /** Words a person can act on: which key is missing or wrong, and how to fix it. */
    data class Bad(val problems: List<String>) : AgentRead
}
