/*
 * Holds every user-facing text of the audit feature, each given as a Portuguese and English pair
 * handed to localized. Fixed labels are getters, so the pair is resolved again on every read. The
 * functions build sentences from counts, sizes, costs, dates and enum values. They lean on each
 * other: statusIn uses status and duration, spaceSince uses usage and events, seen and hiddenSub
 * use uses, and aiSummary uses compact and costShort. Number grouping and one-decimal output come
 * from LocalNumbers. Apart from the weekday and month lists, which are rebuilt on each read, the
 * object keeps no state.
 */
package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AiStatus
import com.dralevo.aparte.core.audit.AiTrigger
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditSecrets
import com.dralevo.aparte.core.audit.ChatShare
import com.dralevo.aparte.core.audit.ContentLevel
import com.dralevo.aparte.core.audit.DestinationPurpose
import com.dralevo.aparte.core.audit.PartKind
import com.dralevo.aparte.core.audit.PromptKind
import com.dralevo.aparte.core.common.LocalNumbers
import com.dralevo.aparte.core.common.localized

// Every word the Audit window shows.

object AuditStrings {

    /**
     * Every label uses this `get() =` form rather than a stored `val`. localized therefore runs
     * again each time the label is read, and the text is never fixed once when the object first
     * loads. New labels should follow the same form so they stay in step with the rest.
     */
    val TITLE: String get() = localized("Auditoria", "Audit")
    val BACK: String get() = localized("Voltar", "Back")
    val FORWARD: String get() = localized("Avançar", "Forward")
    val WINDOW: String get() = localized("Auditoria do Aparte", "Aparte Audit")
    val RECORD: String get() = localized("Registrar", "Record")
    /**
     * The wording promises that keys, tokens and passwords are never stored and that hidden data
     * stays only as placeholders. Code that writes audit rows has to keep that promise true for
     * this text to stay honest.
     */
    val RECORD_FOOTER: String get() = localized(
        "Tudo fica neste Mac, criptografado como os seus dados, e não vai para o iCloud nem para a cópia .aparte. Chaves, tokens e senhas nunca são guardados, e os dados que o Aparte esconde da IA ficam só como marcadores.",
        "Everything stays on this Mac, encrypted like your data, and never goes to iCloud or the .aparte copy. Keys, tokens and passwords are never stored, and the data Aparte hides from the AI is kept only as placeholders.",
    )
    val OPEN: String get() = localized("Abrir a auditoria…", "Open Audit…")
    val CATEGORIES: String get() = localized("O que registrar", "What to record")
    /**
     * Says that turning a category off keeps its old rows and that the audit category always
     * records itself. describe and SELF_FOOTER repeat the same always-on rule.
     */
    val CATEGORIES_FOOTER: String get() = localized(
        "Desligar uma categoria não apaga o que já foi registrado. A própria auditoria sempre registra quando muda.",
        "Turning a category off does not erase what was already recorded. The audit always records its own changes.",
    )
    val CONTENT: String get() = localized("Conteúdo e retenção", "Content and retention")
    /**
     * Describes two-step retention: content goes after its period and the metadata, size and hash
     * stay, and at the space limit the oldest content goes first. PURGED and NOT_KEPT are the
     * matching row captions.
     */
    val CONTENT_FOOTER: String get() = localized(
        "Passado o prazo do conteúdo, ficam só os metadados, o tamanho e o hash. Ao chegar no limite, o conteúdo mais antigo sai primeiro.",
        "After the content period, only the metadata, size and hash remain. When the limit is reached, the oldest content goes first.",
    )
    val AI_CONTENT: String get() = localized("Envios à IA", "AI sends")
    val NETWORK_CONTENT: String get() = localized("Outras conexões", "Other connections")
    val CONTENT_FULL: String get() = localized("Conteúdo completo", "Full content")
    val CONTENT_METADATA: String get() = localized("Só os metadados", "Metadata only")
    val KEEP_CONTENT: String get() = localized("Guardar o conteúdo por", "Keep content for")
    val KEEP_METADATA: String get() = localized("Guardar os metadados por", "Keep metadata for")
    val LIMIT: String get() = localized("Limite de espaço", "Space limit")
    val USAGE: String get() = localized("Espaço usado", "Space used")
    val INTEGRITY: String get() = localized("Integridade", "Integrity")
    /**
     * Describes the hash chain that the CHECK button verifies. intact and broken below give the
     * outcome of that check.
     */
    val INTEGRITY_FOOTER: String get() = localized(
        "Cada linha leva o hash da anterior. A conferência refaz a cadeia e aponta a primeira linha alterada.",
        "Each line carries the previous line's hash. The check rebuilds the chain and points at the first changed line.",
    )
    val CHECK: String get() = localized("Conferir agora", "Check Now")
    val CHECKING: String get() = localized("Conferindo…", "Checking…")
    val NOT_CHECKED: String get() = localized("Ainda não conferida", "Not checked yet")
    val ERASE: String get() = localized("Apagar o registro…", "Erase the Record…")
    val ERASE_TITLE: String get() = localized("Apagar toda a auditoria?", "Erase the whole audit?")
    /**
     * Body of the erase confirmation, shown with ERASE_TITLE, ERASE_CONFIRM and CANCEL. It states
     * that one line recording the erase stays behind.
     */
    val ERASE_MESSAGE: String get() = localized(
        "Os registros e o conteúdo saem deste Mac. Fica só uma linha dizendo que a auditoria foi apagada.",
        "The records and content leave this Mac. Only one line stays, saying the audit was erased.",
    )
    val ERASE_CONFIRM: String get() = localized("Apagar", "Erase")
    val CANCEL: String get() = localized("Cancelar", "Cancel")
    val OFF_NOTICE: String get() = localized(
        "O registro está desligado. Nada novo é guardado.",
        "Recording is off. Nothing new is kept.",
    )
    val FULL_NOTICE: String get() = localized(
        "O limite de espaço chegou. O conteúdo mais antigo está saindo para dar lugar ao novo.",
        "The space limit was reached. The oldest content is leaving to make room.",
    )

