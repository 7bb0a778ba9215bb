package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.storage.FolderContents

/** The library's user-facing strings, in Portuguese and English. */
object LibraryStrings {
    /**
     * Declared with get(), so localized runs on every read instead of once when the object is
     * first used. The other strings here follow the same pattern.
     */
    val IMPORT get() = localized(
        pt = "Importar", en = "Import",
    )
    val IMPORT_UNGROUPED get() = localized(
        pt = "Importar sem pasta", en = "Import Without a Folder",
    )
    val UNDO_IMPORT get() = localized(
        pt = "Desfazer", en = "Undo",
    )

    /** The import menu entry that drops files into one folder, named by it. */
    fun importInto(folder: String) =
        localized(pt = "Importar em $folder", en = "Import into $folder")

    /**
     * What an import left behind: a single note is named by its source, more say how many,
     * followed by the folder it went into and the files it carried.
     */
    fun imported(notice: ImportNotice): String {
        // Only the page count decides the wording. A single page is named by its source, while
        // zero or several are counted, so an empty list reads "0 notes imported". For example, 3
        // pages into folder Work with 2 files gives "3 notes imported into Work, with 2 files".
        val pages = notice.pages.size
        val what = if (pages == 1) {
            localized(
                "Nota importada de ${notice.source}",
                "Note imported from ${notice.source}",
            )
        } else {
            localized("$pages notas importadas", "$pages notes imported")
        }
        // A null folder adds nothing, so the sentence ends at the count or the source.
        val folder = notice.folder?.let { name -> localized(" em $name", " into $name") }.orEmpty()
        // There is no trailing clause when the import carried no files. Exactly one uses the
        // singular, and any other count uses the plural.
        val kept = when (notice.files) {
            0 -> ""
            1 -> localized(", com 1 arquivo", ", with 1 file")
            else -> localized(", com ${notice.files} arquivos", ", with ${notice.files} files")
        }
        return "$what$folder$kept"
    }

    /** A recording in the list, with a filled dot in front when marked. */
    fun recording(marked: Boolean): String = if (marked) "● $RECORDING" else RECORDING

    /** An unstarted meeting, with a hollow dot in front when marked. */
    fun notStarted(marked: Boolean): String = if (marked) "○ $NOT_STARTED" else NOT_STARTED
    val EMPTY_TITLE get() = localized(
        pt = "Nenhuma reunião", en = "No Meetings",
    )
    val EMPTY_MESSAGE get() = localized(
        pt = "As reuniões gravadas aparecem aqui.", en = "Recorded meetings appear here.",
    )
    val SEARCH get() = localized(
        pt = "Buscar", en = "Search",
    )
    val FOLDERS get() = localized(
        pt = "Pastas", en = "Folders",
    )
    val LIST get() = localized(
        pt = "Reuniões", en = "Meetings",
    )
    val RESULTS_LIST get() = localized(
        pt = "Resultados da busca", en = "Search results",
    )
    val NO_RESULTS get() = localized(
        pt = "Nenhuma reunião encontrada", en = "No meetings found",
    )
    val INTERRUPTED get() = localized(
        pt = "interrompida", en = "interrupted",
    )
    /**
     * recording() puts "● " in front of this when marked, and notStarted() does the same with "○ "
     * for NOT_STARTED.
     */
    val RECORDING get() = localized(
        pt = "gravando", en = "recording",
    )

    /** A meeting created but never recorded. */
    val NOT_STARTED get() = localized(
        pt = "não iniciada", en = "not started",
    )

    /** The section heading for meetings that haven't started yet. */
    val NOT_STARTED_SECTION get() = localized(
        pt = "Não iniciadas", en = "Not Started",
    )
    val TODAY get() = localized(
        pt = "Hoje", en = "Today",
    )
    val YESTERDAY get() = localized(
        pt = "Ontem", en = "Yesterday",
    )

    /** The lowercase forms, for use inside a sentence. */
    val TODAY_LOWER get() = localized(
        pt = "hoje", en = "today",
    )
    val YESTERDAY_LOWER get() = localized(
        pt = "ontem", en = "yesterday",
    )
    val TRANSCRIPTION_ITEM get() = localized(
        pt = "Transcrição", en = "Transcription",
    )
    val TRANSCRIPTION_DETAIL get() = localized(
        pt = "Gravar e transcrever uma reunião", en = "Record and transcribe a meeting",
    )
    val PAGE_ITEM get() = localized(
        pt = "Nota", en = "Note",
    )
    val PAGE_DETAIL get() = localized(
        pt = "Um documento em Markdown que a IA ajuda a escrever",
        en = "A Markdown document the AI helps you write",
    )
    val FOLDER_ITEM get() = localized(
        pt = "Pasta", en = "Folder",
    )
    val FOLDER_DETAIL get() = localized(
        pt = "Para organizar reuniões e notas", en = "To organize meetings and notes",
    )

