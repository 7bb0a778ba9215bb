/*
 * Supplies the user-facing text of the desktop prototype, in Portuguese and English. Most entries
 * call localized with the Portuguese text first and the English second. Properties use custom
 * getters, so localized runs on every read instead of once when the object is created. Functions
 * insert times, names, contexts and sizes into their text. reply turns each PrepReply into one of
 * the button labels declared lower down, and several messages are built by joining other entries,
 * such as contextSaved ending with OFFER.
 */
package com.dralevo.aparte.app.desktop.prototype

import com.dralevo.aparte.core.common.localized

/** Strings do protótipo. Português e inglês são tratados no mesmo lugar. */
internal object PrototypeStrings {

    val WINDOW get() = localized("Aparte · Protótipo", "Aparte · Prototype")
    val NEW_MEETING get() = localized("Nova reunião", "New Meeting")
    val NEW_MENU get() = localized("Nova reunião…", "New Meeting…")
    fun newMeetingIn(group: String) = localized("Nova reunião em $group", "New meeting in $group")
    fun recordingAt(time: String) = localized("Gravação das $time", "Recording at $time")
    fun created(time: String) = localized("criada às $time", "created at $time")
    /**
     * Not passed through localized, because both languages use the same pattern. It gives, for
     * example, "09:30 · 45 min", with minutes printed exactly as received.
     */
    fun detail(time: String, minutes: Int) = "$time · $minutes min"

    val ASK_TITLE get() = localized(
        "Quer se preparar para esta reunião?",
        "Do you want to prepare for this meeting?",
    )
    val ASK_MESSAGE get() = localized(
        "A IA faz algumas perguntas para montar o contexto e pode preparar os pontos de discussão, o seu status e o que dizer. Nada é gravado até você iniciar a transcrição.",
        "The AI asks a few questions to build the context and can prepare the discussion points, your status and what to say. Nothing is recorded until you start the transcription.",
    )
    val PREPARE_BUTTON get() = localized("Preparar", "Prepare")
    val RECORD_NOW get() = localized("Gravar agora", "Record Now")
    val PREPARE_NO_PROVIDER get() = localized(
        "Para se preparar com a IA antes de gravar, conecte um provedor nos Ajustes.",
        "To prepare with the AI before recording, connect a provider in Settings.",
    )
    val UNTITLED get() = localized("Reunião preparada", "Prepared meeting")

    /**
     * The when has no else branch and is used as the result. It must therefore cover every
     * PrepReply value, so a new value does not compile until it gets a label here. Some labels do
     * not share the reply's name: PREPARE gives PREPARE_YES, REDO_PREP gives REDO, and START gives
     * the START transcription label further down. The labels are getters, so it does not matter
     * that they are declared after this function.
     */
    fun reply(action: PrepReply) = when (action) {
        PrepReply.SKIP -> SKIP
        PrepReply.STOP -> STOP
        PrepReply.CONTINUE -> CONTINUE
        PrepReply.SAVE_CONTEXT -> SAVE_CONTEXT
        PrepReply.EDIT_CONTEXT -> EDIT_CONTEXT
        PrepReply.PREPARE -> PREPARE_YES
        PrepReply.NOT_NOW -> NOT_NOW
        PrepReply.SAVE_PREP -> SAVE_PREP
        PrepReply.REDO_PREP -> REDO
        PrepReply.START -> START
    }

    /**
     * MENU_NOT_STARTED and MENU_NO_TRANSCRIPT repeat these two status words literally inside their
     * own text instead of reading these properties. Changing the wording here means changing those
     * menu entries too.
     */
    val NOT_STARTED get() = localized("não iniciada", "not started")
    val NO_TRANSCRIPT get() = localized("sem transcrição", "no transcript")
    val NOT_STARTED_SECTION get() = localized("Não iniciadas", "Not Started")
    /**
     * Shared by the "Start Transcription" action and by reply(PrepReply.START). PREP_SAVED also
     * names this label in bold, so all three have to stay in step.
     */
    val START get() = localized("Iniciar transcrição", "Start Transcription")