    /**
     * Names of the window's sections and filters. AI here and AI_CONTENT, SENDS and
     * category(AuditCategory.AI) all carry the same words under separate names.
     */
    val OVERVIEW: String get() = localized("Resumo", "Overview")
    val ALL: String get() = localized("Tudo", "Everything")
    val AI: String get() = localized("Envios à IA", "AI Sends")
    val NETWORK: String get() = localized("Rede", "Network")
    val PROMPTS: String get() = localized("Prompts do Aparte", "Aparte Prompts")
    val FOLDER_MEMORY: String get() = localized("Memória das pastas", "Folder Memory")
    val FOLDER_MEMORY_CAPTION: String get() = localized(
        "O resumo de cada pasta que o Aparte escreve e manda à IA nos pedidos sobre ela. Só aparece aqui.",
        "The summary of each folder that Aparte writes and sends to the AI in requests about it. It only shows here.",
    )
    val FOLDER_MEMORY_EMPTY: String get() = localized(
        "Nenhuma pasta tem memória ainda. Ela nasce quando uma pasta tem dois itens e “Aprender com o uso” está ligado.",
        "No folder has a memory yet. It starts when a folder has two items and “Learn from Use” is on.",
    )
    val FOLDER_MEMORY_WAITING: String get() = localized(
        "vai ser gerada de novo", "will be generated again",
    )
    val FOLDER_MEMORY_AGAIN: String get() = localized("Gerar de novo", "Generate again")
    val FOLDER_MEMORY_TEXT: String get() = localized(
        "O que vai para a IA", "What goes to the AI",
    )
    val FOLDER_MEMORY_FOOTER: String get() = localized(
        "Vai junto da memória geral nos pedidos sobre um item desta pasta, quando “Usar memória” está ligado.",
        "Goes with the general memory in requests about an item in this folder, when “Use Memory” is on.",
    )
    val FOLDER_MEMORY_HISTORY: String get() = localized("Atualizações", "Updates")
    val FOLDER_MEMORY_UNDO: String get() = localized("Desfazer", "Undo")
    /**
     * Only a count of exactly 1 takes the singular. 0 reads "0 folders" and 3 reads "3 folders".
     */
    fun folders(count: Int): String = if (count == 1) {
        localized("1 pasta", "1 folder")
    } else {
        localized("$count pastas", "$count folders")
    }
    val EXPORT: String get() = localized("Exportar", "Export")
    /**
     * Explains both export formats (JSONL for the timeline, HAR for connections) and that a
     * passphrase export only opens inside the app. eraseFooter repeats much of this for the
     * export-and-erase screen.
     */
    val EXPORT_FOOTER: String get() = localized(
        "Sai um arquivo com a linha do tempo inteira em JSONL e as conexões em HAR, que abre nas ferramentas de desenvolvedor do navegador. Com a frase, ele só abre aqui, em \"Abrir uma exportação…\". A frase não fica guardada.",
        "You get a file with the whole timeline in JSONL and the connections in HAR, which opens in the browser's developer tools. With a passphrase it only opens here, in \"Open an Export…\". The passphrase is not stored.",
    )
    val ENCRYPT: String get() = localized("Criptografar com uma frase", "Encrypt with a passphrase")
    /**
     * The minimum of 8 characters shown here is only text. This object does not check the length.
     */
    val PASSPHRASE: String get() = localized("Frase (8 caracteres ou mais)", "Passphrase (8 characters or more)")
    val PLAIN_NOTICE: String get() = localized(
        "Sem a frase, o arquivo sai aberto, com o conteúdo enviado à IA e as respostas. Guarde-o com cuidado.",
        "Without a passphrase the file is not encrypted and has the content sent to the AI and the answers. Keep it safe.",
    )
    val EXPORT_BUTTON: String get() = localized("Exportar…", "Export…")
    val OPEN_EXPORT: String get() = localized("Abrir uma exportação…", "Open an Export…")
    val DESTINATIONS: String get() = localized("Destinos possíveis", "Possible destinations")
    /**
     * Describes the allow-list behind BLOCK_UNKNOWN: a blocked request stays on the Mac and
     * becomes an audit line.
     */
    val DESTINATIONS_FOOTER: String get() = localized(
        "São os únicos endereços com que o Aparte conversa, mais os das suas conexões de IA. Com o bloqueio ligado, um pedido para qualquer outro endereço não sai do Mac e vira uma linha na auditoria.",
        "These are the only addresses Aparte talks to, plus those of your AI connections. With blocking on, a request to any other address never leaves the Mac and becomes a line in the audit.",
    )
    val BLOCK_UNKNOWN: String get() = localized(
        "Bloquear destinos fora da lista",
        "Block destinations outside the list",
    )
    val AND_SUBDOMAINS: String get() = localized("e subdomínios", "and subdomains")

    /**
     * Label for each destination purpose. The `when` has no else branch, so the compiler requires
     * every DestinationPurpose case. A new purpose will not compile until it gets a label here and
     * in `where` further down.
     */
    fun purpose(purpose: DestinationPurpose): String = when (purpose) {
        DestinationPurpose.AI -> localized("IA", "AI")
        DestinationPurpose.ACCOUNTS -> localized("Login das contas", "Account sign-in")
        DestinationPurpose.CALENDAR -> localized("Agenda", "Calendar")
        DestinationPurpose.FIREBASE -> localized("Ajustes remotos", "Remote settings")
        DestinationPurpose.USAGE -> localized("Dados de uso", "Usage data")
        DestinationPurpose.MODELS -> localized("Modelos de voz", "Speech models")
        DestinationPurpose.SITE -> localized("Site do Aparte", "Aparte website")
        DestinationPurpose.PURCHASES -> localized("Compras do site (RevenueCat)", "Website purchases (RevenueCat)")
        DestinationPurpose.LOCAL -> localized("Este Mac", "This Mac")
        DestinationPurpose.CONNECTION -> localized("Sua conexão de IA", "Your AI connection")
    }

    /**
     * Turns an export outcome into one status line. Saved carries the path and whether it was
     * encrypted, Failed carries a message that is appended after the fixed sentence, and Canceled
     * and WrongPassphrase need no data.
     */
    fun exportResult(result: ExportResult): String = when (result) {
        is ExportResult.Saved -> if (result.encrypted) {
            localized("Exportado em ${result.path}.", "Exported to ${result.path}.")
        } else {
            localized(
                "Salvo sem criptografia em ${result.path}.",
                "Saved without encryption to ${result.path}.",
            )
        }
        // Canceled and WrongPassphrase are matched without `is`, as single instances. Saved and
        // Failed are matched with `is` because each carries its own fields.
        ExportResult.Canceled -> localized("Cancelado.", "Canceled.")
        ExportResult.WrongPassphrase -> localized(
            "A frase não abre este arquivo.",
            "The passphrase does not open this file.",
        )
        is ExportResult.Failed -> localized(
            "Não deu para exportar. ${result.message}",
            "Couldn't export. ${result.message}",
        )
    }

    val CHAT: String get() = localized("Perguntar à IA", "Ask the AI")
    val COPY: String get() = localized("Copiar", "Copy")
    /**
     * Names the automatic model choice in the chat picker. CHAT_NO_MODEL is the text for when no
     * model at all is available.
     */
    val CHAT_AUTOMATIC: String get() = localized(
        "Automático (o modelo local primeiro)",
        "Automatic (the local model first)",
    )
    val CHAT_MODEL: String get() = localized("Modelo", "Model")
    val CHAT_SHARE: String get() = localized("O que sai do Mac", "What leaves the Mac")
    val CHAT_SHARE_METADATA: String get() = localized("Só os metadados", "Metadata only")
    val CHAT_SHARE_ATTACHED: String get() = localized(
        "Metadados e o que eu anexar",
        "Metadata and what I attach",
    )
    val CHAT_PLACEHOLDER: String get() = localized(
        "Pergunte sobre a auditoria…",
        "Ask about the audit…",
    )
    val CHAT_SEND: String get() = localized("Perguntar", "Ask")
    val CHAT_CLEAR: String get() = localized("Nova conversa", "New conversation")
    val CHAT_ATTACH: String get() = localized("Anexar a linha aberta", "Attach the open line")
    val CHAT_EMPTY: String get() = localized("Pergunte à auditoria", "Ask the audit")
    val CHAT_EMPTY_MESSAGE: String get() = localized(
        "Por exemplo: o que foi enviado ao Claude ontem? Quanto gastei esta semana? Quais envios automáticos levaram a memória? A resposta cita as linhas, e cada pergunta também fica registrada.",
        "For example: what was sent to Claude yesterday? How much did I spend this week? Which automatic sends took the memory? The answer cites the lines, and every question is recorded too.",
    )
    val CHAT_NO_MODEL: String get() = localized(
        "Nenhum modelo pronto. Conecte o Ollama ou um provedor em Ajustes › IA.",
        "No model is ready. Connect Ollama or a provider in Settings › AI.",
    )
    /**
     * States that the audit chat only reads. CHAT_SETTINGS_FOOTER and egress repeat the same rule
     * where the chat is configured and where an answer is shown.
     */
    val CHAT_READ_ONLY: String get() = localized(
        "O chat só lê a auditoria: nunca muda nem apaga uma linha. Cada resposta cita as linhas de onde saiu, e um clique no número abre a linha na lista.",
        "The chat only reads the audit: it never changes or erases a line. Each answer cites the lines it came from, and a click on the number opens the line in the list.",
    )
    val CHAT_SOURCES: String get() = localized("Linhas citadas", "Cited lines")
    val CHAT_ATTACHED: String get() = localized("Anexadas", "Attached")

    /**
     * Picks the chat notice in order. A local model wins whatever the share setting, because
     * nothing leaves the Mac. For a remote model, METADATA gets the metadata-only text, and any
     * other ChatShare value falls to the final branch about attached lines.
     */
    fun chatNotice(model: String, local: Boolean, share: ChatShare): String = when {
        local -> localized(
            "Responde com $model, que roda neste Mac. Nada sai do Mac.",
            "Answers with $model, which runs on this Mac. Nothing leaves the Mac.",
        )
        // Reached only when local is false. For example, model "x" with METADATA gives "Answers
        // with x. Only the lines' metadata leaves the Mac…".
        share == ChatShare.METADATA -> localized(
            "Responde com $model. Saem do Mac só os metadados das linhas: datas, destinos, modelos, tamanhos e custos, nunca o conteúdo.",
            "Answers with $model. Only the lines' metadata leaves the Mac: dates, destinations, models, sizes and costs, never the content.",
        )
        else -> localized(
            "Responde com $model. Saem do Mac os metadados das linhas e o conteúdo só das linhas que você anexar.",
            "Answers with $model. The lines' metadata leaves the Mac, and the content only of the lines you attach.",
        )
    }

