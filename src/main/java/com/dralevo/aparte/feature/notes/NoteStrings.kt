/*
 * Supplies the notes feature's user-facing text, with each entry choosing between a Portuguese and
 * an English wording through localized. Most entries are getter properties, so the choice is made
 * again on every read rather than fixed when the object is first used. The functions build
 * sentences from their arguments: a count picks singular or plural wording, name lists are joined
 * inside curly quotes, and block kinds add a sentence about what is kept. starters mixes a note's
 * own questions with ideas chosen by NotePrompt.kindOf. The object keeps no state of its own, so
 * members can be read in any order.
 */
package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.NotePrompt
import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.storage.PageKind

/**
 * Holds no fields; every member either calls localized, builds a string from its arguments, or
 * forwards to CommonStrings or MeetingTime.
 */
object NoteStrings {
    // Modes
    val PREVIEW get() = localized("Visualização", "Preview")
    /**
     * PREVIEW and CODE name the two editor modes that MODE labels; CODE_LABEL below points the
     * reader back to PREVIEW.
     */
    val CODE get() = localized("Código", "Code")
    val MODE get() = localized("Modo do editor", "Editor mode")
    val ATTACH_NOTE get() = localized("Anexar arquivo à nota", "Attach a File to the Note")
    val PRINT_NOTE get() = localized("Imprimir nota", "Print Note")
    val EXPORT_MARKDOWN get() = localized("Exportar em Markdown…", "Export as Markdown…")
    val ATTACH_REQUEST get() = localized("Anexar arquivo ao pedido", "Attach a File to the Request")
    val ASSISTANT get() = localized("Assistente", "Assistant")
    val MORE get() = localized("Mais ações", "More Actions")
    val CLOSE get() = localized("Fechar nota", "Close Note")

    /** Mark for a cell whose value comes from a formula. */
    const val FORMULA_MARK = "ƒ"

    /** Wording for a calculated cell: its value, then the formula that made it. */
    fun formulaCell(value: String, formula: String): String = localized(
        "$value, calculado por $formula",
        "$value, calculated by $formula"
    )

    // Scope picker
    val SCOPE get() = localized("Escopo do assistente", "Assistant scope")
    /**
     * THIS_NOTE and EVERYTHING are the two choices under SCOPE; ARCHIVE_NOTICE and
     * CLEAR_CHAT_EVERYTHING describe the EVERYTHING conversation.
     */
    val THIS_NOTE get() = localized("Esta nota", "This note")
    val EVERYTHING get() = localized("Tudo", "Everything")

    // The code view
    val CODE_LABEL get() = localized(
        "Markdown da nota. As mudanças aparecem na Visualização.",
        "The note's Markdown. Changes show in Preview.")
    /**
     * A shorter name for the same code field that CODE_LABEL describes at length.
     */
    val CODE_FIELD get() = localized("Markdown da nota", "Note Markdown")

    // Assistant
    val EMPTY get() = localized(
        "Nota vazia. Escreva no modo Código ou peça ao assistente.",
        "Empty note. Write in Code mode or ask the assistant.")
    /**
     * A loading line, as opposed to EMPTY above, which is for a note that opened with no content.
     */
    val LOADING get() = localized("Abrindo a nota…", "Opening the note…")

    /** Label for the note's properties. */
    val PROPERTIES get() = localized("Propriedades", "Properties")

    /**
     * INTRO_NOTE_TITLE heads the INTRO_NOTE text.
     */
    val INTRO_NOTE_TITLE get() = localized("Escreva com a IA", "Write with AI")
    val INTRO_NOTE get() = localized(
        "Peça uma mudança e o assistente edita a nota na hora. " +
            "Cada mudança pode ser desfeita.",
        "Ask for a change and the assistant edits the note right away. " +
            "Every change can be undone.")

    /** Shown when no AI provider is connected. */
    val NO_PROVIDER get() = localized(
        "Conecte um provedor de IA para pedir mudanças e perguntar. " +
            "A nota funciona sem ele.",
        "Connect an AI provider to ask for changes and questions. " +
            "The note works without one.")
    /** Leads to Providers, where a provider is connected. */
    val GO_TO_PROVIDERS get() = localized("Ir para Provedores", "Go to Providers")
    /**
     * Placeholder for the assistant input, worded as a change request to match INTRO_NOTE.
     */
    val PLACEHOLDER_NOTE get() = localized("Peça uma mudança…", "Ask for a change…")

