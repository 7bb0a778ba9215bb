package com.dralevo.aparte.ai.skills

/** O resultado de perguntar em cima das notas e reuniões. */
sealed interface EverythingAnswer {
    /**
     * cited lists the passage numbers the reply refers to.
     */
    data class Answered(val reply: String, val cited: List<Int>) : EverythingAnswer
    data class Failed(val error: String) : EverythingAnswer
}