    /**
     * The count is put in as given, with no grouping and no separate form for one.
     */
    fun chatLines(count: Int): String = localized("$count linhas lidas", "$count lines read")
    val DAYS_7: String get() = localized("7 dias", "7 days")
    val DAYS_30: String get() = localized("30 dias", "30 days")
    val SEARCH: String get() = localized("Buscar na auditoria", "Search the audit")
    val NOTHING: String get() = localized("Nada registrado ainda", "Nothing recorded yet")
    val NOTHING_MESSAGE: String get() = localized(
        "Quando o app usar a rede ou a IA, aparece aqui.",
        "When the app uses the network or the AI, it shows up here.",
    )
    /**
     * Shown in the detail pane until a line is picked.
     */
    val SELECT: String get() = localized("Escolha uma linha para ver a ficha.", "Pick a line to see its record.")

    val YOU_ASKED: String get() = localized("Você pediu", "You asked")
    val AUTOMATIC: String get() = localized("Automático", "Automatic")
    val AUTOMATICS: String get() = localized("Automáticos", "Automatic")
    val EVERY: String get() = localized("Todos", "All")
    val INSTRUCTIONS: String get() = localized("Instruções", "Instructions")
    val DATA_SENT: String get() = localized("Dados enviados", "Data sent")
    val RESPONSE: String get() = localized("Resposta", "Response")
    val CONNECTIONS: String get() = localized("Rede", "Network")
    /**
     * The caption for a row whose content retention has removed. NOT_KEPT covers rows whose
     * content was never stored.
     */
    val PURGED: String get() = localized("Conteúdo apagado pela retenção. Ficaram o tamanho e o hash.",
        "Content erased by retention. The size and hash remain.")
    val NOT_KEPT: String get() = localized("Conteúdo não guardado (só metadados).", "Content not kept (metadata only).")
    /**
     * For attachments only the name and size are described as kept, unlike the content captions
     * above.
     */
    val ATTACHMENT: String get() = localized("Anexo: só o nome e o tamanho ficam na auditoria.",
        "Attachment: only the name and size stay in the audit.")

    val TRIGGER: String get() = localized("Gatilho", "Trigger")
    val MODEL: String get() = localized("Modelo", "Model")
    val TOKENS: String get() = localized("Tokens", "Tokens")
    val COST: String get() = localized("Custo estimado", "Estimated cost")
    val DURATION: String get() = localized("Duração", "Duration")
    val STATUS: String get() = localized("Situação", "Status")
    val HIDDEN: String get() = localized("Dados ocultos", "Hidden data")
    val NEUTRALIZED: String get() = localized("Instruções neutralizadas", "Neutralized instructions")
    val TRACE: String get() = localized("Id de rastreio", "Trace id")
    val SENDS: String get() = localized("Envios à IA", "AI sends")
    val SENDS_BY_FUNCTION: String get() = localized("Envios por função", "Sends by function")
    val SENDS_BY_MODEL: String get() = localized("Envios por modelo", "Sends by model")
    val AUTOMATIC_BY_SETTING: String get() = localized("Envios automáticos, por ajuste", "Automatic sends, by setting")
    val HIDDEN_BY_KIND: String get() = localized("Dados ocultos antes de sair", "Data hidden before leaving")
    val MOST_SENT: String get() = localized("O que mais foi para a IA", "What went to the AI most")
    val CONNECTIONS_TOTAL: String get() = localized("Conexões", "Connections")
    val TOTAL_COST: String get() = localized("Custo estimado", "Estimated cost")
    val NONE: String get() = localized("Nenhum", "None")

    val PROMPT_WHEN: String get() = localized("Quando é usado", "When it is used")
    val PROMPT_DATA: String get() = localized("O que pode ir junto", "What can go along")
    val PROMPT_SETTING: String get() = localized("Onde liga ou desliga", "Where to turn it on or off")
    val PROMPT_VERSION: String get() = localized("Versão", "Version")
    val PROMPT_USES: String get() = localized("Uso no período", "Use in the period")
    val PROMPT_LAST: String get() = localized("Último uso", "Last use")
    val PROMPT_TEXT: String get() = localized("Texto que sai", "Text that goes out")
    val PROMPT_VIEW: String get() = localized("Ver no catálogo", "See in the catalog")
    val NEVER: String get() = localized("Nunca", "Never")
    val CLEAR_FILTER: String get() = localized("Mostrar todos", "Show all")

    /**
     * Builds the "went to the AI" line for a note or meeting. The source id sets the subject,
     * count goes through uses for the plural, and the destination list is joined with commas.
     */
    fun seen(source: String, count: Int, to: List<String>): String {
        // Only the prefixes "meeting:" and "note:" become a friendly subject, in that order. Any
        // other source id is shown exactly as passed.
        val what = when {
            source.startsWith("meeting:") -> localized("Esta reunião", "This meeting")
            source.startsWith("note:") -> localized("Esta nota", "This note")
            else -> source
        }
        // An empty destination list gives a dash, so the sentence never ends in an empty colon.
        // For example, ("note:7", 1, []) gives "This note went to the AI in 1 send: —".
        val where = to.joinToString(", ").ifEmpty { "—" }
        return localized(
            "$what foi para a IA em ${uses(count)}: $where",
            "$what went to the AI in ${uses(count)}: $where",
        )
    }

    val BROWSER: String get() = localized("Aberto no navegador", "Opened in the browser")
    val INCOMING: String get() = localized("Entrada", "Incoming")
    val FAILED: String get() = localized("Falhou", "Failed")
    val PURPOSE: String get() = localized("Motivo", "Purpose")
    val SIZE: String get() = localized("Tamanho", "Size")
    val ATTEMPT: String get() = localized("Tentativa", "Attempt")
    val LINKED_SEND: String get() = localized("Ver o envio à IA", "See the AI send")
    val REQUEST_HEADERS: String get() = localized("Cabeçalhos do pedido", "Request headers")
    val REQUEST_BODY: String get() = localized("Corpo do pedido", "Request body")
    val RESPONSE_HEADERS: String get() = localized("Cabeçalhos da resposta", "Response headers")
    val RESPONSE_BODY: String get() = localized("Corpo da resposta", "Response body")

    /**
     * Both numbers are put in as given, with plural nouns even for a count of one.
     */
    fun connections(count: Int, hosts: Int): String = localized(
        "$count conexões para $hosts destinos",
        "$count connections to $hosts destinations",
    )

    /**
     * Overload keyed by the destination's string key, separate from the DestinationPurpose version
     * above. Any key not listed, including one in a different case, comes back unchanged. badge
     * maps the same keys to shorter words, so a new key needs an entry in both.
     */
    fun purpose(key: String): String = when (key) {
        "anthropic" -> localized("IA: Anthropic", "AI: Anthropic")
        "openai_compatible" -> localized("IA: OpenAI ou compatível", "AI: OpenAI or compatible")
        "model_download" -> localized("Download de modelo de fala", "Speech model download")
        "firebase_installations" -> localized("Identificação do app (Firebase)", "App installation (Firebase)")
        "firebase" -> localized("Dados de uso e flags (Firebase)", "Usage data and flags (Firebase)")
        "analytics" -> localized("Dados de uso (Google Analytics)", "Usage data (Google Analytics)")
        "oauth_login" -> localized("Página de login", "Sign-in page")
        "oauth_return" -> localized("Retorno do login", "Sign-in return")
        "oauth" -> localized("Login e renovação de conta", "Account sign-in and refresh")
        "calendar_google" -> localized("Agenda do Google", "Google Calendar")
        "calendar_microsoft" -> localized("Agenda da Microsoft", "Microsoft Calendar")
        else -> key
    }

