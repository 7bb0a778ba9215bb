package com.dralevo.aparte.ai.skills

/**
 * The result of one call: `label` names it, `sent` is what was sent, and `text` is the result.
 */
public data class QueryResult(
    public val label: String,
    public val sent: String,
    public val text: String,
)
