/*
 * Holds the assistant panel's Portuguese and English text pairs, from banners, chat labels and
 * composer help to insight wording and the accessibility labels for markdown blocks. Most entries
 * are getters that call localized, so a language switch shows on the next read with no cache to
 * clear. Some entries pass straight through to CommonStrings or MarkdownStrings, keeping shared
 * wording in one place. The functions build labels from runtime values such as times, names and
 * next-step fields, and a few separators and symbols are the same in both languages.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.ui.designsystem.markdown.AlertKind
import com.dralevo.aparte.ui.designsystem.markdown.MarkdownStrings

/** The hub's copy, read anew in the current language on every access. */
object AssistantStrings {
    // The banner over a written request.
    val TO_ASSISTANT
        get() = localized("Para o assistente", "To the assistant")
    /**
     * A non-null time is appended after a comma. Example: "14:05" gives "You wrote to the
     * assistant, 14:05"; null adds nothing.
     */
    fun written(time: String?) =
        localized("Você escreveu para o assistente", "You wrote to the assistant") +
            (time?.let { ", $it" }.orEmpty())

    // The chat.
    val ASSISTANT get() = localized("✦ Assistente", "✦ Assistant")
    val GENERATING get() = localized("Gerando…", "Generating…")
    val CONNECT get() = localized("Conectar um provedor…", "Connect a Provider…")
    val NO_PROVIDER get() = localized(
        "Conecte o Claude ou a OpenAI nos Ajustes para usar as skills.",
        "Connect Claude or OpenAI in Settings to use the skills.",
    )
    val DECISIONS get() = localized("Decisões", "Decisions")
    val NEXT_STEPS get() = localized("Próximos passos", "Next steps")
    val NO_ITEMS get() = localized("Nenhuma tarefa foi combinada.", "No tasks were agreed on.")
    val NO_EVIDENCE get() = localized("sem evidência", "no evidence")
    val COPY get() = CommonStrings.COPY
    val COPY_ANSWER get() = localized("Copiar resposta", "Copy Answer")
    val REGENERATE get() = localized("Regenerar", "Regenerate")
    val DELETE get() = CommonStrings.DELETE
    val SEND get() = localized("Enviar", "Send")
    /**
     * The same symbol in both languages, also shown inside SEND_HELP.
     */
    val RETURN_KEY get() = "↩"
    /**
     * The key hint is appended outside localized, so both languages show it unchanged.
     */
    val SEND_HELP
        get() =
            localized("Envia o pedido ao assistente", "Sends the request to the assistant") +
                " ($RETURN_KEY)"
    val MODEL get() = localized("Modelo", "Model")
    val QUESTION
        get() =
            localized(
                "Peça um resumo, os próximos passos, código ou pergunte algo",
                "Ask for a summary, next steps, code or anything else",
            )
    val NEXT_STEPS_REQUEST get() = localized("Quais são os próximos passos?", "What are the next steps?")
    /**
     * The suggestion repeats NEXT_STEPS_REQUEST's wording, so the two should change together.
     */
    val NEXT_STEPS_SUGGESTION get() = localized(
        "Sugestão: “Quais são os próximos passos?” (Tab para usar)",
        "Suggestion: “What are the next steps?” (Tab to use)",
    )

    val COPY_TRANSCRIPT get() = localized("Copiar transcrição", "Copy Transcript")
    val EXPORT get() = localized("Exportar…", "Export…")

    // Commands.
    val UNKNOWN_COMMAND get() = localized("Comando desconhecido.", "Unknown command.")

    // Routing.
    val ROUTING get() = localized("Entendendo o pedido…", "Reading your request…")

    val SEND_TO_AGENT get() = localized("Enviar para o assistente", "Send to Assistant")

    // Insights.
    val INSIGHT get() = localized("Insight", "Insight")
    val INSIGHT_SPEECH get() = localized("Insight sobre esta fala", "Insight on This Speech")
    val INSIGHT_SELECTION get() = localized("Insight sobre a seleção", "Insight on the Selection")
    /**
     * The five minutes appear only in this text; the time window itself is not set here.
     */
    val INSIGHT_HELP get() = localized(
        "Pede um insight sobre o texto digitado ou, vazio, sobre os últimos 5 minutos",
        "Asks for an insight on the typed text or, when empty, on the last 5 minutes",
    )
    val FROM_MEETING get() = localized("Na reunião", "In the meeting")
    val FROM_MODEL
        get() =
            localized("Do modelo · não foi dito na reunião", "From the model · not said in the meeting")
    val NOTHING_TO_ADD
        get() =
            localized("Nada relevante a acrescentar agora.", "Nothing worth adding right now.")
    val COLLAPSE get() = localized("Recolher", "Collapse")
    val EXPAND get() = localized("Expandir", "Expand")
    val DISMISS get() = localized("Dispensar", "Dismiss")
    fun sendTo(name: String) = localized("Enviar para $name", "Send to $name")

    // The markdown semantics.
    val COPY_CODE get() = MarkdownStrings.COPY_CODE
    val LIST get() = MarkdownStrings.LIST
    val QUOTE get() = MarkdownStrings.QUOTE
    val TABLE get() = MarkdownStrings.TABLE

    fun alert(kind: AlertKind) = MarkdownStrings.alert(kind)
    fun code(language: String?) = MarkdownStrings.code(language)
    fun listItem(position: Int, count: Int, level: Int, task: Boolean?) =
        MarkdownStrings.listItem(position, count, level, task)

    /**
     * Only non-null fields are joined, with " · ". Example: task "Send deck", owner null, due
     * "Fri" gives "Send deck · Fri".
     */
    fun step(step: NextStep) = listOfNotNull(step.task, step.owner, step.due).joinToString(" · ")
    /**
     * The separator matches step and is not localized.
     */
    fun badge(title: String, provider: String) = "$title · $provider"
    fun cite(time: String) = "↗ $time"
    /**
     * Accessibility text for the citation link that cite labels.
     */
    fun citeDescription(time: String) = localized("Ir para o trecho de $time", "Go to the passage at $time")
    fun model(name: String) = localized("Modelo: $name", "Model: $name")
}