    /**
     * Exhaustive over PromptKind with no else, so a new kind must be labelled here. PROMPTS_APP
     * and PROMPTS_USER give the filter names for two of these kinds.
     */
    fun promptKind(kind: PromptKind): String = when (kind) {
        PromptKind.APP -> localized("Do app", "App")
        PromptKind.TYPE -> localized("Tipo de reunião", "Meeting type")
        PromptKind.WARNING -> localized("Aviso", "Notice")
        PromptKind.SKILL -> localized("Skill", "Skill")
        PromptKind.USER -> localized("Seu", "Yours")
    }

    /**
     * Shared plural helper used by seen and hiddenSub. Only exactly 1 is singular: 1 gives "1
     * send" and 0 gives "0 sends".
     */
    fun uses(count: Int): String =
        if (count == 1) localized("1 envio", "1 send") else localized("$count envios", "$count sends")

    val NO_DETAIL: String get() = localized("Sem detalhes", "No details")

    /**
     * One label per audit category for the settings list. describe gives the matching one-line
     * explanation, and both have no else branch, so a new category needs an entry in each.
     */
    fun category(category: AuditCategory): String = when (category) {
        AuditCategory.AI -> localized("Envios à IA", "AI sends")
        AuditCategory.NETWORK -> localized("Rede", "Network")
        AuditCategory.AI_ACTIONS -> localized("Ações da IA no app", "AI actions in the app")
        AuditCategory.MICROPHONE -> localized("Microfone e áudio", "Microphone and audio")
        AuditCategory.ACCOUNTS -> localized("Contas e chaves", "Accounts and keys")
        AuditCategory.SUSPICIOUS -> localized("Conteúdo suspeito", "Suspicious content")
        AuditCategory.AUDIT -> localized("O próprio registro", "The record itself")
        AuditCategory.SECURITY -> localized("Segurança", "Security")
        AuditCategory.SYNC -> localized("iCloud", "iCloud")
        AuditCategory.USAGE -> localized("Dados de uso e flags", "Usage data and flags")
        AuditCategory.FILES -> localized("Arquivos e exportações", "Files and exports")
        AuditCategory.DOWNLOADS -> localized("Downloads e versões", "Downloads and versions")
        AuditCategory.PURCHASES -> localized("Compras", "Purchases")
        AuditCategory.PERMISSIONS -> localized("Permissões", "Permissions")
    }

    /**
     * Only AUTOMATIC gives the automatic label. Every other AiTrigger value is labelled as asked
     * by the user.
     */
    fun trigger(trigger: AiTrigger): String =
        if (trigger == AiTrigger.AUTOMATIC) AUTOMATIC else YOU_ASKED

    /**
     * Exhaustive over AiStatus. statusIn reuses these labels in front of a duration.
     */
    fun status(status: AiStatus): String = when (status) {
        AiStatus.COMPLETED -> localized("Concluído", "Completed")
        AiStatus.TRUNCATED -> localized("Cortado no limite", "Cut off at the limit")
        AiStatus.REFUSED -> localized("Recusado", "Refused")
        AiStatus.FAILED -> localized("Falhou", "Failed")
        AiStatus.CANCELLED -> localized("Cancelado", "Cancelled")
    }

    /**
     * Only FULL reads as full content. Any other ContentLevel reads as metadata only, using the
     * same labels as the setting picker.
     */
    fun content(level: ContentLevel): String =
        if (level == ContentLevel.FULL) CONTENT_FULL else CONTENT_METADATA

    /**
     * Labels each piece of a send, in the instruction and data lists described by
     * INSTRUCTIONS_CAPTION and DATA_CAPTION. The `when` has no else, so every PartKind needs an
     * entry.
     */
    fun part(kind: PartKind): String = when (kind) {
        PartKind.INSTRUCTIONS -> localized("Prompt de sistema", "System prompt")
        PartKind.APP_PROMPT -> localized("Prompt do app", "App prompt")
        PartKind.MEETING_TYPE -> localized("Tipo de reunião", "Meeting type")
        PartKind.USER_PROMPT -> localized("Seu prompt", "Your prompt")
        PartKind.MEMORY -> localized("Memória", "Memory")
        PartKind.FOLDER_MEMORY -> localized("Memória da pasta", "Folder memory")
        PartKind.WARNING -> localized("Aviso", "Warning")
        PartKind.DATE -> localized("Data", "Date")
        PartKind.TRANSCRIPT -> localized("Transcrição", "Transcript")
        PartKind.NOTE -> localized("Nota", "Note")
        PartKind.SEARCH -> localized("Trechos da busca", "Search excerpts")
        PartKind.QUERY -> localized("Resultado de consulta", "Query result")
        PartKind.FILE -> localized("Arquivo", "File")
        PartKind.IMAGE -> localized("Imagem", "Image")
        PartKind.MESSAGE -> localized("Mensagem", "Message")
        PartKind.ANSWER -> localized("Resposta anterior", "Earlier answer")
    }

    // Every function id that calls the AI, named for a person; unknown ids show as they are.
    fun function(id: String): String = when (id) {
        "summary" -> localized("Resumo", "Summary")
        "memory-merge" -> localized("Memória mesclada", "Merged memory")
        "memory" -> localized("Memória aprendida", "Learned memory")
        "meeting-title" -> localized("Título automático", "Automatic title")
        "sentence-fix" -> localized("Correção de frases", "Sentence fixes")
        "speaker-names" -> localized("Nomes das pessoas", "People's names")
        "search-terms" -> localized("Termos da busca", "Search terms")
        "edit-markdown" -> localized("Editar a nota", "Edit the note")
        "general-chat" -> localized("Chat geral", "General chat")
        "ask-everything" -> localized("Perguntar a tudo", "Ask everything")
        "app-command" -> localized("Comando no chat", "Chat command")
        "audit-chat" -> localized("Chat da auditoria", "Audit chat")
        "agent-route", "request-route" -> localized("Chamar sozinho", "Call on its own")
        else -> id
    }

    /**
     * The count goes through LocalNumbers.grouped, and the noun is singular only when the count is
     * exactly 1L. The `if` runs to the end of the expression, so it supplies just the noun after
     * the space.
     */
    fun events(count: Long): String =
        LocalNumbers.grouped(count) + " " + if (count == 1L) {
            localized("registro", "record")
        } else {
            localized("registros", "records")
        }

    /**
     * Both sides go through bytes. For example, 1,887,437 used of 268,435,456 gives "1.8 MB of
     * 256.0 MB" in English, with the decimals as LocalNumbers.oneDecimal prints them.
     */
    fun usage(used: Long, limit: Long): String =
        localized("${bytes(used)} de ${bytes(limit)}", "${bytes(used)} of ${bytes(limit)}")

    /**
     * Result of a chain check that passed. The Int count is widened to Long only because
     * LocalNumbers.grouped is called with Long everywhere in this object.
     */
    fun intact(count: Int): String =
        localized("Íntegra: ${LocalNumbers.grouped(count.toLong())} linhas conferidas",
            "Intact: ${LocalNumbers.grouped(count.toLong())} lines checked")

    /**
     * Result of a failed chain check, naming the first changed line's id and the `at` text exactly
     * as given.
     */
    fun broken(id: Long, at: String): String =
        localized("Quebrada na linha $id ($at)", "Broken at line $id ($at)")

    /**
     * Any exact multiple of 365 is shown in years, everything else in days. 365 gives "1 year",
     * 730 gives "2 years" and 90 gives "90 days". 0 also divides by 365, so it reads "0 years".
     */
    fun days(days: Int): String = when {
        // The year count is days / 365, whole because the branch only runs when there is no
        // remainder.
        days % 365 == 0 -> localized(
            if (days == 365) "1 ano" else "${days / 365} anos",
            if (days == 365) "1 year" else "${days / 365} years",
        )
        else -> localized("$days dias", "$days days")
    }