    /** The "New subfolder…" entry's detail, so it says *where* it drops. */
    fun subfolderDetail(name: String) = localized(
        pt = "Uma subpasta dentro de “$name”",
        en = "A subfolder inside “$name”",
    )
    val NEW_PAGE_TITLE get() = localized(
        pt = "Nova nota", en = "New Note",
    )
    val NEW_PAGE_LOOSE get() = localized(
        pt = "Sem pasta, na lista de hoje", en = "No folder, in today's list",
    )
    val PAGE_NAME get() = localized(
        pt = "Nome", en = "Name",
    )
    val PAGE_FOLDER get() = localized(
        pt = "Pasta", en = "Folder",
    )
    val PAGE_CREATE get() = localized(
        pt = "Criar nota", en = "Create Note",
    )
    val RENAME_PAGE_TITLE get() = localized(
        pt = "Renomear nota", en = "Rename note",
    )
    val PAGE_TITLE_FIELD get() = localized(
        pt = "Nome da nota", en = "Note name",
    )
    val DELETE_PAGE_MENU get() = localized(
        pt = "Apagar nota…", en = "Delete Note…",
    )
    val DELETE_PAGE_BODY get() = localized(
        pt = "A nota e o arquivo dela são apagados deste Mac. Não dá para desfazer.",
        en = "The note and its file are deleted from this Mac. This can't be undone.",
    )
    val PAGES_RESULTS get() = localized(
        pt = "Notas", en = "Notes",
    )
    val MEETINGS_RESULTS get() = localized(
        pt = "Reuniões", en = "Meetings",
    )

    /** The "new in" label for a group. */
    fun newIn(group: String) = localized(pt = "Novo em $group", en = "New in $group")

    /** Where a page lives, named by its group. */
    fun pageIn(group: String) = localized(pt = "Em $group", en = "In $group")

    /** A page as a screen reader reads it: title, kind, lock state and meta. */
    fun pageDescription(row: PageRow): String = listOfNotNull(
        row.title,
        PageTemplates.kindLabel(row.kind),
        LOCKED.takeIf { row.locked },
        row.meta,
    ).joinToString(", ")

    /** Marks a locked page. */
    val LOCKED get() = localized(
        pt = "trancada", en = "locked",
    )
    val THIS_WEEK get() = localized(
        pt = "Esta semana", en = "This week",
    )
    val RENAME_MENU get() = localized(
        pt = "Renomear…", en = "Rename…",
    )
    val DELETE_MENU get() = localized(
        pt = "Apagar…", en = "Delete…",
    )
    val RENAME_TITLE get() = localized(
        pt = "Renomear reunião", en = "Rename meeting",
    )
    val RENAME_FIELD get() = localized(
        pt = "Título da reunião", en = "Meeting title",
    )
    val RENAME_CONFIRM get() = localized(
        pt = "Renomear", en = "Rename",
    )
    val CONTEXT_MENU get() = localized(
        pt = "Contexto…", en = "Context…",
    )
    val NOTE_MENU get() = localized(
        pt = "Nova anotação…", en = "New Note…",
    )
    val TYPE_MENU get() = localized(
        pt = "Tipo de reunião…", en = "Meeting type…",
    )
    val TYPE_FIELD get() = localized(
        pt = "Tipo de reunião", en = "Meeting type",
    )
    val TYPE_BODY get() = localized(
        pt = "Os botões do assistente mudam para as skills do tipo, e a IA recebe a descrição dele. As respostas já geradas não mudam.",
        en = "The assistant buttons change to the type's skills, and the AI gets its description. Answers already generated don't change.",
    )
    /**
     * This reuses the common label, so changing the wording there changes this button too.
     * PLAN_CONFIRM, DELETE_CONFIRM and CANCEL work the same way.
     */
    val TYPE_CONFIRM get() = CommonStrings.SAVE