    /** Notice on the read-only "Everything" conversation. */
    val ARCHIVE_NOTICE get() = localized(
        "Esta conversa de “Tudo” fica só para leitura. Para perguntar sobre todas as " +
            "notas e reuniões, use o Chat no topo da barra lateral.",
        "This “Everything” conversation is read-only. To ask about all your notes " +
            "and meetings, use the Chat at the top of the sidebar.")
    val INPUT get() = localized("Mensagem para o assistente", "Message for the assistant")
    val SEND get() = localized("Enviar", "Send")
    val SEND_HELP get() = localized("Enviar (↩)", "Send (↩)")
    val STOP get() = localized("Parar", "Stop")
    val MODEL get() = localized("Modelo", "Model")
    /**
     * The same words as RUNNING in the editor section, but kept as a separate entry.
     */
    val GENERATING get() = localized("Gerando…", "Generating…")
    val CHANGED get() = localized("Mudança aplicada à nota.", "Change applied to the note.")
    val UNDONE get() = localized("Mudança desfeita.", "Change undone.")
    val UNDO get() = localized("Desfazer mudança da IA", "Undo AI Change")
    /**
     * Ends by announcing ideas, so it reads naturally when followed by the list that starters
     * returns.
     */
    val OPENING get() = localized(
        "Sobre o que é esta nota? Me conte o que você quer guardar nela e eu monto a estrutura. " +
            "Seguem algumas ideias, mas pode ser o que você quiser.",
        "What is this note about? Tell me what you want to keep in it and I'll set it up. " +
            "Here are a few ideas, but it can be anything you like.")

    /**
     * Suggestions for the first message of a note: up to three of the note's own questions
     * (saved ones first, then learned ones, without case-insensitive repeats), followed by
     * ideas for kinds of note that none of those questions already covers. Four at most.
     */
    fun starters(learned: List<String>, saved: List<String> = emptyList()): List<String> {
        // What belongs to this note, in order, without repeats.
        val own = (saved + learned).distinctBy { it.lowercase() }
        // The kinds of note those questions already point to.
        val kinds = own.mapNotNull { NotePrompt.kindOf(it) }.filter { it != PageKind.PLAIN }.toSet()

        // The order of this list sets the order of the ideas. Because PLAIN is filtered out of
        // kinds above, the free-form idea always passes the filter and can only be dropped by the
        // cap of four.
        val all = listOf(
            PageKind.CALENDAR to localized("Uma agenda da semana", "A weekly calendar"),
            PageKind.EXPENSES to localized("Os gastos do mês", "Monthly expenses"),
            PageKind.TRIP to localized("Um plano de viagem", "A trip plan"),
            PageKind.PLAIN to localized("Uma nota livre", "A free-form note")
        )
        // Ideas only for kinds not covered yet.
        val nudges = all.filter { it.first !in kinds }.map { it.second }

        // Own questions come first and are capped at three, so at least one idea always fits. For
        // example, two own questions that both map to CALENDAR leave expenses, trip and free-form
        // as ideas, and the result is the two questions plus expenses and trip. Five own questions
        // give their first three plus the first uncovered idea. No questions give all four ideas.
        return (own.take(3) + nudges).take(4)
    }

    // "New note" / "New template"
    val UNTITLED get() = localized("Nova nota", "New note")
    /**
     * Tab or window title for a new note, joined to its title with a middle dot. newTemplate and
     * updatedTemplate below follow the same pattern.
     */
    fun newNote(title: String) = localized(
        "Nova nota · $title", "New note · $title")
    fun newTemplate(name: String) = localized(
        "Novo modelo · $name", "New template · $name")
    fun updatedTemplate(name: String) = localized(
        "Modelo atualizado · $name", "Updated template · $name")
    /**
     * Sentence the assistant says after saving templates.
     */
    fun saved(names: List<String>): String = when (names.size) {
        // An empty list gives an empty string rather than a sentence.
        0 -> ""
        // Exactly one name uses the singular wording. Two or more are joined by joinToString with
        // its default comma-and-space separator, each in curly quotes, so A and B give “A”, “B”.
        1 -> localized("Salvei o modelo “${names.single()}”.",
            "I saved the template “${names.single()}”.")
        else -> localized(
            "Salvei os modelos ${names.joinToString { "“$it”" }}.",
            "I saved the templates ${names.joinToString { "“$it”" }}.")
    }
    /**
     * Same rules as saved, applied to created notes: none gives an empty string, one gives the
     * singular wording, several give a quoted comma list.
     */
    fun created(titles: List<String>): String = when (titles.size) {
        0 -> ""
        1 -> localized("Criei a nota “${titles.single()}”.",
            "I created the note “${titles.single()}”.")
        else -> localized(
            "Criei as notas ${titles.joinToString { "“$it”" }}.",
            "I created the notes ${titles.joinToString { "“$it”" }}.")
    }