    /**
     * Picks the largest binary unit the value reaches, so each step is 1024 times the one below
     * it. For example, 1536 gives oneDecimal(1.5) + " KB", 1023 gives "1023 B", and 1,073,741,824
     * gives oneDecimal(1.0) + " GB".
     */
    fun bytes(value: Long): String {
        // kb is a Double, so each `value / …` below is a floating-point division and keeps the
        // fraction for oneDecimal. With Long division the 1.5 in the example would drop to 1.
        val kb = 1024.0
        return when {
            value >= kb * kb * kb -> LocalNumbers.oneDecimal(value / (kb * kb * kb)) + " GB"
            value >= kb * kb -> LocalNumbers.oneDecimal(value / (kb * kb)) + " MB"
            value >= kb -> LocalNumbers.oneDecimal(value / kb) + " KB"
            else -> "$value B"
        }
    }

    /**
     * A limit that is a whole number of gibibytes is shown with no decimal, for example
     * 2,147,483,648 gives "2 GB". Any other value goes through bytes, so 268,435,456 reads as
     * oneDecimal(256.0) + " MB". A value of 0 also passes the modulo test and reads "0 GB".
     */
    fun limit(value: Long): String = when {
        value % (1024L * 1024L * 1024L) == 0L -> (value / (1024L * 1024L * 1024L)).toString() + " GB"
        else -> bytes(value)
    }

    /**
     * Formats a stored cost in millionths of a dollar to four decimal places. The separator
     * follows the language, and null shows a dash.
     */
    fun cost(micros: Long?): String {
        if (micros == null) return "—"
        // micros / 1,000,000 gives dollars, and × 10,000 turns that into ten-thousandths of a
        // dollar, which is then rounded. For example, 1,234,567 gives 12,345.67, which rounds to
        // 12,346, so the line reads "US$ 1.2346" in English and "US$ 1,2346" in Portuguese.
        // kotlin.math.round sends exact halves to the even neighbour.
        val cents = kotlin.math.round(micros / 1_000_000.0 * 10_000).toLong()
        val whole = cents / 10_000
        // The remainder is left-padded to four digits so that small fractions keep their place. A
        // remainder of 5 becomes "0005", giving "US$ 0.0005" rather than "US$ 0.5".
        val frac = (cents % 10_000).toString().padStart(4, '0')
        // The decimal comma or point is chosen through localized, not through LocalNumbers. The
        // digits are joined by hand with no thousands grouping.
        val sep = localized(",", ".")
        return "US$ $whole$sep$frac"
    }

    /**
     * Under one second the value is shown exactly in milliseconds. From 1000 on it is shown in
     * seconds with one decimal, so 999 gives "999 ms" and 4200 gives oneDecimal(4.2) + " s".
     */
    fun duration(ms: Long): String =
        if (ms < 1000) "$ms ms" else LocalNumbers.oneDecimal(ms / 1000.0) + " s"

    /**
     * Each count that is present adds one part, in the order input, output, cached. A null count
     * is left out. A cached count is also left out when it is zero or below, while an input or
     * output of 0 is still shown.
     */
    fun tokens(input: Long?, output: Long?, cached: Long?): String {
        val parts = listOfNotNull(
            input?.let { localized("${LocalNumbers.grouped(it)} de entrada", "${LocalNumbers.grouped(it)} in") },
            output?.let { localized("${LocalNumbers.grouped(it)} de saída", "${LocalNumbers.grouped(it)} out") },
            cached?.takeIf { it > 0 }?.let { localized("${LocalNumbers.grouped(it)} em cache", "${LocalNumbers.grouped(it)} cached") },
        )
        // With every part left out the result is a dash. For example, (1200, 300, 0) gives the
        // grouped 1200 followed by " in · 300 out", with no cached part.
        return parts.joinToString(" · ").ifEmpty { "—" }
    }

    /**
     * An empty map reads as the NONE label. Otherwise each entry is written as "key value", with
     * the key lowercased, in the map's own iteration order, and entries are joined by commas.
     */
    fun counts(map: Map<String, Int>): String = when {
        map.isEmpty() -> NONE
        else -> map.entries.joinToString(", ") { "${it.key.lowercase()} ${it.value}" }
    }

    /**
     * Character count with the noun always plural.
     */
    fun chars(count: Int): String = localized("${LocalNumbers.grouped(count.toLong())} caracteres",
        "${LocalNumbers.grouped(count.toLong())} characters")

    // The overview window.

    val HERO: String get() = localized(
        "Tudo o que o Aparte envia e recebe pela rede, e o que ele faz com os seus dados, fica guardado aqui, criptografado e só neste Mac.",
        "Everything Aparte sends and receives over the network, and what it does with your data, is kept here, encrypted and only on this Mac.",
    )
    val WHERE: String get() = localized("Onde fica", "Where it lives")
    /**
     * Describes where the audit is stored and how it is unlocked. HERO and RECORD_FOOTER give the
     * same promise in shorter form.
     */
    val WHERE_TEXT: String get() = localized(
        "Neste Mac, num banco próprio criptografado com a chave dos seus dados. Abre com o mesmo PIN ou Touch ID e nunca vai para o iCloud.",
        "On this Mac, in its own database encrypted with the key of your data. It opens with the same PIN or Touch ID and never goes to iCloud.",
    )
    val SPACE: String get() = localized("Espaço", "Space")

    val LAST_30: String get() = localized("Últimos 30 dias", "Last 30 days")
    val LAST_7: String get() = localized("Últimos 7 dias", "Last 7 days")
    val PERIOD: String get() = localized("Período", "Period")

    val VIEW_OVERVIEW: String get() = localized("Ver o resumo", "See the overview")

    /**
     * The tile captions are lowercase because each one follows a large number on its tile.
     * TILE_HIDDEN_SUB and TILE_NEUTRALIZED_SUB are the second lines under two of them.
     */
    val TILE_SENDS: String get() = localized("envios à IA", "AI sends")
    val TILE_CONNECTIONS: String get() = localized("conexões", "connections")
    val TILE_HIDDEN: String get() = localized("dados ocultos", "hidden values")
    val TILE_HIDDEN_SUB: String get() = localized("antes de sair do Mac", "before leaving the Mac")
    val TILE_NEUTRALIZED: String get() = localized("instruções neutralizadas", "neutralized instructions")
    val TILE_NEUTRALIZED_SUB: String get() = localized("em arquivos e notas", "in files and notes")

    /**
     * The footer for the self-recording category. ALWAYS_ON below is the same rule in two words
     * and is reused by describe.
     */
    val SELF_FOOTER: String get() = localized(
        "O próprio registro fica sempre ligado: ligar ou desligar uma categoria, as limpezas e as exportações também viram linhas.",
        "The record itself is always on: turning a category on or off, cleanups and exports also become lines.",
    )
    val ALWAYS_ON: String get() = localized("Sempre ligado.", "Always on.")
    val DOWNLOADS_ROW: String get() = localized("Downloads de modelos", "Model downloads")
    /**
     * The fixed value shown for model downloads in the overview's storage table.
     */
    val DOWNLOADS_VALUE: String get() = localized(
        "Só o tamanho e o SHA-256",
        "Only the size and the SHA-256",
    )
    /**
     * Column headers for the destinations table. The purpose column is filled by purpose and the
     * turned-on column by where.
     */
    val COLUMN_DESTINATION: String get() = localized("Destino", "Destination")
    val COLUMN_PURPOSE: String get() = localized("Para quê", "What for")
    val COLUMN_WHERE: String get() = localized("Ligado em", "Turned on in")

    val CHAT_SETTINGS: String get() = localized("Chat da auditoria", "Audit chat")
    val CHAT_SCOPE: String get() = localized("O que pode ir para o modelo", "What can go to the model")
    /**
     * Tells the user that a cloud chat question is recorded like any other AI send. The label it
     * quotes matches function("audit-chat").
     */
    val CHAT_SETTINGS_FOOTER: String get() = localized(
        "O chat responde sobre a auditoria citando as linhas de onde tirou cada coisa. Com um modelo no seu Mac, nada sai dele. Com um modelo na nuvem, cada pergunta vira um envio à IA e aparece aqui como “Chat da auditoria”, com tudo o que foi. O chat só lê: nunca muda nem apaga o registro.",
        "The chat answers about the audit citing the lines each thing came from. With a model on your Mac, nothing leaves it. With a cloud model, each question becomes an AI send and shows up here as “Audit chat”, with everything that went. The chat only reads: it never changes or erases the record.",
    )
    val EXPORT_ERASE: String get() = localized("Exportar e apagar", "Export and erase")

