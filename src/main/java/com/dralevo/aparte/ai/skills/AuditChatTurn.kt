package com.dralevo.aparte.ai.skills

/** A past question and its answer. */
data class AuditChatTurn(val question: String, val answer: String)