    /** Reply when the notes and meetings have nothing on the question. */
    val NOT_FOUND get() = localized(
        "Não encontrei nada sobre isso nas suas notas e reuniões.",
        "I didn't find anything about this in your notes and meetings.")

    /**
     * Label for an attachment card.
     */
    val ATTACHED_ONLY get() = localized("Anexo", "Attachment")

    val CHAT get() = localized("Conversa com o assistente", "Conversation with the assistant")
    val CHECK get() = localized("Marcar item como feito", "Mark Item as Done")
    val UNCHECK get() = localized("Desmarcar item", "Uncheck Item")
    val SECTION_ATTACHMENTS get() = localized("Anexos", "Attachments")
    /**
     * Taken from CommonStrings, so the copy action reads the same here as elsewhere in the app.
     * DELETE_BLOCK and DELETE_BLOCK_CANCEL do the same for delete and cancel.
     */
    val COPY get() = CommonStrings.COPY
    val COPY_FILE get() = localized("Copiar arquivo", "Copy File")
    val PASTE get() = localized("Colar", "Paste")
    val ADD_FILES get() = localized("Adicionar arquivos…", "Add Files…")

    /** Starts a new transcript recorded inside this note. */
    val TRANSCRIBE_HERE get() = localized("Nova transcrição aqui", "New Transcript Here")
    /**
     * Secondary line under TRANSCRIBE_HERE.
     */
    val TRANSCRIBE_DETAIL get() = localized(
        "Grava dentro desta nota", "Records inside this note")
    /**
     * Secondary line under the dropAttach label, saying what attaching does with a dropped file.
     */
    val DROP_ATTACH_DETAIL get() = localized(
        "Copia para a pasta da nota e põe o cartão aqui",
        "Copies to the note folder and adds the card here")

    /** One file gets a plain "Attach"; several show the count. */
    fun dropAttach(dropped: DroppedFiles) =
        if (dropped.files.size == 1) localized("Anexar", "Attach")
        else localized("Anexar os ${dropped.files.size}", "Attach All ${dropped.files.size}")

    /**
     * Label for importing dropped Markdown files as notes, extended with attaching the
     * other dropped files when there are any.
     */
    fun dropImport(dropped: DroppedFiles): String {
        // Counts only the dropped Markdown files; the other files decide the suffix below.
        val bits = dropped.markdown.size
        // Only exactly one file uses the singular label. Any other count, zero included, uses the
        // counted form.
        val lead =
            if (bits == 1) localized("Importar como nota", "Import as Note")
            else localized("Importar os $bits .md", "Import $bits .md Files")
        // Two Markdown files and one other file give "Import 2 .md Files and Attach the Other";
        // with no other files the lead is returned unchanged.
        return when (dropped.others.size) {
            0 -> lead
            1 -> localized("$lead e anexar o outro", "$lead and Attach the Other")
            else -> localized("$lead e anexar os outros", "$lead and Attach the Others")
        }
    }

    /**
     * Secondary line under the dropImport label.
     */
    val DROP_IMPORT_DETAIL get() = localized(
        "Cria a nota na mesma pasta e abre", "Creates the note in the same folder and opens it")