    val ROOM_TITLE get() = localized("Preparação com a IA", "Preparing with the AI")
    val ROOM_MESSAGE get() = localized(
        "Converse com a IA para montar o contexto e se preparar. Quando a reunião começar, inicie a transcrição.",
        "Chat with the AI to build the context and get ready. When the meeting starts, start the transcription.",
    )
    val ROOM_NO_PROVIDER get() = localized(
        "Sem provedor conectado, a preparação fica pausada. Você ainda pode iniciar a transcrição.",
        "With no provider connected, preparation is paused. You can still start the transcription.",
    )

    val SKILL get() = localized("Preparar", "Prepare")
    val PREP_GOES get() = localized(
        "A preparação desta reunião também vai para a IA durante a gravação.",
        "This meeting's preparation also goes to the AI during the recording.",
    )
    val ALL_APPS get() = localized("Todos os apps", "All apps")
    val BUILT_IN_MIC get() = localized("Microfone do MacBook Pro", "MacBook Pro Microphone")
    val EDIT_PREP get() = localized("Preparação da reunião", "Meeting preparation")
    val GROUP_NAME get() = localized("Squad Pagamentos", "Payments squad")
    val THIS_WEEK get() = localized("Esta semana", "This Week")

    /**
     * Button labels that reply returns for the matching PrepReply values. Each is resolved in the
     * current language when it is read.
     */
    val SKIP get() = localized("Pular pergunta", "Skip Question")
    val STOP get() = localized("Parar por aqui", "Stop Here")
    val CONTINUE get() = localized("Continuar", "Continue")
    val SAVE_CONTEXT get() = localized("Salvar no contexto", "Save to Context")
    val EDIT_CONTEXT get() = localized("Editar…", "Edit…")
    val PREPARE_YES get() = localized("Sim, preparar", "Yes, Prepare")
    val NOT_NOW get() = localized("Agora não", "Not Now")
    val SAVE_PREP get() = localized("Salvar na preparação", "Save to Preparation")
    val REDO get() = localized("Refazer", "Redo")

    /**
     * Text wrapped in ** is Markdown bold, so these messages need a Markdown renderer to show
     * correctly. Q_GOAL begins with the introduction to the questions, and Q_GOAL_AGAIN repeats
     * only the bold question without it.
     */
    val Q_GOAL get() = localized(
        "Vou montar o contexto desta reunião com algumas perguntas rápidas. Pode pular qualquer uma.\n\n**Qual é o objetivo da reunião?** O que precisa sair dela?",
        "I'll build this meeting's context with a few quick questions. You can skip any of them.\n\n**What is the goal of the meeting?** What needs to come out of it?",
    )
    val Q_GOAL_AGAIN get() = localized(
        "**Qual é o objetivo da reunião?**",
        "**What is the goal of the meeting?**",
    )
    val Q_PEOPLE get() = localized(
        "Anotado. **Quem vai participar?** Diga os papéis (produto, jurídico, diretoria…) e quantas pessoas.",
        "Got it. **Who will attend?** Tell me the roles (product, legal, leadership…) and how many people.",
    )
    val Q_AGENDA get() = localized(
        "**Qual é a pauta?** Se tiver nomes de projetos, siglas ou termos do time, me diga também.",
        "**What is the agenda?** If there are project names, acronyms or team terms, tell me too.",
    )
    val Q_STATUS get() = localized(
        "Ótimo. **O que você precisa reportar?** Conte o que avançou, o que está em andamento e o que está bloqueado.",
        "Great. **What do you need to report?** Tell me what moved forward, what is in progress and what is blocked.",
    )
    /**
     * Also appended to the end of contextSaved, so editing this text changes both the standalone
     * offer and the save confirmation.
     */
    val OFFER get() = localized(
        "**Quer se preparar para esta reunião?** Posso montar os pontos de discussão, o seu status e o que dizer em cada ponto.",
        "**Do you want to prepare for this meeting?** I can put together the discussion points, your status and what to say on each point.",
    )
    val CONTEXT_EMPTY get() = localized(
        "Sem respostas, não montei um contexto. Você pode escrevê-lo direto no painel.",
        "With no answers, I didn't build a context. You can write it directly in the panel.",
    )