    /** The meeting type panel's title, named for the meeting. */
    fun typeTitle(title: String) = localized(
        pt = "Tipo de “$title”", en = "Type of “$title”",
    )
    val PLAN_MENU get() = localized(
        pt = "Plano da entrevista…", en = "Interview Plan…",
    )
    val PLAN_BODY get() = localized(
        pt = "Fica no Mac e vai ao provedor só junto com os pedidos à IA desta entrevista. Uma linha por item.",
        en = "It stays on the Mac and goes to the provider only with this interview's AI requests. One line per item.",
    )
    val PLAN_ROLE get() = localized(
        pt = "Vaga ou descrição", en = "Role or job description",
    )
    val PLAN_ROLE_PLACEHOLDER get() = localized(
        pt = "Dev Android sênior, squad Pagamentos…", en = "Senior Android developer, Payments squad…",
    )
    val PLAN_COMPETENCIES get() = localized(
        pt = "Competências a avaliar", en = "Competencies to assess",
    )
    /**
     * Newlines separate the sample entries, matching the one-line-per-item rule stated in
     * PLAN_BODY.
     */
    val PLAN_COMPETENCIES_PLACEHOLDER get() = localized(
        pt = "Kotlin\nArquitetura\nComunicação", en = "Kotlin\nArchitecture\nCommunication",
    )
    val PLAN_QUESTIONS get() = localized(
        pt = "Perguntas e tópicos", en = "Questions and topics",
    )
    val PLAN_QUESTIONS_PLACEHOLDER get() = localized(
        pt = "Fale de um app que você publicou\nComo você testa uma tela?",
        en = "Tell me about an app you shipped\nHow do you test a screen?",
    )
    val PLAN_COPY_FROM get() = localized(
        pt = "Copiar de outra entrevista", en = "Copy from another interview",
    )
    val PLAN_COPY_NONE get() = localized(
        pt = "Escolher…", en = "Choose…",
    )
    val PLAN_NOTICE get() = localized(
        pt = "Copiar aviso ao candidato", en = "Copy Notice for the Candidate",
    )
    val PLAN_CONFIRM get() = CommonStrings.SAVE

    /** The notice copied for the candidate. */
    val CANDIDATE_NOTICE get() = localized(
        pt = "Olá! Antes de começarmos: vou transcrever esta entrevista no meu computador para registrar as minhas anotações. A transcrição fica comigo e serve só para este processo seletivo. Tudo bem para você?",
        en = "Hi! Before we start: I'll transcribe this interview on my computer to keep my notes. The transcript stays with me and is used only for this hiring process. Is that OK with you?",
    )

    /** The panel that hosts the editor, named for the meeting it belongs to. */
    fun planTitle(title: String) = localized(
        pt = "Plano de “$title”", en = "Plan for “$title”",
    )
    val DELETE_CONFIRM get() = CommonStrings.DELETE
    val CANCEL get() = CommonStrings.CANCEL
    val DELETE_BODY get() = localized(
        pt = "A transcrição e as pessoas serão apagadas. Não dá para desfazer.",
        en = "The transcript and the people will be deleted. This can't be undone.",
    )

    /** The confirm for deleting a meeting that was never recorded. */
    val CANCEL_MEETING_CONFIRM get() = localized(
        pt = "Cancelar reunião", en = "Cancel Meeting",
    )
    val CANCEL_MEETING_KEEP get() = localized(
        pt = "Manter", en = "Keep",
    )
    val CANCEL_MEETING_BODY get() = localized(
        pt = "A reunião ainda não começou. Ela será apagada com o contexto, a preparação e as anotações. Não dá para desfazer.",
        en = "The meeting hasn't started yet. It will be deleted with its context, preparation and notes. This can't be undone.",
    )

    /** The question, named for the meeting it would remove. */
    fun cancelTitle(title: String) = localized(
        pt = "Cancelar “$title”?", en = "Cancel “$title”?",
    )

    /** The meeting menu's own name. */
    val MEETING_MENU get() = localized(
        pt = "Opções da reunião", en = "Meeting options",
    )
    val NO_GROUP get() = localized(
        pt = "Sem pasta", en = "No Folder",
    )
    val MOVE_MENU get() = localized(
        pt = "Mover para", en = "Move To",
    )
    val TOP_LEVEL get() = localized(
        pt = "Nível superior", en = "Top Level",
    )
    val NEW_SUBFOLDER_MENU get() = localized(
        pt = "Nova subpasta…", en = "New Subfolder…",
    )
    val NEW_GROUP_MENU get() = localized(
        pt = "Nova pasta…", en = "New Folder…",
    )
    val NEW_GROUP_TITLE get() = localized(
        pt = "Nova pasta", en = "New folder",
    )
    val RENAME_GROUP_TITLE get() = localized(
        pt = "Renomear pasta", en = "Rename folder",
    )
    val GROUP_FIELD get() = localized(
        pt = "Nome da pasta", en = "Folder name",
    )
    val GROUP_PLACEHOLDER get() = localized(
        pt = "Time Pagamentos, Entrevistas iOS…",
        en = "Payments team, iOS interviews…",
    )
    val GROUP_CREATE get() = localized(
        pt = "Criar", en = "Create",
    )
    val COLOR_MENU get() = localized(
        pt = "Cor", en = "Color",
    )
    val PRIVATE_NUMBERS_MENU get() = localized(
        pt = "Números privados", en = "Private Numbers",
    )