    // Editor (visual blocks)
    val TRANSCRIBE_NOTE get() = localized("Transcrever nesta nota", "Transcribe in This Note")
    /**
     * Hint in an empty editor line; SLASH_TIP below explains the same slash menu at length.
     */
    val EDITOR_HINT get() = localized(
        "Escreva, ou digite / para os componentes", "Write, or type / for components")
    val PROMPT_HINT get() = localized(
        "Peça à IA algo para este ponto da nota…",
        "Ask the AI for something at this spot…")
    val RUNNING get() = localized("Gerando…", "Generating…")
    /**
     * Shown where a click adds a new line to write in.
     */
    val ADD_LINE get() = localized(
        "Clique para escrever", "Click to write")
    val DELETE_BLOCK get() = CommonStrings.DELETE
    val REMOVE_WIDGET get() = localized("Tirar da nota", "Remove from Note")
    val DELETE_BLOCK_CANCEL get() = CommonStrings.CANCEL
    /**
     * SLASH_TIP_CLOSE labels the control that dismisses this tip.
     */
    val SLASH_TIP get() = localized(
        "Dica: digite / no começo de uma linha para ver os componentes, como títulos, " +
            "listas, tarefas, tabelas e avisos.",
        "Tip: type / at the start of a line to see the components, like headings, " +
            "lists, tasks, tables and callouts.")
    val SLASH_TIP_CLOSE get() = localized("Fechar a dica", "Close the Tip")

    // Transcript
    val FILL_FROM_TRANSCRIPT_TITLE get() = localized(
        "Preencher a nota com a transcrição?",
        "Fill the Note from the Transcript?")
    /**
     * Body of the confirmation headed by FILL_FROM_TRANSCRIPT_TITLE, with CONFIRM and LATER as its
     * two answers.
     */
    val FILL_FROM_TRANSCRIPT_DETAIL get() = localized(
        "A transcrição terminou. O assistente pode preencher esta nota com as " +
            "informações dela. A transcrição vai ao provedor de IA e gasta tokens, " +
            "e você pode desfazer a mudança pelo chat.",
        "The transcript has ended. The assistant can fill this note with what " +
            "it covered. The transcript goes to the AI provider and uses tokens, and " +
            "you can undo the change from the chat.")
    val FILL_FROM_TRANSCRIPT_CONFIRM get() = localized("Preencher", "Fill")
    val FILL_FROM_TRANSCRIPT_LATER get() = localized("Agora não", "Not Now")
    /**
     * Worded as a request to the assistant rather than as a label for the user.
     */
    val FILL_FROM_TRANSCRIPT_REQUEST get() = localized(
        "Preencha a nota com as informações da transcrição.",
        "Fill the note with the information from the transcript.")
    val CLEAR_CHAT get() = localized("Limpar conversa", "Clear Conversation")
    val CLEAR_CHAT_TITLE get() = localized(
        "Limpar a conversa?", "Clear the Conversation?")
    val CLEAR_CHAT_CONFIRM get() = localized("Limpar", "Clear")
    /**
     * Confirmation body for clearing one note's conversation; CLEAR_CHAT_EVERYTHING is the version
     * for the Everything scope.
     */
    val CLEAR_CHAT_NOTE get() = localized(
        "As mensagens com o assistente sobre esta nota serão apagadas deste Mac. " +
            "A nota não muda.",
        "The messages with the assistant about this note will be deleted from " +
            "this Mac. The note doesn't change.")
    val CLEAR_CHAT_EVERYTHING get() = localized(
        "As mensagens de “Tudo” serão apagadas deste Mac. As notas e as reuniões " +
            "não mudam.",
        "The messages in “Everything” will be deleted from this Mac. Your notes " +
            "and meetings don't change.")
    /**
     * Title of the dialog whose body comes from deleteBlockMessage.
     */
    val DELETE_BLOCK_TITLE get() = localized("Apagar da nota?", "Delete from the Note?")

    /** Names the part that leaves the note, and says what stays of a meeting or a file. */
    fun deleteBlockMessage(block: NoteBlock): String {
        // The block is named by NoteLines.preview. An empty preview falls back to a generic "this
        // part" sentence instead of empty quotes.
        val what = NoteLines.preview(block)
        val base = if (what.isEmpty()) {
            localized("Este trecho sai da nota.", "This part leaves the note.")
        } else {
            localized("“$what” sai da nota.", "“$what” leaves the note.")
        }
        // Only MEETING and EMBED blocks get a second sentence, joined with a space, saying that
        // the transcript or file is kept. Every other kind returns the base sentence alone.
        return when (block.kind) {
            BlockKind.MEETING -> base + " " + localized(
                "A transcrição continua salva e volta para a lista de reuniões.",
                "The transcript stays saved and goes back to the meeting list.")
            BlockKind.EMBED -> base + " " + localized(
                "O arquivo continua na pasta da nota.",
                "The file stays in the note's folder.")
            else -> base
        }
    }