    /**
     * The context goes through quote, which adds "> " to every line. For example, "Goal:
     * X\nAgenda: Y" becomes "> Goal: X\n> Agenda: Y", so the whole block shows as a Markdown quote
     * between the intro and the question.
     */
    fun proposal(context: String) = localized(
        "Montei o contexto com as suas respostas. Confira antes de salvar:\n\n${context.quote()}\n\nPosso salvar no contexto da reunião?",
        "I built the context from your answers. Check it before saving:\n\n${context.quote()}\n\nShall I save it to the meeting's context?",
    )
    fun edited(context: String) = localized(
        "Ajustei o contexto com o que você escreveu:\n\n${context.quote()}\n\nPosso salvar?",
        "I adjusted the context with what you wrote:\n\n${context.quote()}\n\nShall I save it?",
    )
    fun contextSaved(name: String?) = localized("Contexto salvo no painel. ", "Context saved in the panel. ") +
        (name?.let { localized("Dei o nome **$it** à reunião. ", "I named the meeting **$it**. ") }.orEmpty()) + "\n\n" + OFFER

    val PREP_SAVED get() = localized(
        "Preparação salva no painel. Quando a reunião começar, use **Iniciar transcrição**: o contexto e a preparação vão junto para a IA.",
        "Preparation saved in the panel. When the meeting starts, use **Start Transcription**: the context and the preparation go along to the AI.",
    )
    /**
     * Only the heading is localized. prep is appended as received, with no quote prefix, unlike
     * the context in proposal and edited.
     */
    fun prepProposal(prep: String) = localized(
        "Aqui está a sua preparação. Confira e salve:\n\n",
        "Here is your preparation. Check it and save it:\n\n",
    ) + prep

    val NOT_NOW_REPLY get() = localized(
        "Tudo bem. Quando quiser se preparar, é só pedir aqui.",
        "Okay. Whenever you want to prepare, just ask here.",
    )
    val STOPPED get() = localized(
        "Tudo bem, paro por aqui. O que já foi respondido fica guardado.",
        "Okay, I'll stop here. What you already answered is kept.",
    )
    /**
     * The text is placed between typographic quotes as received, with no escaping. Any Markdown
     * inside it is therefore still interpreted.
     */
    fun added(text: String) = localized(
        "Incluí na preparação: “$text”.",
        "Added to the preparation: “$text”.",
    )

    val GOAL_LABEL get() = localized("Objetivo", "Goal")
    val PEOPLE_LABEL get() = localized("Participantes", "Attendees")
    val AGENDA_LABEL get() = localized("Pauta", "Agenda")
    val NOTE_LABEL get() = localized("Observação", "Note")

    val REMINDERS get() = localized("Lembretes", "Reminders")
    val MEMORY get() = localized("Memória", "Memory")
    val MEMORY_USE get() = localized("Usar memória", "Use Memory")
    val MEMORY_USE_DETAIL get() = localized(
        "Vai junto com cada pedido aos modelos",
        "Sent with every request to the models",
    )
    val MEMORY_LEARN get() = localized("Aprender com o uso", "Learn from Use")
    val MEMORY_LEARN_DETAIL get() = localized(
        "Ao fim de cada gravação e ao salvar uma preparação",
        "At the end of each recording and when a preparation is saved",
    )
    val MEMORY_LEARN_NO_PROVIDER get() = localized("Precisa de um provedor conectado", "Needs a connected provider")
    /**
     * Turns bytes into tenths of a KB, where adding 512 before the integer division by 1024 rounds
     * half up. For example, 1536 gives (15360 + 512) / 1024 = 15 tenths, shown as "1.5" in English
     * or "1,5" in Portuguese. 2048 gives 20992 / 1024 = 20 tenths, and because tenths % 10 is 0 it
     * shows as "2" with no decimal. value * 10 is Int arithmetic, so inputs must stay below about
     * 214 million bytes.
     */
    fun size(bytes: Int, max: Int): String {
        // Bytes em KB arredondados para um décimo; o separador decimal segue o idioma.
        val sizeInKb = { value: Int ->
            val tenths = (value * 10 + 512) / 1024
            if (tenths % 10 == 0) "${tenths / 10}" else "${tenths / 10}${localized(",", ".")}${tenths % 10}"
        }
        return localized("${sizeInKb(bytes)} KB de ${sizeInKb(max)} KB", "${sizeInKb(bytes)} KB of ${sizeInKb(max)} KB")
    }
    /**
     * listOfNotNull drops the updated part when it is null, so then no " · " separator appears and
     * the footer is just the size text. Otherwise it reads "1.5 KB of 2 KB · updated …", with the
     * updated value inserted as received.
     */
    fun memoryFooter(bytes: Int, max: Int, updated: String?) = listOfNotNull(
        size(bytes, max),
        updated?.let { localized("atualizada $it", "updated $it") },
    ).joinToString(" · ")

