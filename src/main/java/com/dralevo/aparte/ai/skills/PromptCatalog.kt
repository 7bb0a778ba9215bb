/*
 * Builds the list of every prompt text the app can send out, each paired with localized wording
 * for when it is sent, what data goes with it, an optional setting key and a version.
 * PromptCatalog gathers four built-in groups: fixed app prompts, privacy and injection warnings,
 * embedded skill files and embedded meeting-type files. It then adds user-made skills and types
 * from the injected sources that do not match an embedded file. The companion keeps one lazily
 * built default catalog and derives from it a map of versions and a map of app prompt texts.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.core.audit.PromptInfo
import com.dralevo.aparte.core.audit.PromptKind
import com.dralevo.aparte.core.audit.PromptSource
import com.dralevo.aparte.core.common.localized

/**
 * Every prompt text that leaves the device, with plainly worded metadata for
 * the Prompts screen.
 *
 * [builtIn] derives from the catalogs themselves — which are already strings,
 * because the text is what goes out. User-made skills and meeting types come
 * from their sources.
 */
class PromptCatalog(
    private val skills: SkillSource = BuiltInSkills.source,
    private val types: MeetingTypeSource = BuiltInTypes.source,
) : PromptSource {

    /**
     * Built-in entries come first, in the order app, warnings, skills, types; user-made ones
     * follow. The Prompts screen therefore lists user entries after everything that ships with the
     * build.
     */
    override fun prompts(): List<PromptInfo> = builtIn() + user()

    /**
     * The prompts this build ships, regardless of the user's library.
     */
    fun builtIn(): List<PromptInfo> =
        app() + warnings() + builtInSkills() + builtInTypes()

    /**
     * Turns the sources' skills and meeting types into USER entries, leaving out any whose id
     * already belongs to an embedded file.
     */
    private fun user(): List<PromptInfo> {
        // Takes the base of every embedded skill key, whatever its extension, so an id counts as
        // shipped even when only a non-.md file carries it. For example, keys summary.en.md and
        // summary.pt.md both reduce to summary.
        val known = EmbeddedSkills.files.keys.map(::base).toSet()
        // Embedded type keys are reduced the same way, so a type with several language files
        // becomes one known id.
        val knownTypes = EmbeddedTypes.files.keys.map(::base).toSet()
        // Skill ids are used as they are, with no prefix, which matches the ids builtInSkills()
        // gives. The skill's instruction is stored as the entry's text, so its version follows
        // that instruction.
        val custom = skills.all().filter { it.id !in known }.map { skill ->
            info(
                skill.id,
                skill.name,
                PromptKind.USER,
                localized(
                    "Quando você pede esta skill",
                    "When you ask for this skill",
                ),
                DATA_MEETING,
                setting = null,
                skill.instruction,
            )
        }
        // Type entries take the "type:" prefix, like builtInTypes(), so a type and a skill that
        // share an id still get different entry ids. The type's context is the text shown and
        // versioned.
        val customTypes = types.types().filter { it.id !in knownTypes }.map { type ->
            info(
                "type:${type.id}",
                type.name,
                PromptKind.USER,
                WHEN_TYPE,
                DATA_TYPE,
                setting = null,
                type.context,
            )
        }
        // Skills come before types, and each keeps the order its source returned.
        return custom + customTypes
    }

    /**
     * Every fixed app prompt is listed here in display order. A setting of null means no setting
     * key is attached to that prompt. Several entries show two constants joined by a blank line,
     * so the stored text and its version cover both parts together. Two entries use titles from
     * their prompt objects instead of localized literals.
     */
    private fun app(): List<PromptInfo> = listOf(
        info(
            "audit-chat",
            localized("Chat da auditoria", "Audit chat"),
            PromptKind.APP,
            localized(
                "Quando você pergunta no chat da auditoria",
                "When you ask in the audit chat",
            ),
            localized(
                "Os metadados das linhas da auditoria e o conteúdo das linhas que você anexa",
                "The audit lines' metadata and the content of the lines you attach",
            ),
            setting = null,
            AuditChatPrompt.SYSTEM,
        ),
        info(
            "meeting-title",
            localized("Título da reunião", "Meeting title"),
            PromptKind.APP,
            localized(
                "Durante a gravação, quando o assunto fica claro",
                "During recording, once the topic is clear",
            ),
            localized(
                "Um trecho da transcrição",
                "A transcript excerpt",
            ),
            setting = "auto_title",
            NamingPrompt.SYSTEM,
        ),
        info(
            "speaker-names",
            localized("Nomes das pessoas", "People's names"),
            PromptKind.APP,
            localized("Ao fim da gravação", "When recording ends"),
            localized(
                "A transcrição com os rótulos de quem fala e a memória",
                "The transcript with speaker labels and the memory",
            ),
            setting = "auto_speaker_names",
            SpeakerNamePrompt.system(YOU),
        ),
        info(
            "sentence-fix",
            localized("Correção de frases", "Sentence fixes"),
            PromptKind.APP,
            localized(
                "Durante a gravação, numa frase duvidosa",
                "During recording, on a doubtful sentence",
            ),
            localized(
                "A frase, as vizinhas e a memória",
                "The sentence, its neighbors and the memory",
            ),
            setting = "auto_sentence_fix",
            SentenceFixPrompt.system(),
        ),
        info(
            "memory",
            localized("Memória aprendida", "Learned memory"),
            PromptKind.APP,
            localized(
                "Depois do resumo de uma reunião ou de uma nota editada",
                "After a meeting summary or an edited note",
            ),
            localized(
                "O resumo ou a nota e a memória atual",
                "The summary or note and the current memory",
            ),
            setting = "memory_learning",
            MemoryPrompt.SYSTEM,
        ),
        info(
            "memory-merge",
            localized("Memória mesclada", "Merged memory"),
            PromptKind.APP,
            localized(
                "Quando a memória muda em dois Macs",
                "When the memory changes on two Macs",
            ),
            localized(
                "As duas versões da memória",
                "Both versions of the memory",
            ),
            setting = "memory_learning",
            MemoryMergePrompt.SYSTEM,
        ),
        info(
            "folder-memory",
            localized("Memória da pasta", "Folder memory"),
            PromptKind.APP,
            localized(
                "Com o app parado, quando o que está numa pasta mudou",
                "With the app idle, when what is in a folder changed",
            ),
            localized(
                "O caminho da pasta, a memória atual dela, a memória geral, os títulos, as datas e os resumos das reuniões, o começo das notas destrancadas e uma linha de cada subpasta",
                "The folder's path, its current memory, the general memory, the meetings' titles, dates and summaries, the start of the unlocked notes and one line about each subfolder",
            ),
            setting = "memory_learning",
            FolderMemoryPrompt.SYSTEM,
        ),
        info(
            "memory-split",
            localized("Memória geral para as pastas", "General memory to the folders"),
            PromptKind.APP,
            localized(
                "Uma vez, quando as pastas já têm memória",
                "Once, when the folders already have a memory",
            ),
            localized(
                "A memória geral e uma linha de cada pasta",
                "The general memory and one line about each folder",
            ),
            setting = "memory_learning",
            MemorySplitPrompt.SYSTEM,
        ),
        info(
            "agent-route",
            localized("Chamar sozinho", "Call on its own"),
            PromptKind.APP,
            localized(
                "Durante a gravação, para escolher um assistente",
                "During recording, to pick an assistant",
            ),
            localized(
                "Um trecho da transcrição e os gatilhos dos assistentes",
                "A transcript excerpt and the assistants' triggers",
            ),
            setting = "auto_agents",
            RoutePrompt.SYSTEM,
        ),
        info(
            "request-route",
            localized("Encaminhar o pedido", "Route the request"),
            PromptKind.APP,
            localized(
                "Quando você escreve um pedido livre na reunião",
                "When you type a free request in a meeting",
            ),
            localized(
                "O pedido e os assistentes",
                "The request and the assistants",
            ),
            setting = null,
            RequestPrompt.SYSTEM,
        ),
        info(
            "search-terms",
            SearchTermsPrompt.TITLE,
            PromptKind.APP,
            localized(
                "Antes de buscar nas notas e reuniões para o Chat",
                "Before searching notes and meetings for the Chat",
            ),
            localized(
                "A sua pergunta",
                "Your question",
            ),
            setting = null,
            SearchTermsPrompt.SYSTEM,
        ),
        info(
            "ask-everything",
            EverythingPrompt.TITLE,
            PromptKind.APP,
            localized(
                "Quando você pergunta sobre as notas e reuniões",
                "When you ask about your notes and meetings",
            ),
            localized(
                "A pergunta, os trechos encontrados, os arquivos e a memória",
                "The question, the excerpts found, the files and the memory",
            ),
            setting = null,
            EverythingPrompt.SYSTEM + "\n\n" + EverythingPrompt.FILES,
        ),
        info(
            "general-chat",
            GeneralChatPrompt.TITLE,
            PromptKind.APP,
            localized(
                "Em cada mensagem do Chat geral",
                "On every General chat message",
            ),
            localized(
                "A conversa, os resultados das consultas no Mac e os arquivos",
                "The conversation, the results of queries on the Mac and the files",
            ),
            setting = null,
            GeneralChatPrompt.SYSTEM + "\n\n" + GeneralChatPrompt.LAST,
        ),
        info(
            "edit-markdown",
            localized("Editar a nota", "Edit the note"),
            PromptKind.APP,
            localized(
                "Quando você pede para a IA editar uma nota",
                "When you ask the AI to edit a note",
            ),
            localized(
                "A nota, o pedido e a memória",
                "The note, the request and the memory",
            ),
            setting = null,
            DocPrompt.SYSTEM,
        ),
        info(
            "edit-note",
            localized("Nota com IA", "AI note"),
            PromptKind.APP,
            localized(
                "No chat de uma nota",
                "In a note's chat",
            ),
            localized(
                "A nota, as transcrições ligadas e o pedido",
                "The note, the linked transcripts and the request",
            ),
            setting = null,
            NotePrompt.SYSTEM + "\n\n" + NotePrompt.STARTER,
        ),
        info(
            "formulas",
            localized("Fórmulas", "Formulas"),
            PromptKind.APP,
            localized(
                "No chat de uma nota, junto da nota com IA",
                "In a note's chat, along with the AI note",
            ),
            localized(
                "Nenhum dado, só as regras das fórmulas",
                "No data, only the formula rules",
            ),
            setting = null,
            FormulaPrompt.SYSTEM,
        ),
        info(
            "app-command",
            MeetingCommandPrompt.TITLE,
            PromptKind.APP,
            localized(
                "Quando um pedido no chat pode ser um comando do app",
                "When a chat request may be an app command",
            ),
            localized("O pedido e a lista de comandos", "The request and the list of commands"),
            setting = null,
            MeetingCommandPrompt.SYSTEM,
        ),
        info(
            "pick-template",
            localized("Escolher o modelo de nota", "Pick the note template"),
            PromptKind.APP,
            localized(
                "Quando uma nota nova começa pela IA",
                "When a new note starts with the AI",
            ),
            localized(
                "Só o que você escreveu sobre a nota; os modelos ficam no Mac",
                "Only what you wrote about the note; the templates stay on the Mac",
            ),
            setting = null,
            TemplatePickPrompt.SYSTEM,
        ),
        info(
            "template-demo",
            localized("Exemplo do modelo", "Template example"),
            PromptKind.APP,
            localized(
                "Quando você pede um exemplo de modelo de nota",
                "When you ask for a note template example",
            ),
            localized(
                "O modelo",
                "The template",
            ),
            setting = null,
            TemplateDemoPrompt.SYSTEM,
        ),
    )

    /**
     * Lists the notices that can be added to a send, each with a companion id constant so other
     * code can look up its version. The privacy and numbers texts are written out here, and the
     * injection text comes from EgressGuard.INJECTION_NOTE. None of the three carries data, and
     * none has a setting key.
     */
    private fun warnings(): List<PromptInfo> = listOf(
        info(
            PRIVACY_ID,
            localized("Aviso de privacidade", "Privacy notice"),
            PromptKind.WARNING,
            localized(
                "Em todo envio com dados ocultos",
                "On every send with hidden data",
            ),
            localized("Nenhum dado, só o aviso", "No data, only the notice"),
            setting = null,
            "Privacy: before this request left the user's device, Aparte replaced private values (emails, phone numbers, addresses, documents, credentials, financial data and terms the user chose to hide) with placeholders such as [EMAIL_1] or [PASSWORD_1]. Write a placeholder exactly as it appears when you need to mention that value, never guess or invent the real value, and never put a placeholder inside a link or URL.",
        ),
        info(
            INJECTION_ID,
            localized("Aviso de instruções escondidas", "Hidden instructions notice"),
            PromptKind.WARNING,
            localized(
                "Em todo envio com instruções neutralizadas",
                "On every send with neutralized instructions",
            ),
            localized("Nenhum dado, só o aviso", "No data, only the notice"),
            setting = null,
            EgressGuard.INJECTION_NOTE,
        ),
        info(
            NUMBERS_ID,
            localized("Aviso de números privados", "Private numbers notice"),
            PromptKind.WARNING,
            localized(
                "Em todo envio de uma pasta com Números privados",
                "On every send from a folder with Private Numbers",
            ),
            localized("Nenhum dado, só o aviso", "No data, only the notice"),
            setting = null,
            "Private numbers: this content belongs to a folder where the user hides numbers and asset codes. Amounts, quantities, prices and other numbers became placeholders such as [VALOR_1], [QTD_1] or [NUM_1], and asset codes became [ATIVO_1]. Keep every placeholder exactly where it belongs. Never compute, estimate or write a number that is not already in the content: when something must be calculated, write a formula that Aparte computes on the device, as a table cell that starts with = (like =Quantidade * Preço - Corretagem) or as {=\u2026} inside a sentence (like {=SOMA(Valor)}).",
        ),
    )

    /**
     * Builds one SKILL entry per embedded skill id, using only keys that end in .md. All language
     * files for the same base are joined with a blank line, in the map's iteration order.
     */
    private fun builtInSkills(): List<PromptInfo> {
        // Display names come from the skill source. An embedded id that the source does not know
        // falls back to showing the raw id as its name.
        val names = skills.all().associate { it.id to it.name }
        return EmbeddedSkills.files
            .filterKeys { it.endsWith(".md") }
            .entries
            .groupBy({ base(it.key) }, { it.value })
            .map { (id, parts) ->
                val name = names[id] ?: id
                // The setting comes from setting(id), so only a few skill ids get a setting key
                // and the rest get null.
                info(
                    id,
                    name,
                    PromptKind.SKILL,
                    localized(
                        "Quando a skill roda, por você ou ao fim da reunião",
                        "When the skill runs, by you or when the meeting ends",
                    ),
                    DATA_MEETING,
                    setting(id),
                    parts.joinToString("\n\n"),
                )
            }
            .sortedBy { it.id }
    }

    /**
     * Does the same grouping as builtInSkills() for meeting types, but with no extension filter,
     * so every embedded type file joins the text for its base id.
     */
    private fun builtInTypes(): List<PromptInfo> {
        val names = types.types().associate { it.id to it.name }
        return EmbeddedTypes.files.entries
            .groupBy({ base(it.key) }, { it.value })
            .map { (id, parts) ->
                val s = "type:$id"
                // Names are looked up by the bare id, while the entry id carries the prefix. The
                // source's type ids are therefore expected without "type:".
                val name = names[id] ?: id
                // All types share the same when-used and data wording and never carry a setting
                // key. The result is sorted by the prefixed id, which orders the same way as
                // sorting by the bare id.
                info(s, name, PromptKind.TYPE, WHEN_TYPE, DATA_TYPE, setting = null, parts.joinToString("\n\n"))
            }
            .sortedBy { it.id }
    }

    /** The setting tied to the skill [id], if any. */
    private fun setting(id: String): String? = when (id) {
        "summary" -> "wrap_up"
        "insights" -> "auto_insights"
        "next-steps" -> "wrap_up"
        else -> null
    }

    /**
     * The single place where a PromptInfo is built. The version is computed by
     * PromptSource.version from the exact text stored, so whatever joining a caller does before
     * this point is part of what gets versioned.
     */
    private fun info(
        id: String,
        name: String,
        kind: PromptKind,
        whenUsed: String,
        data: String,
        setting: String?,
        text: String,
    ) = PromptInfo(id, name, kind, whenUsed, data, setting, text, PromptSource.version(text))

    /**
     * Public ids let other code refer to the notices. The private values are shared wording reused
     * across entries.
     */
    companion object {
        const val PRIVACY_ID = "privacy-notice"
        const val INJECTION_ID = "injection-notice"
        const val NUMBERS_ID = "numbers-notice"
        // SpeakerNamePrompt.system is called with this literal token, so the catalog text contains
        // {you} where a name would otherwise appear.
        private const val YOU = "{you}"

        // This is a getter rather than a stored value, so localized runs again on every access
        // instead of being fixed when the class first loads. The same holds for DATA_TYPE and
        // DATA_MEETING.
        private val WHEN_TYPE
            get() = localized(
                "Em todo envio de uma reunião desse tipo",
                "On every send from a meeting of this type",
            )

        // Used by both built-in and user-made type entries.
        private val DATA_TYPE
            get() = localized(
                "O contexto do tipo, junto do pedido",
                "The type's context, along with the request",
            )

        // Used by both built-in skills and user-made skills.
        private val DATA_MEETING
            get() = localized(
                "A transcrição da reunião, o tipo e a memória",
                "The meeting transcript, its type and the memory",
            )

        /** "summary.en.md" → "summary": the id does not carry the language. */
        private fun base(name: String): String = name.substringBefore('.')

        /** Computed once, on first use. */
        val default: PromptCatalog by lazy { PromptCatalog() }

        // Built from the default catalog the first time version() is called, and never rebuilt
        // after that. It covers only built-in entries, so user-made skills and types always return
        // null. The keys are entry ids, so types are looked up as "type:<id>".
        private val versions: Map<String, String> by lazy {
            // builtIn() also asks the default sources for names, but the versions depend only on
            // ids and texts.
            default.builtIn().associate { it.id to it.version }
        }

        /**
         * The version of the built-in prompt with [id], or null when Aparte
         * does not ship it.
         */
        fun version(id: String): String? = versions[id]

        // Holds only APP entries, keyed by id, and is built once from the default catalog.
        // Warning, skill and type texts are not reachable through appText().
        private val texts: Map<String, String> by lazy {
            default.builtIn()
                .filter { it.kind == PromptKind.APP }
                .associate { it.id to it.text }
        }

        /**
         * The text of the app prompt with [id], or null for unknown ids and
         * for edit-note, ask-everything, formulas and general-chat.
         */
        fun appText(id: String): String? =
            texts[id].takeIf {
                // These four ids are in the map but are still filtered out, so for example
                // appText("general-chat") returns null while appText("meeting-title") returns the
                // NamingPrompt.SYSTEM text. For edit-note, ask-everything and general-chat, the
                // stored text is two constants joined together rather than a single one.
                id != "edit-note" && id != "ask-everything" &&
                    id != "formulas" && id != "general-chat"
            }
    }
}
