package com.dralevo.aparte.ai.skills

/**
 * RequestPrompt.parse returns exactly one of these, or null. Only Ask and Agent carry the code
 * flag.
 */
sealed interface RequestRoute {

    /** A question or request for the assistant to answer. */
    data class Ask(val code: Boolean) : RequestRoute

    /** A built-in skill, by its id. */
    data class Run(val skillId: String) : RequestRoute

    /** One of the user's own assistants. */
    data class Agent(val id: Long, val code: Boolean) : RequestRoute

    /** The user telling the app to do something, rather than asking anything. */
    data object Command : RequestRoute
}