    val RECORDS: String get() = localized("Registros", "Records")
    val REFERENCE: String get() = localized("Referência", "Reference")

    val SEARCH_ALL: String get() = localized("Buscar em tudo", "Search everything")
    val SEARCH_PROMPTS: String get() = localized("Buscar nos prompts", "Search the prompts")
    val SEARCH_NETWORK: String get() = localized("Buscar host ou caminho", "Search host or path")

    val ACTIONS: String get() = localized("Ações da IA", "AI actions")
    val ALERTS: String get() = localized("Alertas", "Alerts")
    val NETWORK_ALL: String get() = localized("Todas", "All of them")
    val NETWORK_AI: String get() = localized("IA", "AI")
    val NETWORK_OTHER: String get() = localized("Outras", "Others")
    val PROMPTS_APP: String get() = localized("Do app", "From the app")
    val PROMPTS_USER: String get() = localized("Seus", "Yours")
    val PROMPTS_CAPTION: String get() = localized(
        "Todas as instruções que o app pode mandar a uma IA, com o texto inteiro e a versão.",
        "Every instruction the app can send to an AI, with the whole text and the version.",
    )

    val TODAY: String get() = localized("Hoje", "Today")
    val YESTERDAY: String get() = localized("Ontem", "Yesterday")

    val SEND_CHIP: String get() = localized("Envio à IA", "AI send")
    val ASK_ABOUT: String get() = localized("Perguntar sobre este envio", "Ask about this send")
    val ASK_LINE: String get() = localized("Perguntar sobre esta linha", "Ask about this line")
    val PROVIDER: String get() = localized("Provedor", "Provider")
    val EFFORT: String get() = localized("Esforço e saída", "Effort and output")
    val SENT: String get() = localized("Enviado", "Sent")
    val RECEIVED: String get() = localized("Recebido", "Received")
    val HIDDEN_SHORT: String get() = localized("Ocultos", "Hidden")
    val SUSPECT: String get() = localized("Instruções suspeitas", "Suspicious instructions")
    val NONE_LOWER: String get() = localized("nenhuma", "none")

    val INSTRUCTIONS_CAPTION: String get() = localized(
        "O prompt de sistema exato que saiu, em peças, na ordem em que foram juntadas. Cada peça diz de onde veio.",
        "The exact system prompt that went out, in pieces, in the order they were joined. Each piece says where it came from.",
    )
    val DATA_CAPTION: String get() = localized(
        "Cada pedaço que foi junto com o pedido, com a origem. Os marcadores mostram onde o Aparte ocultou um dado antes de sair.",
        "Each piece that went with the request, with its origin. The placeholders show where Aparte hid a value before it left.",
    )
    val RESPONSE_CAPTION: String get() = localized(
        "A resposta como chegou do provedor, com os marcadores. No app, o Aparte trocou os marcadores pelos valores reais; esses valores não ficam guardados aqui.",
        "The response as it came from the provider, with the placeholders. In the app, Aparte swapped the placeholders for the real values; those values are not kept here.",
    )
    val NETWORK_CAPTION: String get() = localized(
        "As conexões que este envio abriu. Cabeçalhos e corpo completos ficam na Rede, ligados a esta ficha pelo id de rastreio.",
        "The connections this send opened. Full headers and body are in Network, linked to this record by the trace id.",
    )
    val OPEN_IN_NETWORK: String get() = localized("Abrir na Rede", "Open in Network")

    val REQUEST: String get() = localized("Pedido", "Request")
    val OPEN_LINE: String get() = localized("Abrir", "Open")
    val CLOSE_CHAT: String get() = localized("Fechar o chat", "Close the chat")
    val CHAT_ATTACHED_CHIP: String get() = localized("Anexado ao chat", "Attached to the chat")
    val CHAT_CITED_CHIP: String get() = localized("Citado", "Cited")
    val ATTACHED_PREFIX: String get() = localized("Anexado", "Attached")
    val REMOVE_ATTACHMENT: String get() = localized("Tirar o anexo", "Remove the attachment")
    /**
     * The list is built anew on every read, so each suggestion follows the current language.
     * Callers should not hold on to one copy expecting it to change.
     */
    val SUGGESTIONS: List<String>
        get() = listOf(
            localized(
                "Algum destino fora da lista recebeu dados?",
                "Did any destination outside the list get data?",
            ),
            localized(
                "Algum prompt mudou de versão este mês?",
                "Did any prompt change version this month?",
            ),
            localized(
                "Quais envios usaram a minha memória?",
                "Which sends used my memory?",
            ),
            localized(
                "O que a IA mudou nas minhas notas?",
                "What did the AI change in my notes?",
            ),
        )
    val OVERVIEW_CAPTION: String get() = localized(
        "Cada número abre a lista de onde saiu.",
        "Each number opens the list it came from.",
    )
    val FUNCTION_SUB: String get() = localized(
        "Qual parte do app chamou a IA. Um pedido seu pode virar mais de um envio, como a busca do Chat.",
        "Which part of the app called the AI. One request of yours can become more than one send, like the Chat search.",
    )
    val SETTING_SUB: String get() = localized(
        "O que saiu sem um clique seu, e o ajuste que fez isso. Cada um se desliga em Ajustes › IA.",
        "What went out without a click of yours, and the setting behind it. Each one is turned off in Settings › AI.",
    )
    /**
     * The placeholder in the example is literal text shown to the user, not a value taken from a
     * real row.
     */
    val HIDDEN_SUB: String get() = localized(
        "Trocados por marcadores como [EMAIL_1]. Os valores reais nunca saíram do Mac.",
        "Swapped for placeholders like [EMAIL_1]. The real values never left the Mac.",
    )
    val MODEL_SUB: String get() = localized(
        "Os modelos que receberam envios no período.",
        "The models that got sends in the period.",
    )
    val MOST_SUB: String get() = localized(
        "Notas e reuniões que entraram em mais envios, inteiras ou em trechos.",
        "Notes and meetings that went into the most sends, whole or in excerpts.",
    )
    val INJECTIONS: String get() = localized(
        "Instruções escondidas neutralizadas",
        "Hidden instructions neutralized",
    )
    /**
     * Explains the neutralized-instruction counts shown next to INJECTIONS and TILE_NEUTRALIZED.
     */
    val INJECTIONS_SUB: String get() = localized(
        "Textos que tentavam dar ordens à IA. O Aparte marcou cada um como citação antes de enviar, e a IA foi avisada para ignorar.",
        "Texts that tried to give the AI orders. Aparte marked each one as a quote before sending, and the AI was told to ignore it.",
    )
    val VIEW_SENDS: String get() = localized("Ver os envios", "See the sends")
    val VIEW: String get() = localized("Ver", "See")
    val COST_SUB: String get() = localized("pelos preços de tabela", "at list prices")
    val COPY_CURL: String get() = localized("Copiar como cURL", "Copy as cURL")

    val OUTGOING: String get() = localized("Saída", "Outgoing")
    val INCOMING_BADGE: String get() = localized("ENTRADA", "INCOMING")
    val BROWSER_BADGE: String get() = localized("NAVEGADOR", "BROWSER")
    val HTTP_STATUS: String get() = localized("Resposta HTTP", "HTTP status")
    val OPENED_BY: String get() = localized("Quem abriu", "Opened by")
    val STORED: String get() = localized("Conteúdo guardado", "Stored content")
    val STORED_FULL: String get() = localized("Corpo guardado, criptografado", "Body stored, encrypted")
    val STORED_NONE: String get() = localized("Só os metadados", "Metadata only")
    val TRACKING: String get() = localized("Rastreio", "Tracing")
    val OPEN_RECORD: String get() = localized("Abrir a ficha", "Open the record")
    val IN_CHAIN: String get() = localized("na cadeia", "in the chain")
    val COPY_TEXT: String get() = localized("Copiar o texto", "Copy the text")
    val VIEW_SENDS_WITH: String get() = localized("Ver os envios com ele", "See the sends with it")