    /** A folder with private numbers because a folder above it has them on. */
    val PRIVATE_NUMBERS_INHERITED get() = localized(
        pt = "Números privados (pasta acima)", en = "Private Numbers (Folder Above)",
    )

    /** The strings order matches the palette's color indices. */
    private val colors
        get() = Language.pick(
            pt = listOf("Azul", "Laranja", "Verde", "Roxo", "Rosa", "Turquesa", "Amarelo", "Vermelho"),
            en = listOf("Blue", "Orange", "Green", "Purple", "Pink", "Teal", "Yellow", "Red"),
        )

    /** The spoken name of a group color by its index. */
    fun color(index: Int) = colors[index]
    val NO_COLOR get() = localized(
        pt = "Nenhuma", en = "None",
    )

    /** The menu item that makes the current folder the default landing for one type. */
    val TYPE_DEFAULT_MENU get() = localized(
        pt = "Pasta padrão do tipo", en = "Default Folder for Type",
    )
    val MOVE_UP_MENU get() = localized(
        pt = "Mover para cima", en = "Move Up",
    )
    val MOVE_DOWN_MENU get() = localized(
        pt = "Mover para baixo", en = "Move Down",
    )
    /**
     * The ellipsis marks a menu entry that opens a confirmation. The button that actually deletes,
     * DELETE_GROUP_CONFIRM, has none.
     */
    val DELETE_GROUP_MENU get() = localized(
        pt = "Apagar pasta…", en = "Delete Folder…",
    )
    val DELETE_GROUP_CONFIRM get() = localized(
        pt = "Apagar pasta", en = "Delete Folder",
    )

    /** The reveal chevron's two names, picked by what the click will do. */
    val EXPAND get() = localized(
        pt = "Expandir", en = "Expand",
    )
    val COLLAPSE get() = localized(
        pt = "Recolher", en = "Collapse",
    )

    /** What a collapsed folder says to a screen reader, beyond its name. */
    val COLLAPSED get() = localized(
        pt = "recolhido", en = "collapsed",
    )

    /** What a disabled "new recording here" says instead of doing nothing. */
    val RECORDING_BUSY get() = localized(
        pt = "Encerre a gravação atual para começar outra",
        en = "Stop the current recording to start another",
    )

    /** A folder's name, labeled as a folder. */
    fun groupOf(name: String) = localized(pt = "Pasta: $name", en = "Folder: $name")
    val NAMES_MENU get() = localized(
        pt = "Sugerir nomes com IA", en = "Suggest Names with AI",
    )
    val CHANGE_GROUP get() = localized(
        pt = "Mudar a pasta", en = "Change Folder",
    )

    /** The folder's overflow menu name. */
    val GROUP_OPTIONS get() = localized(
        pt = "Opções da pasta", en = "Folder options",
    )

    /** The "new recording here" action, named for the group. */
    fun newRecordingIn(group: String) = localized(
        pt = "Nova gravação em $group", en = "New recording in $group",
    )

    /** The question in the confirm, naming what will go with the folder. */
    fun deleteGroupTitle(name: String) = localized(
        pt = "Apagar a pasta “$name”?", en = "Delete the folder “$name”?",
    )

    /**
     * The body spells out what's lost — subfolders, meetings and notes — or says the folder
     * is empty. A folder holding the running recording can't be deleted.
     */
    fun deleteGroupBody(contents: FolderContents, recording: Boolean = false): String = when {
        // This is checked before the contents. While a recording runs, the body only asks to stop
        // it and lists nothing, whatever the counts are.
        recording -> localized(
            pt = "Uma reunião desta pasta está sendo gravada. Encerre a gravação para apagar a pasta.",
            en = "A meeting in this folder is being recorded. Stop the recording to delete the folder.",
        )

        else -> {
            // Zero counts are dropped, and the rest keep the order subfolders, meetings, notes.
            // Counts of 2, 0 and 1 leave "2 subfolders" and "1 note".
            val parts = listOfNotNull(
                contents.folders.takeIf { it > 0 }?.let { n ->
                    localized(plural(n, "subpasta", "subpastas"), plural(n, "subfolder", "subfolders"))
                },
                contents.meetings.takeIf { it > 0 }?.let { n ->
                    localized(plural(n, "reunião", "reuniões"), plural(n, "meeting", "meetings"))
                },
                contents.pages.takeIf { it > 0 }?.let { n ->
                    localized(plural(n, "nota", "notas"), plural(n, "note", "notes"))
                },
            )
            when {
                // When every count is zero the list is empty and gets its own sentence. That also
                // means join only ever receives at least one part.
                parts.isEmpty() -> localized(
                    pt = "A pasta está vazia.", en = "The folder is empty.",
                )
                else -> "" + localized(
                    pt = "Tudo o que está dentro também será apagado: ${join(parts, "e")}. Não dá para desfazer.",
                    en = "Everything inside is deleted too: ${join(parts, "and")}. This can't be undone.",
                )
            }
        }
    }