    // Attachments
    /** Label for a transcript; square brackets in the title become parentheses. */
    fun transcript(title: String?): String =
        localized("Transcrição", "Transcript") +
            (title?.trim()?.ifEmpty { null }
                ?.replace('[', '(')?.replace(']', ')')
                ?.let { " · $it" } ?: "")
    /**
     * Type labels for attachment cards, from PDF down to FILE. PDF has the same wording in both
     * languages.
     */
    val PDF get() = localized("PDF", "PDF")
    val IMAGE get() = localized("Imagem", "Image")
    val VIDEO get() = localized("Vídeo", "Video")
    val AUDIO get() = localized("Áudio", "Audio")
    val PLAY get() = localized("Tocar", "Play")
    val PAUSE get() = localized("Pausar", "Pause")
    val AUDIO_PROGRESS get() = localized("Posição do áudio", "Audio position")
    val FILE get() = localized("Arquivo", "File")
    val OPEN get() = localized("Abrir", "Open")

    // Commands
    val CANCELLED get() = localized("Pedido parado.", "Request stopped.")
    /**
     * COMMAND_FAILED is the message for a command that could not run; unknownCommand names a
     * command the app does not have.
     */
    val COMMAND_FAILED get() = localized(
        "Não consegui executar o comando.", "I couldn't run the command.")
    fun unknownCommand(name: String) = localized(
        "O app não tem o comando “$name”.", "The app has no “$name” command.")

    /**
     * Heading for the list of sources shown with an assistant answer.
     */
    val SOURCES get() = localized("Fontes", "Sources")

    /** The assistant's name, joined to its model when there is one. */
    fun badge(model: String?): String =
        listOfNotNull(ASSISTANT, model).joinToString(" · ")
    /**
     * Quote marks are the same in both languages, so this wraps the text without calling
     * localized.
     */
    fun quoted(text: String) = "“$text”"

    /** What the assistant says when it stored files. */
    fun stored(names: List<String>): String =
        if (names.size == 1) localized(
            "Guardei ${names.single()} em Anexos.",
            "I saved ${names.single()} in Attachments.")
        else localized(
            "Guardei ${names.size} arquivos em Anexos.",
            "I saved ${names.size} files in Attachments.")

    // Accessibility
    fun person(ordinal: Int) = localized("Pessoa $ordinal", "Person $ordinal")
    /**
     * Accessibility label that puts the name being removed after the verb.
     */
    fun remove(name: String) = localized("Remover $name", "Remove $name")

    /**
     * Forwards to MeetingTime, so elapsed times in notes use the same formatting as meetings.
     */
    fun elapsed(ms: Long): String = MeetingTime.elapsed(ms)

    /** Example requests for a note of the given kind. */
    fun suggestions(kind: PageKind): List<String> = when (kind) {
        // The when has no else branch, so as an expression it compiles only while these four
        // branches cover every PageKind. A new kind needs a branch here.
        PageKind.CALENDAR -> listOf(
            localized("Adicione uma consulta com a Dra. Daniela na quinta às 14h",
                "Add an appointment with Dr. Daniela on Thursday at 2 pm"),
            localized("Adicione um lembrete para a próxima segunda às 10h",
                "Add a reminder for next Monday at 10 am"),
            localized("O que tenho amanhã?", "What do I have tomorrow?"),
        )
        // The English texts are not literal translations: they drop the currency symbol and the
        // Brazilian number format that the Portuguese ones use.
        PageKind.EXPENSES -> listOf(
            localized("Comprei uma bike nova em 4x de 1.500,00",
                "I bought a new bike in 4 installments of 1,500.00"),
            localized("Gastei R$ 86,00 no mercado hoje",
                "I spent 86.00 at the grocery store today"),
            localized("Quanto gastei com transporte?",
                "How much did I spend on transport?"),
        )
        // Example requests for a trip note, covering a plan item, a currency purchase and a
        // question.
        PageKind.TRIP -> listOf(
            localized("Adicione um passeio de barco no Douro no dia 20",
                "Add a boat tour on the Douro on the 20th"),
            localized("Comprei 300 euros a R$ 6,32",
                "I bought 300 euros at a rate of 6.32"),
            localized("O que ainda falta reservar?",
                "What is still left to book?"),
        )
        // PLAIN gets two examples where every other kind gets three.
        PageKind.PLAIN -> listOf(
            localized("Organize esta nota em seções",
                "Organize this note into sections"),
            localized("Resuma esta nota em três tópicos",
                "Summarize this note in three bullet points"),
        )
    }
}
