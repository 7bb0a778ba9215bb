package com.dralevo.aparte.feature.settings

/** Rótulos de teste da aba de assistentes. */
object AgentsTags {
    /**
     * Tests find nodes by these strings, so changing a value breaks them even if the constant
     * keeps its name.
     */
    const val SECTION = "settings-agents"
    const val ROW = "settings-agent"
    const val EDIT = "settings-agent-edit"
    const val DELETE = "settings-agent-delete"
    const val NAME = "settings-agent-name"
    const val INSTRUCTIONS = "settings-agent-instructions"
    const val COMMAND = "settings-agent-command"

    /** O campo de texto da condição de chamada automática. */
    const val TRIGGER = "settings-agent-trigger"

    /** A opção de chamada automática dentro do formulário. */
    const val AUTOMATIC = "settings-agent-automatic"
}