    /**
     * This prefixes the count and picks the singular only for exactly 1, so plural(2, "note",
     * "notes") gives "2 notes". Zero would read as plural, but deleteGroupBody only passes
     * positive counts.
     */
    private fun plural(count: Int, one: String, many: String) =
        "$count " + if (count == 1) one else many

    /**
     * Commas go between all but the last two parts, and those two are linked by the given word
     * with no comma before it. Three parts give "1 subfolder, 2 meetings and 3 notes". An empty
     * list would fail on last(), so callers must pass at least one part.
     */
    private fun join(parts: List<String>, and: String) = when (parts.size) {
        1 -> parts.single()
        else -> "${parts.dropLast(1).joinToString(", ")} $and ${parts.last()}"
    }

    /** The pluralized "N meetings" a folder counts, in the active language. */
    fun meetings(count: Int) = if (count == 1) {
        // Only exactly 1 is singular, so zero reads "0 meetings".
        localized(pt = "1 reunião", en = "1 meeting")
    } else {
        localized(pt = "$count reuniões", en = "$count meetings")
    }

    /** "Sprint atual, 2 items, level 2, collapsed" — depth only below the top level. */
    fun groupDescription(header: GroupHeader): String = listOfNotNull(
        header.name,
        items(header.total),
        level(header.depth + 1).takeIf { header.depth > 0 },
        COLLAPSED.takeIf { header.collapsed },
    ).joinToString(", ")

    /** The count a folder holds, whatever they are — meetings, notes and upcoming ones. */
    fun items(count: Int) = if (count == 1) {
        localized(pt = "1 item", en = "1 item")
    } else {
        localized(pt = "$count itens", en = "$count items")
    }

    /** The depth a folder has, spoken for screen readers. */
    fun level(level: Int) = localized(pt = "nível $level", en = "level $level")

    /** The parent the child moves relative to, for screen readers. */
    fun inside(parent: String) = localized(
        pt = "Dentro de “$parent”", en = "Inside “$parent”",
    )

    /** The delete question, named for the meeting. */
    fun deleteTitle(title: String) = localized(
        pt = "Apagar “$title”?", en = "Delete “$title”?",
    )

    /** A row's detail line: when it was created if planned, else time and duration. */
    fun detail(row: LibraryRow): String = if (row.status == MeetingStatus.PLANNED) {
        // Planned rows show only the creation time and ignore any duration the row has.
        localized(pt = "criada às ${row.time}", en = "created at ${row.time}")
    } else {
        // A missing time or duration is skipped along with its separator. With both null, the
        // detail is an empty string.
        listOfNotNull(row.time, row.duration).joinToString(" · ")
    }

    /** A meeting row as a screen reader reads it. */
    fun description(row: LibraryRow): String = listOfNotNull(
        row.title,
        detail(row),
        NOT_STARTED.takeIf { row.status == MeetingStatus.PLANNED },
    ).joinToString(", ")

    /**
     * The order must run from January to December. month() reads index number - 1, so number has
     * to be 1 to 12 or the lookup throws. With a year, Portuguese puts " de " before it and
     * English only a space.
     */
    private val months
        get() = Language.pick(
            pt = listOf(
                "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
                "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro",
            ),
            en = listOf(
                "January", "February", "March", "April", "May", "June",
                "July", "August", "September", "October", "November", "December",
            ),
        )

    /** A month by its 1-based number, with the year when given. */
    fun month(number: Int, year: Int?): String =
        months[number - 1] + (year?.let { localized(pt = " de $it", en = " $it") } ?: "")

    fun defaultTitle(startedAtEpochMs: Long, format: TimeFormat): String =
        MeetingTime.defaultTitle(startedAtEpochMs, format)

    fun title(meeting: Meeting, format: TimeFormat): String =
        MeetingTime.title(meeting.title, meeting.startedAtEpochMs, format)
}