    val MEMORY_INTRO get() = localized(
        "O Aparte guarda aqui o que aprende sobre você: a sua rotina, as reuniões que se repetem e o que você está fazendo agora. O arquivo é carregado ao abrir o app e fica neste Mac.",
        "Aparte keeps here what it learns about you: your routine, the meetings that repeat and what you're working on now. The file is loaded when the app opens and stays on this Mac.",
    )
    val MEMORY_OFF get() = localized(
        "Com a memória desligada, o texto continua guardado, mas não vai para os modelos.",
        "With memory off, the text is kept but isn't sent to the models.",
    )
    val MEMORY_PRIVACY get() = localized(
        "Nunca entram na memória: áudio, trechos da transcrição, as suas anotações e quem são as outras pessoas.",
        "Never stored in memory: audio, transcript excerpts, your notes, or who the other people are.",
    )
    val SHOW_IN_FINDER get() = localized("Mostrar no Finder", "Show in Finder")
    val CLEAR get() = localized("Limpar memória…", "Clear Memory…")
    val CLEAR_TITLE get() = localized("Limpar a memória?", "Clear the memory?")
    val CLEAR_BODY get() = localized(
        "O Aparte esquece o que aprendeu sobre você, e o arquivo volta ao modelo vazio. Isso não pode ser desfeito.",
        "Aparte forgets what it learned about you, and the file goes back to the empty template. This can't be undone.",
    )
    val CLEAR_CONFIRM get() = localized("Limpar", "Clear")

    val UPDATES get() = localized("Últimas atualizações", "Recent Updates")
    val UNDO get() = localized("Desfazer", "Undo")
    val NO_UPDATES get() = localized("Nenhuma atualização ainda.", "No updates yet.")

    val OUT_OF_SCOPE_TITLE get() = localized("Fora do protótipo", "Not in the Prototype")
    val OUT_OF_SCOPE get() = localized(
        "Esta seção continua como no app. O protótipo mostra a Memória e a conexão do provedor.",
        "This section stays as it is in the app. The prototype shows Memory and the provider connection.",
    )

    val PROVIDER_CONNECTED get() = localized("Conectado", "Connected")
    val PROVIDER_DETAIL get() = localized(
        "No protótipo, desligue para ver a preparação sem provedor.",
        "In the prototype, turn it off to see preparation with no provider.",
    )

    val MENU_FILE get() = localized("Arquivo", "File")
    val MENU_PROTOTYPE get() = localized("Protótipo", "Prototype")
    val MENU_PROVIDER get() = localized("Provedor conectado", "Provider Connected")
    val MENU_NOT_STARTED get() = localized("Status: “não iniciada”", "Status: “not started”")
    val MENU_NO_TRANSCRIPT get() = localized("Status: “sem transcrição”", "Status: “no transcript”")
    val MENU_TOP get() = localized("Lista: seção “Não iniciadas” no topo", "List: “Not Started” section on top")
    val MENU_DAY get() = localized("Lista: no dia em que foi criada", "List: on the day it was created")
    val MENU_RESET get() = localized("Recomeçar", "Start Over")
    val MENU_SETTINGS get() = localized("Ajustes…", "Settings…")

    /**
     * "Daily" is the same in both languages and is not passed through localized. Because this is a
     * function, every call builds a new list in the current language.
     */
    fun types() = listOf(
        localized("Geral", "General"),
        "Daily",
        localized("Alinhamento", "Alignment"),
        localized("Refinamento", "Refinement"),
        localized("Customizada", "Custom"),
    )

    /** Cita o texto em Markdown, prefixando cada linha com "> ". */
    private fun String.quote() = lines().joinToString("\n") { "> $it" }

    /**
     * Compile-time constants that are not passed through localized. The language names stay in
     * their own language whatever language is active, and the file name is the same in both.
     */
    const val PORTUGUESE = "Português"
    const val ENGLISH = "English"
    const val FILE = "MEMORY.md"
}
