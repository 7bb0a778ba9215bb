/*
 * Supplies the Portuguese and English texts for the assistants settings tab. Every member is a
 * getter or a function, so the text is produced again on each read and nothing is cached or
 * shared. Fixed labels are properties. Texts that depend on data are functions: title chooses
 * between the new, edit and named-edit titles, while scope and problem map each enum value to a
 * message. detail joins the non-blank description, the model (or the default-model label) and,
 * when automatic, the calls-by-itself label with " · ", so detail("", null, true) gives "Default
 * model · Calls by itself".
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.AgentProblem
import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.storage.AgentScope

/**
 * Textos da aba de assistentes.
 */
object AgentsStrings {
    val AGENTS get() = localized("Assistentes", "Assistants")

    /**
     * The intro ends with AUTOMATIC_INTRO, joined by a space. This works even though
     * AUTOMATIC_INTRO is declared below, because both are getters. With plain initialized vals,
     * the object would initialize them in declaration order, and INTRO would read AUTOMATIC_INTRO
     * while it was still null.
     */
    val INTRO: String get() = localized(
        "Cada assistente tem um papel, instruções e um modelo. Chame um pela caixa de mensagem, pelo comando, pelo menu de um balão ou pela barra flutuante. Ao contrário das skills, ele pode usar o conhecimento do modelo, além da reunião.",
        "Each assistant has a role, instructions and a model. Call one from the message box, by its command, from a bubble's menu or from the floating bar. Unlike skills, it can use the model's knowledge, not just the meeting."
    ) + " " + AUTOMATIC_INTRO

    val AUTOMATIC_INTRO: String get() = localized(
        "Com \"Chamar sozinho\", ele também é chamado durante a gravação quando alguém pede o que está em \"Quando chamar\".",
        "With \"Call by itself\", it's also called during a recording when someone asks for what \"When to call\" describes."
    )

    val NONE get() = localized("Nenhum assistente. Crie um para começar.", "No assistants. Create one to get started.")
    val NO_PROVIDER get() = localized(
        "Conecte um provedor de IA para usar os assistentes.",
        "Connect an AI provider to use the assistants."
    )
    /**
     * The menu labels NEW, EDIT and DELETE end with an ellipsis character because each opens a
     * further step. DELETE_CONFIRM, the button inside the confirmation, has none.
     */
    val NEW get() = localized("Novo assistente…", "New Assistant…")
    val EDIT get() = localized("Editar…", "Edit…")
    val DELETE get() = localized("Excluir…", "Delete…")
    val ENABLED get() = localized("Ativado", "Enabled")

    val NEW_TITLE get() = localized("Novo assistente", "New assistant")
    val EDIT_TITLE get() = localized("Editar assistente", "Edit assistant")

    /** Sem id é um assistente novo; com nome, o nome entra no título. */
    fun title(id: Long?, name: String?): String =
        if (id == null) NEW_TITLE
        else if (name.isNullOrBlank()) EDIT_TITLE
        else localized("Editar “$name”", "Edit “$name”")

    val NAME get() = localized("Nome", "Name")
    val DESCRIPTION get() = localized("Descrição", "Description")
    val INSTRUCTIONS get() = localized("Instruções", "Instructions")

    /**
     * Used as a lowercase word, unlike the capitalised labels around it.
     */
    val INSTRUCTIONS_FILE get() = localized("assistente", "assistant")