    /**
     * States that a prompt's version is the hash of its text. PROMPT_VERSION is the label for that
     * value.
     */
    val PROMPT_FOOTER: String get() = localized(
        "Este é o texto que sai, palavra por palavra. Nos envios, ele aparece como uma peça do prompt de sistema, ao lado do tipo, da memória e dos avisos. A versão é o hash do texto.",
        "This is the text that goes out, word for word. In the sends, it shows up as one piece of the system prompt, next to the type, the memory and the notices. The version is the hash of the text.",
    )
    val NOT_USED: String get() = localized("não usado", "not used")

    /**
     * Days are listed from Monday to Sunday, so callers of day must pass 0 for Monday and 6 for
     * Sunday. The list is split from one comma-separated pair, and since it is a getter it follows
     * the current language.
     */
    private val weekdays: List<String>
        get() = localized(
            "segunda,terça,quarta,quinta,sexta,sábado,domingo",
            "Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday",
        ).split(',')

    /**
     * Months are listed from January to December, so the month argument of day is a zero-based
     * index: 0 is January and 11 is December. An index outside 0 to 11 throws from the list
     * lookup.
     */
    private val months: List<String>
        get() = localized(
            "janeiro,fevereiro,março,abril,maio,junho,julho,agosto,setembro,outubro,novembro,dezembro",
            "January,February,March,April,May,June,July,August,September,October,November,December",
        ).split(',')

    /// "Hoje · terça, 2 de abril" / "Ontem · segunda, 1 de abril".
    /// `ago` is how many days before today the line is.
    fun day(weekday: Int, day: Int, month: Int, ago: Long): String {
        // Portuguese puts the day before the month with "de", and English puts the month first.
        // Neither form carries a year.
        val body = localized(
            "${weekdays[weekday]}, $day de ${months[month]}",
            "${weekdays[weekday]}, ${months[month]} $day",
        )
        // Today and yesterday are put in front of the body and leave the weekday as it is, so
        // Portuguese reads "Hoje · terça, 2 de abril". Any other ago capitalizes the first letter,
        // which turns "terça" into "Terça" and changes nothing in English.
        return when (ago) {
            0L -> "$TODAY · $body"
            1L -> "$YESTERDAY · $body"
            else -> body.replaceFirstChar { it.uppercase() }
        }
    }

    /// "Hoje, 09:04" / "Ontem, 16:40" / a date in full.
    fun moment(ago: Long, date: String, clock: String): String = when (ago) {
        // ago is compared as a Long. 0 and 1 replace the date with the today or yesterday word,
        // and any other value, including a negative one, uses the passed date. momentLower builds
        // on this result.
        0L -> "$TODAY, $clock"
        1L -> "$YESTERDAY, $clock"
        else -> "$date, $clock"
    }

    /// Like moment, with "hoje" and "ontem" lowercased: "hoje, 09:04".
    fun momentLower(ago: Long, date: String, clock: String): String =
        moment(ago, date, clock).replaceFirstChar { if (ago <= 1) it.lowercase() else it.toString() }

    /// "17 em 90 dias" / "17 in 90 days".
    fun inDays(count: Int, days: Int): String = localized(
        "${LocalNumbers.grouped(count.toLong())} em $days dias",
        "${LocalNumbers.grouped(count.toLong())} in $days days",
    )

    /// "2.375 linhas em 30 dias".
    fun linesInDays(count: Long, days: Int): String = localized(
        "${LocalNumbers.grouped(count)} linhas em $days dias",
        "${LocalNumbers.grouped(count)} lines in $days days",
    )

    /// "1,8 M", "72 mil", "972".
    fun compact(value: Long): String = when {
        // Millions show one decimal through LocalNumbers, so 1,800,000 gives "1.8 M" in
        // LocalNumbers' own format. From 10,000 up to just under a million, the thousands count is
        // shown.
        value >= 1_000_000 -> LocalNumbers.oneDecimal(value / 1_000_000.0) + " M"
        // value / 1000 is Long division and drops the remainder, so 72,999 reads "72 mil" or
        // "72K". Below 10,000 the full grouped number is shown, so 9,999 stays as it is. Negative
        // values also fall to the grouped branch.
        value >= 10_000 -> localized(
            LocalNumbers.grouped(value / 1000) + " mil",
            "${value / 1000}K",
        )
        else -> LocalNumbers.grouped(value)
    }

    /// "~US$ 0,05", marked as an estimate.
    fun costShort(micros: Long): String {
        // Rounds millionths of a dollar to whole cents: micros / 10,000 gives cents. For example,
        // 54,000,000 gives 5,400 cents and "~US$ 54.00", and 50,000 gives "~US$ 0.05". An exact
        // half such as 25,000 rounds to the even 2 cents.
        val cents = kotlin.math.round(micros / 10_000.0).toLong()
        val whole = cents / 100
        // The cent part is padded to two digits, so 5 cents reads "0.05" and not "0.5". cost above
        // keeps four places where this keeps two.
        val frac = (cents % 100).toString().padStart(2, '0')
        val sep = localized(",", ".")
        return "~US$ $whole$sep$frac"
    }

    /// "1,8 M tokens · ~US$ 54,00 · 14 dados ocultos".
    fun aiSummary(overview: AuditOverview): String =
        localized(
            "${compact(overview.tokens)} tokens · ${costShort(overview.costMicros)} · ${overview.hidden} dados ocultos",
            "${compact(overview.tokens)} tokens · ${costShort(overview.costMicros)} · ${overview.hidden} hidden values",
        )

    /// "4 destinos · 2 bloqueadas · 0 falhas".
    fun networkSummary(overview: AuditOverview): String = localized(
        "${overview.hosts} destinos · ${overview.blocked} bloqueadas · ${overview.failures} ${if (overview.failures == 1) "falha" else "falhas"}",
        "${overview.hosts} destinations · ${overview.blocked} blocked · ${overview.failures} failed",
    )

    /// "2 do app · 5 seus".
    fun promptsCount(app: Int, user: Int): String =
        localized("$app do app · $user seus", "$app from the app · $user yours")

    /// "Pesquisar · 4". The group header with its size.
    fun group(name: String, count: Int): String = "$name · $count"

    /// "1 oculto" / "14 ocultos".
    fun hiddenCount(count: Int): String =
        localized(
            if (count == 1) "1 oculto" else "$count ocultos",
            if (count == 1) "1 hidden" else "$count hidden",
        )

    /// The automatic banner, with the named setting when there is one.
    fun automaticLine(setting: String?): String = when (setting) {
        // A null setting gives the generic banner. Any non-null text, even an empty one, is quoted
        // inside the longer sentence.
        null -> localized(
            "Automático: saiu sem um clique seu.",
            "Automatic: it went out without a click of yours.",
        )
        else -> localized(
            "Automático: saiu sem um clique seu, pelo ajuste “$setting”.",
            "Automatic: it went out without a click of yours, by the “$setting” setting.",
        )
    }

    /**
     * The asked-by-user banner, used where automaticLine is not. It pairs with the YOU_ASKED label
     * that trigger returns.
     */
    val ASKED_LINE: String get() = localized(
        "Você pediu: este envio saiu de uma ação sua no app.",
        "You asked: this send came from an action of yours in the app.",
    )

    /// "Concluído em 4,2 s".
    fun statusIn(status: AiStatus, ms: Long): String =
        localized("${status(status)} em ${duration(ms)}", "${status(status)} in ${duration(ms)}")

    /// "4.204 caracteres em 4 pedaços".
    fun sentIn(chars: Long, pieces: Int): String = localized(
        "${LocalNumbers.grouped(chars)} caracteres em $pieces ${if (pieces == 1) "pedaço" else "pedaços"}",
        "${LocalNumbers.grouped(chars)} characters in $pieces ${if (pieces == 1) "piece" else "pieces"}",
    )

    /// "17 usos" / "17 uses".
    fun usesShort(count: Int): String =
        localized(if (count == 1) "1 uso" else "$count usos", if (count == 1) "1 use" else "$count uses")

    /// "Em 90 dias" / "In 90 days".
    fun inPeriod(days: Int): String = localized("Em $days dias", "In $days days")

    /// "14 cabeçalhos" / "14 headers".
    fun headers(count: Int): String =
        localized(if (count == 1) "1 cabeçalho" else "$count cabeçalhos", if (count == 1) "1 header" else "$count headers")

