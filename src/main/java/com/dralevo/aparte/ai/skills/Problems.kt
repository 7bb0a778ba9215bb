package com.dralevo.aparte.ai.skills

/**
 * The messages for problems found when checking skills.
 */
object Problems {
    /**
     * Each message includes the offending id or command as given.
     */
    fun repeated(id: String) = "repeated id: $id"
    fun unknownSkill(id: String) = "unknown skill: $id"
    fun commandTaken(command: String) = "command already used: $command"
}