    val INSTRUCTIONS_PLACEHOLDER get() = localized(
        "O papel do assistente, o que ele deve fazer e como responder",
        "The assistant's role, what it should do and how to answer"
    )
    val COMMAND get() = localized("Comando", "Command")
    /**
     * The example command shows the accepted shape: a slash followed by lowercase letters,
     * matching the COMMAND_INVALID message below.
     */
    val COMMAND_PLACEHOLDER get() = localized("/codificar (opcional)", "/coding (optional)")
    val MODEL get() = localized("Modelo", "Model")
    val DEFAULT_MODEL get() = localized("Modelo padrão", "Default model")
    val SCOPE get() = localized("O que recebe", "What it gets")
    val TRIGGER get() = localized("Quando chamar", "When to call")
    val TRIGGER_PLACEHOLDER get() = localized(
        "O tipo de pedido que deve chamar este assistente, como um problema de programação",
        "The kind of request that should call this assistant, such as a programming problem"
    )
    val AUTOMATIC get() = localized("Chamar sozinho", "Call by itself")
    /**
     * The Portuguese and English texts must keep naming the AUTOMATIC and TRIGGER labels exactly,
     * since they quote them in quotation marks.
     */
    val AUTOMATIC_DETAIL get() = localized(
        "Durante a gravação, as frases que parecem pedidos vão ao modelo padrão, sem clique, só com os textos de \"Quando chamar\", para escolher o assistente. Quando um é escolhido, o pedido vai a ele como se você o chamasse. Cada envio aparece no registro.",
        "During a recording, sentences that look like requests go to the default model, without a click, with only the \"When to call\" texts, to choose the assistant. When one is chosen, the request goes to it as if you called it. Each send appears in the log."
    )
    val CALLS_ITSELF get() = localized("Chama sozinho", "Calls by itself")
    /**
     * Save and cancel come from CommonStrings, so they stay the same as elsewhere in the app and
     * are not translated again here.
     */
    val SAVE get() = CommonStrings.SAVE
    val CANCEL get() = CommonStrings.CANCEL
    val DELETE_CONFIRM get() = localized("Excluir", "Delete")
    val DELETE_BODY get() = localized(
        "Os cartões que ele já criou ficam nas reuniões.",
        "The cards it already created stay in the meetings."
    )
    val FAILED get() = localized(
        "Não foi possível salvar o assistente. Tente de novo.",
        "Couldn't save the assistant. Try again."
    )
    val ASSISTANT get() = localized("Assistente", "Assistant")

    fun deleteTitle(name: String) = localized(
        "Excluir o assistente $name?", "Delete the assistant $name?"
    )

    /**
     * The when is an expression over the enum, so it must be exhaustive: adding an AgentScope
     * value will not compile until it gets a label here.
     */
    fun scope(scope: AgentScope) = when (scope) {
        AgentScope.QUESTION -> localized("Só o pedido", "Only the request")
        // The three-minute span is plain text here and is not read from any constant.
        AgentScope.RECENT -> localized("O pedido e os últimos 3 minutos",
            "The request and the last 3 minutes")
        AgentScope.MEETING -> localized("A reunião inteira até o pedido",
            "The whole meeting up to the request")
    }

    /**
     * The when is exhaustive over AgentProblem, so each new problem must get a message here. The
     * limits of 60, 8000 and 500 characters are written into the text, so any change to a limit
     * needs a matching edit in both languages.
     */
    fun problem(problem: AgentProblem) = when (problem) {
        AgentProblem.NAME_EMPTY -> localized("Dê um nome ao assistente.",
            "Give the assistant a name.")
        AgentProblem.NAME_TOO_LONG -> localized("Use até 60 caracteres.",
            "Use up to 60 characters.")
        AgentProblem.INSTRUCTIONS_EMPTY -> localized("Escreva as instruções.",
            "Write the instructions.")
        AgentProblem.INSTRUCTIONS_TOO_LONG -> localized("Use até 8000 caracteres.",
            "Use up to 8000 characters.")
        AgentProblem.COMMAND_INVALID -> localized(
            "Use / seguido de letras minúsculas, números ou hífen, sem acento nem espaço.",
            "Use / followed by lowercase letters, numbers or hyphens, with no spaces."
        )
        AgentProblem.COMMAND_TAKEN -> localized("Esse comando já é usado.",
            "That command is already in use.")
        AgentProblem.TRIGGER_EMPTY -> localized(
            "Descreva quando chamar, para o assistente ser chamado sozinho.",
            "Describe when to call it, so the assistant can be called by itself."
        )
        AgentProblem.TRIGGER_TOO_LONG -> localized("Use até 500 caracteres.",
            "Use up to 500 characters.")
        // The private-data message is reused from PrivacyStrings instead of being written here.
        AgentProblem.PRIVATE_DATA -> PrivacyStrings.AGENT_PRIVATE
    }

    /** Descrição, modelo e "Chama sozinho" unidos em uma linha de apoio. */
    fun detail(description: String, model: String?, automatic: Boolean = false) =
        listOfNotNull(
            description.ifBlank { null },
            model ?: DEFAULT_MODEL,
            CALLS_ITSELF.takeIf { automatic }
        ).joinToString(" · ")
}