    /// "447 automáticos".
    fun tileSendsSub(overview: AuditOverview): String =
        localized("${overview.automatic} automáticos", "${overview.automatic} automatic")

    /// "para 4 destinos".
    fun tileHosts(hosts: Int): String =
        localized("para $hosts destinos", "to $hosts destinations")

    /// "447 automáticos · 31 a seu pedido".
    fun sendsSub(overview: AuditOverview): String = localized(
        "${overview.automatic} automáticos · ${overview.asked} a seu pedido",
        "${overview.automatic} automatic · ${overview.asked} asked by you",
    )

    /// "1,7 M de entrada, 1,3 M do cache · 41 mil de saída".
    fun tokensSub(overview: AuditOverview): String = localized(
        "${compact(overview.inputTokens)} de entrada, ${compact(overview.cachedTokens)} do cache · ${compact(overview.outputTokens)} de saída",
        "${compact(overview.inputTokens)} in, ${compact(overview.cachedTokens)} cached · ${compact(overview.outputTokens)} out",
    )

    /// "em 14 envios, antes de sair do Mac".
    fun hiddenSub(overview: AuditOverview): String =
        localized("em ${uses(overview.hiddenSends)}, antes de sair do Mac", "in ${uses(overview.hiddenSends)}, before leaving the Mac")

    /// "para 7 destinos, 2 bloqueadas".
    fun connectionsSub(overview: AuditOverview): String =
        localized("para ${overview.hosts} destinos, ${overview.blocked} bloqueadas", "to ${overview.hosts} destinations, ${overview.blocked} blocked")

    /// "Outras 8 funções".
    fun others(count: Int): String =
        localized("Outras $count funções", "$count other functions")

    /// "Período: últimos 30 dias".
    fun periodChip(days: Int): String =
        localized("Período: últimos $days dias", "Period: last $days days")

    /// "Chat da auditoria · llama3.2 local"
    fun chatWho(model: String): String = CHAT_SETTINGS + " · " + model

    /// "Nada saiu do Mac: respondido por llama3.2 local."
    fun egress(model: String, local: Boolean): String =
        if (local) {
            // The local flag alone picks the text, and the model name is put in as passed.
            localized("Nada saiu do Mac: respondido por $model.", "Nothing left the Mac: answered by $model.")
        } else {
            localized(
                "Saiu do Mac como um envio à IA: respondido por $model.",
                "Left the Mac as an AI send: answered by $model.",
            )
        }

    /// "Abrir a ficha: Termos da busca"
    fun linkedSend(function: String): String = OPEN_RECORD + ": " + function

    /// The setting that switches this destination's traffic off, or "—"
    /// where the app has no switch of its own.
    fun where(purpose: DestinationPurpose): String = when (purpose) {
        // Tells where each destination's traffic is switched off. The AI, local-model and
        // user-connection purposes all point to Settings › AI. The `when` has no else branch, so a
        // new DestinationPurpose also needs a case here.
        DestinationPurpose.AI, DestinationPurpose.LOCAL, DestinationPurpose.CONNECTION ->
            localized("Ajustes › IA", "Settings › AI")
        DestinationPurpose.ACCOUNTS, DestinationPurpose.CALENDAR ->
            localized("Ajustes › Contas", "Settings › Accounts")
        // These two purposes have no switch of their own in the app, so a dash is shown.
        DestinationPurpose.FIREBASE, DestinationPurpose.SITE -> "—"
        DestinationPurpose.USAGE -> localized("Ajustes › Privacidade", "Settings › Privacy")
        DestinationPurpose.MODELS -> localized("Ajustes › Modelos de fala", "Settings › Speech Models")
        DestinationPurpose.PURCHASES -> localized("Ajustes › Assinatura", "Settings › Subscription")
    }

    /// One line on what each category records.
    fun describe(category: AuditCategory): String = when (category) {
        // Each line states what a category's rows hold. This text should change whenever what the
        // category records changes, so the settings screen stays accurate.
        AuditCategory.AI -> localized("O pedido inteiro, o prompt, a resposta e o que foi ocultado.", "The whole request, the prompt, the response and what was hidden.")
        AuditCategory.NETWORK -> localized("Cada conexão, com cabeçalhos, corpo e tempo.", "Each connection, with headers, body and time.")
        AuditCategory.AI_ACTIONS -> localized("Mudanças em notas e na memória, e comandos.", "Changes to notes and memory, and commands.")
        AuditCategory.MICROPHONE -> localized("Quando cada captura começou, pausou e parou.", "When each capture started, paused and stopped.")
        AuditCategory.ACCOUNTS -> localized("Login, tokens renovados e chaves de API.", "Sign-in, refreshed tokens and API keys.")
        AuditCategory.SUSPICIOUS -> localized("Instruções escondidas em arquivos e notas.", "Instructions hidden in files and notes.")
        // The self-recording category shows the shared ALWAYS_ON text instead of a description, as
        // it cannot be turned off.
        AuditCategory.AUDIT -> ALWAYS_ON
        AuditCategory.SECURITY -> localized("Desbloqueios, PIN, notas trancadas e cópias.", "Unlocks, PIN, locked notes and copies.")
        AuditCategory.SYNC -> localized("O que subiu e desceu, sempre criptografado.", "What went up and came down, always encrypted.")
        AuditCategory.USAGE -> localized("Cada evento enviado e as flags recebidas.", "Each event sent and the flags received.")
        AuditCategory.FILES -> localized("Arquivos lidos e o que saiu por exportação.", "Files read and what left by export.")
        AuditCategory.DOWNLOADS -> localized("Modelos baixados e versões do app.", "Models downloaded and app versions.")
        AuditCategory.PURCHASES -> localized("Compras, restaurações e o direito de uso.", "Purchases, restores and the entitlement.")
        AuditCategory.PERMISSIONS -> localized("Quando o app pediu cada permissão.", "When the app asked for each permission.")
    }

    /// The short word for each destination key; unknown keys show as they are.
    fun badge(key: String): String = when (key) {
        "anthropic", "openai_compatible" -> NETWORK_AI
        "model_download" -> localized("Modelos", "Models")
        "firebase_installations" -> localized("Identificação", "Installation")
        "firebase" -> localized("Identificação", "Installation")
        "analytics" -> localized("Dados de uso", "Usage data")
        "oauth" -> localized("Contas", "Accounts")
        "oauth_login" -> localized("Contas", "Accounts")
        "oauth_return" -> localized("Contas", "Accounts")
        "calendar_google" -> localized("Agenda", "Calendar")
        "calendar_microsoft" -> localized("Agenda", "Calendar")
        else -> key
    }

    /// "1,8 MB de 256,0 MB · 3.222 registros".
    fun spaceSince(used: Long, limit: Long, events: Long): String =
        usage(used, limit) + " · " + events(events)

    /**
     * A function rather than a getter, but it is resolved through localized on each call in the
     * same way.
     */
    fun eraseFooter(): String = localized(
        "A exportação sai em JSONL e, para a rede, também em HAR, que abre nas ferramentas de desenvolvedor do navegador. Com a frase, o arquivo só abre aqui, em “Abrir uma exportação…”, e a frase não fica guardada. Apagar o registro deixa uma linha dizendo que ele foi apagado.",
        "The export comes out in JSONL and, for the network, also in HAR, which opens in the browser's developer tools. With a passphrase the file only opens here, in “Open an Export…”, and the passphrase is not stored. Erasing the record leaves one line saying it was erased.",
    )

    /// A masked secret shows the tail kept after the dots; a bare mask reads "••••".
    fun secret(value: String): String =
        if (AuditSecrets.masked(value)) {
            // removePrefix strips the leading mask if it is there and otherwise leaves the value
            // unchanged, so a masked value with other leading text keeps that text. For example,
            // "••••a1b2" gives the tail "a1b2" and the line "•••• ends in a1b2".
            val tail = value.removePrefix("••••")
            // A mask with nothing after it shows only the dots, so the sentence never ends in an
            // empty tail.
            if (tail.isEmpty()) "••••"
            else localized("•••• termina em $tail", "•••• ends in $tail")
        } else {
            // A value that AuditSecrets.masked does not accept is returned exactly as given.
            value
        }
}
