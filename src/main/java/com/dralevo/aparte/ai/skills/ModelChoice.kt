package com.dralevo.aparte.ai.skills

/** A chosen model: a connection and a model id on it. */
data class ModelChoice(val connectionId: Long, val modelId: String) {
    /** The stored form, `connectionId/modelId`. */
    val value: String
        get() = "$connectionId/$modelId"

    companion object {
        /** Reads a stored choice back into its parts, or null when it is not one. */
        fun parse(value: String?): ModelChoice? {
            // With no slash the prefix is empty and fails to parse, giving null.
            val connection = value?.substringBefore('/', "")?.toLongOrNull() ?: return null
            // Splits at the first slash only: "3/a/b" gives model "a/b". An empty model gives
            // null.
            val model = value.substringAfter('/').ifEmpty { return null }
            return ModelChoice(connection, model)
        }
    }
}
