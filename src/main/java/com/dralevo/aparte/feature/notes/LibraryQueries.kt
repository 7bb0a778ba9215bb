package com.dralevo.aparte.feature.notes

import androidx.compose.runtime.internal.StabilityInferred
import com.dralevo.aparte.ai.skills.BuiltInSkills
import com.dralevo.aparte.ai.skills.ContextBuilder
import com.dralevo.aparte.ai.skills.NoteMeeting
import com.dralevo.aparte.ai.skills.NotePrompt
import com.dralevo.aparte.ai.skills.Passage
import com.dralevo.aparte.ai.skills.QueryCall
import com.dralevo.aparte.ai.skills.QueryResult
import com.dralevo.aparte.ai.skills.QueryRound
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TextFold
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.PageRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * Responde no celular as consultas da IA sobre a biblioteca: reunioes, notas, contagens,
 * resultados salvos das skills, transcricoes, pastas e a busca em tudo.
 */
class LibraryQueries(
    private val meetings: MeetingRepository,
    private val pages: PageRepository? = null,
    private val groups: MeetingGroupRepository? = null,
    private val results: AssistantRepository? = null,
    private val search: EverythingSearch? = null,
    private val format: TimeFormat,
    private val types: () -> Map<String, String> = { emptyMap() },
    /** Le a memoria de uma pasta pelo caminho e devolve o caminho achado e o texto, ou null. */
    private val folderMemories: suspend (path: String) -> Pair<String, String>? = { null },
) {

    /**
     * Roda as consultas pedidas, em ordem e no maximo MAX_CALLS, e devolve o resultado de cada
     * uma no lugar: a linha de status, a de aviso, e o texto que a IA le. `next` e o numero do
     * primeiro trecho desta rodada; os trechos da busca sao numerados a partir dele.
     */
    suspend fun run(calls: List<QueryCall>, next: Int, room: Int): LibraryRound {
        val found = mutableListOf<Found>()
        // Calls past MAX_CALLS are dropped and get no result. Results keep the order of the calls
        // that run.
        val out = calls.take(MAX_CALLS).map { call ->
            try {
                when (call.name) {
                    "meetings" -> meetingList(call)
                    "notes" -> noteList(call)
                    "stats" -> stats(call)
                    "results" -> skillResults(call)
                    "transcripts" -> transcripts(call, room / calls.size.coerceIn(1, MAX_CALLS))
                    "search" -> search(call, next + found.size).also { found += it.second }.first
                    "folders" -> call.arg("path")?.let { folderMemory(it) } ?: folders()
                    else -> QueryResult(
                        Strings.unknown(call.name),
                        Strings.unknownSent(call.name),
                        "Unknown query \"${call.name}\".",
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of reporting a failed
                // query. It must come before the Exception catch, because it is itself an
                // Exception.
                throw error
            } catch (error: Exception) {
                // Any other failure becomes a result in its own slot, so the remaining calls still
                // run. The status and notice lines share one text.
                QueryResult(
                    Strings.failed(call.name),
                    Strings.failed(call.name),
                    "The query \"${call.name}\" failed on the device.",
                )
            }
        }
        // Numbering here must match the one given in `search`. Both count from `next` in the order
        // passages were added to `found`.
        val passages = found.mapIndexed { i, p -> Passage(next + i, p.label, p.context) }
        return LibraryRound(QueryRound(out, passages), found)
    }

    /** As pastas pelo id. */
    private suspend fun folderNames(): Map<Long, MeetingGroup> =
        groups?.groups().orEmpty().associateBy { it.id }

    /** O caminho inteiro da pasta, da raiz ate ela, como `Xadrez/Iniciante`. */
    private fun path(id: Long?, byId: Map<Long, MeetingGroup>): String? {
        if (id == null) return null
        val resolved = byId[id] ?: return null
        // Walks up through `parentId` until a folder has no parent or its parent is not in `byId`.
        // Reversing puts the root first.
        return generateSequence(resolved) { g -> g.parentId?.let(byId::get) }
            .toList().asReversed().joinToString("/") { it.name }
    }

    /** As reunioes que a consulta pediu, sem as planejadas, filtradas e em ordem de data. */
    private suspend fun matching(call: QueryCall): List<Meeting> {
        val names = folderNames()
        val types = types()
        val (from, to) = period(call)
        // Unreadable ids are skipped. If `ids` is given but none parse, the set is empty and no
        // meeting matches.
        val ids = call.arg("ids")?.split(",")?.mapNotNull { it.trim().toLongOrNull() }?.toSet()
        val title = call.arg("title")?.fold()
        val folder = call.arg("folder")?.fold()
        val type = call.arg("type")?.fold()
        return meetings.observeMeetings().first()
            .filter { it.status != MeetingStatus.PLANNED }
            .filter { ids == null || it.id.value in ids }
            .filter { from == null || it.startedAtEpochMs >= from }
            .filter { to == null || it.startedAtEpochMs < to }   // `to` e o dia a excluir
            .filter { title == null || name(it).fold().contains(title) }
            .filter { folder == null || path(it.groupId, names)?.fold()?.contains(folder) == true }
            .filter { type == null || (types[it.typeId] ?: it.typeId.orEmpty()).fold().contains(type) }
            .sortedBy { it.startedAtEpochMs }
    }

    /**
     * Uma linha por reuniao, com o id, o dia, a hora, a duracao, o titulo, o tipo, a pasta e se
     * esta gravando; no maximo MAX_ROWS linhas.
     */
    private suspend fun meetingList(call: QueryCall): QueryResult {
        val shown = matching(call)
        val names = folderNames()
        val types = types()
        val lines = shown.take(MAX_ROWS).joinToString("\n") { m ->
            listOfNotNull(
                "- id=${m.id.value}",
                "${day(m.startedAtEpochMs)} ${format.clock(m.startedAtEpochMs)}",
                minutes(m.durationMs),
                "\"${name(m)}\"",
                m.typeId?.let { "type: ${types[it] ?: it}" },   // um tipo sem nome aparece pelo id
                path(m.groupId, names)?.let { "folder: $it" },
                if (m.status == MeetingStatus.RECORDING) "recording now" else null,
            ).joinToString(" · ")
        }
        // The count in the header is every match, not only the lines shown.
        val more = if (shown.size > MAX_ROWS) "\n(${shown.size - MAX_ROWS} more left out)" else ""
        return QueryResult(
            Strings.meetings(range(call), shown.size),
            Strings.meetingsSent(shown.size),
            "${shown.size} meetings.\n$lines$more".trim(),
        )
    }

    /**
     * Uma linha por nota, sem o texto. Sem `title`, as notas trancadas ficam de fora; so a
     * consulta que as nomeia pelo titulo as ve.
     */
    private suspend fun noteList(call: QueryCall): QueryResult {
        val repo = pages ?: return QueryResult(
            Strings.notes(range(call), 0), Strings.notesSent(0), "No notes.",
        )
        val names = folderNames()
        val (from, to) = period(call)
        val title = call.arg("title")?.fold()
        val folder = call.arg("folder")?.fold()
        val shown = repo.pages()
            .filter { title != null || !it.locked }     // trancada so fala quando a consulta a nomeou
            .filter { from == null || it.updatedAt >= from || it.createdAt >= from }
            .filter { to == null || it.createdAt < to }
            .filter { title == null || it.title.fold().contains(title) }
            .filter { folder == null || path(it.groupId, names)?.fold()?.contains(folder) == true }
            .sortedByDescending { it.updatedAt }
        val lines = shown.take(MAX_ROWS).joinToString("\n") { p ->
            listOfNotNull(
                "- id=${p.id}",
                "\"${p.title}\"",
                "kind: ${p.kind.name.lowercase()}",
                path(p.groupId, names)?.let { "folder: $it" },
                "created ${day(p.createdAt)}",
                "edited ${day(p.updatedAt)}",
                if (p.locked) "locked" else null,
            ).joinToString(" · ")
        }
        return QueryResult(
            Strings.notes(range(call), shown.size),
            Strings.notesSent(shown.size),
            "${shown.size} notes.\n$lines".trim(),
        )
    }

    /**
     * As reunioes que a consulta acertou, contadas e com o tempo somado por `by`: dia, semana,
     * tipo ou pasta, pelo nome.
     */
    private suspend fun stats(call: QueryCall): QueryResult {
        val shown = matching(call)
        val by = call.arg("by")?.lowercase() ?: "day"
        val names = folderNames()
        val types = types()
        fun bucket(m: Meeting): String = when (by) {
            "folder" -> path(m.groupId, names) ?: "no folder"
            "type" -> m.typeId?.let { types[it] ?: it } ?: "no type"
            "week" -> "week of ${monday(date(m.startedAtEpochMs))}"
            else -> day(m.startedAtEpochMs)
        }
        // `groupBy` keeps first-seen order. Since `matching` sorts by start time, day and week
        // buckets come out in date order.
        val rows = shown.groupBy(::bucket).map { (name, lot) ->
            "- $name: ${lot.size} meetings, ${minutes(lot.sumOf { it.durationMs ?: 0L })}"
        }
        val total = "Total: ${shown.size} meetings, ${minutes(shown.sumOf { it.durationMs ?: 0L })}"
        return QueryResult(
            Strings.stats(range(call), by, shown.size),
            Strings.statsSent(),
            (rows + total).joinToString("\n"),
        )
    }

    /**
     * Os resultados salvos das skills nas ultimas MAX_RESULTS reunioes que a consulta acertou,
     * ate MAX_RESULT_CHARS caracteres no total.
     */
    private suspend fun skillResults(call: QueryCall): QueryResult {
        val store = results ?: return QueryResult(
            Strings.results(0), Strings.resultsSent(0), "No saved results.",
        )
        // The latest MAX_RESULTS meetings by start time, kept oldest first.
        val shown = matching(call).takeLast(MAX_RESULTS)
        var room = MAX_RESULT_CHARS
        val blocks = shown.mapNotNull { m ->
            val saved = store.observeMessages(m.id).first()
                .filter { it.status == AssistantStatus.DONE && it.question == null && it.text.isNotBlank() }
            // Once the shared budget is spent, later meetings get no block at all.
            if (saved.isEmpty() || room <= 0) return@mapNotNull null
            val body = saved.joinToString("\n") { msg ->
                val title = msg.title ?: BuiltInSkills.source.skill(msg.skillId)?.name ?: msg.skillId
                "### $title\n${msg.text.trim().take(MAX_ONE)}"
            }.take(room)
            room -= body.length
            "<meeting id=\"${m.id.value}\" title=\"${name(m).replace("\"", "'")}\" " +
                "day=\"${day(m.startedAtEpochMs)}\">\n$body\n</meeting>"
        }
        return QueryResult(
            Strings.results(blocks.size), Strings.resultsSent(blocks.size),
            if (blocks.isEmpty()) "No saved skill results for these meetings." else blocks.joinToString("\n"),
        )
    }

    /**
     * As transcricoes das ultimas MAX_TRANSCRIPTS reunioes que a consulta acertou, cortadas pelo
     * espaco que cabe a esta consulta entre as demais.
     */
    private suspend fun transcripts(call: QueryCall, room: Int): QueryResult {
        // The latest MAX_TRANSCRIPTS meetings by start time.
        val shown = matching(call).takeLast(MAX_TRANSCRIPTS)
        val language = Language.current
        val meetingsText = shown.map { meeting ->
            val speakers = meetings.speakers(meeting.id.value)
            val segments = meetings.segments(meeting.id).orEmpty()
            val ordinals  = speakers.associate { it.id to it.ordinal }
            val names     = speakers.mapNotNull { s -> s.name?.let { s.id to it } }.toMap()
            NoteMeeting(
                name(meeting), meeting.startedAtEpochMs, meeting.status == MeetingStatus.RECORDING,
                ContextBuilder.transcript(segments,ordinals,language, names),
            )
        }
        // Even when this call's share is smaller, the prompt gets at least 4000.
        val text = NotePrompt.meetings(meetingsText, room.coerceAtLeast(MIN_ROOM), format.timeZone)
            ?: "No meetings matched."
        return QueryResult(
            Strings.transcripts(meetingsText.size),
            Strings.transcriptsSent(meetingsText.size),
            text,
        )
    }

    /** A memoria da pasta no caminho dado, ou null quando nao ha. */
    private suspend fun folderMemory(path: String): QueryResult? {
        val (found, body) = folderMemories(path) ?: return null
        // `found` is the path the lookup resolved, which may differ from the one asked.
        return QueryResult(
            Strings.folderMemory(found),
            Strings.folderMemorySent(),
            "<folder_memory path=\"$found\">\n$body\n</folder_memory>",
        )
    }

    /**
     * Quando a consulta nao traz `path`, ou a pasta nao tem memoria: a lista das pastas, pelo
     * caminho, com quantos itens cada uma tem.
     */
    private suspend fun folders(): QueryResult {
        val names = folderNames()
        // Sorting by full path puts each subfolder right after its parent.
        val lines = names.values.sortedBy { path(it.id, names) }.map { g ->
            "- ${path(g.id, names)} (${g.count} items)"
        }
        return QueryResult(
            Strings.folders(lines.size),
            Strings.foldersSent(),
            lines.joinToString("\n").ifEmpty { "No folders." },
        )
    }

    /** A busca em tudo, pelo `text` ou pela `query`; os trechos achados contam a partir de `next`. */
    private suspend fun search(call: QueryCall, next: Int): Pair<QueryResult, List<Found>> {
        // `text` wins over `query`. With neither, the search runs on an empty string.
        val query = call.arg("text") ?: call.arg("query").orEmpty()
        // Without a search service, nothing is found.
        val found = search?.find(query).orEmpty()
        return QueryResult(
            Strings.search(query, found.size),
            Strings.searchSent(found.size),
            if (found.isEmpty()) "Nothing found for \"$query\"."
            else "Passages $next to ${next + found.size - 1}, below.",
        ) to found
    }

    /**
     * Os limites em epoch ms: `from` no inicio do dia, `to` no inicio do dia seguinte. Uma data
     * que nao se le nao limita nada.
     */
    private fun period(call: QueryCall): Pair<Long?, Long?> {
        val zone = format.timeZone
        // A date that doesn't parse as ISO yyyy-MM-dd becomes null and sets no limit. The other
        // limit still applies.
        val from = call.arg("from")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val to = call.arg("to")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        return from?.atStartOfDayIn(zone)?.toEpochMilliseconds() to
            to?.plus(DatePeriod(days = 1))?.atStartOfDayIn(zone)?.toEpochMilliseconds()
    }

    /** O periodo na linha de status, em dia/mes. `null` quando a consulta nao limitou o tempo. */
    private fun range(call: QueryCall): String? {
        val from = call.arg("from")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val to = call.arg("to")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val fmt = { date: LocalDate ->
            "${date.day.toString().padStart(2, '0')}/${(date.month.ordinal + 1).toString().padStart(2, '0')}"
        }
        return when {
            // The same day at both ends shows as a single date.
            from != null && to != null && from == to -> fmt(from)
            from != null && to != null -> "${fmt(from)}–${fmt(to)}"
            from != null -> Strings.since(fmt(from))
            to != null -> Strings.until(fmt(to))
            else -> null
        }
    }

    private fun date(epochMs: Long): LocalDate = MeetingTime.local(epochMs, format.timeZone).date

    /* A data com o dia da semana abreviado em ingles. */
    private fun day(epochMs: Long): String {
        val d = date(epochMs)
        return "$d " + d.dayOfWeek.name.lowercase().take(3)
    }

    private fun monday(date: LocalDate): LocalDate =
        date.minus(DatePeriod(days = date.dayOfWeek.ordinal - DayOfWeek.MONDAY.ordinal))

    private fun minutes(durationMs: Long?): String {
        // Integer division drops partial minutes. 125.9 minutes shows as "2 h 5 min", and null
        // shows as "0 min".
        val total = (durationMs ?: 0L) / MINUTE_MS
        return if (total >= 60) "${total / 60} h ${total % 60} min" else "$total min"
    }

    private fun name(meeting: Meeting) = MeetingTime.title(meeting.title, meeting.startedAtEpochMs, format)

    // Both sides of every comparison pass through this, so matching ignores whatever `TextFold`
    // folds and any surrounding spaces.
    private fun String.fold() = TextFold.fold(this).trim()

    /** Os textos localizados que a tela mostra. O texto que a IA le fica em ingles. */
    private object Strings {
        // With no range the label is only the title and the count, e.g. "Meetings · 12".
        fun meetings(range: String?, count: Int) = listOfNotNull(
            localized("Reuniões", "Meetings") + range?.let { " · $it" }.orEmpty(),
            "$count",
        ).joinToString(" · ")
        fun meetingsSent(count: Int) = localized(
            "De $count reuniões: o título, o dia, a hora, a duração, o tipo e a pasta",
            "From $count meetings: the title, day, time, duration, type and folder",
        )

        fun notes(range: String?, count: Int) = listOfNotNull(
            localized("Notas", "Notes") + range?.let { " · $it" }.orEmpty(),
            "$count",
        ).joinToString(" · ")
        fun notesSent(count: Int) = localized(
            "De $count notas: o título, o tipo, a pasta e as datas, sem o texto",
            "From $count notes: the title, kind, folder and dates, without the text",
        )

        fun stats(range: String?, by: String, count: Int): String {
            // An unknown `by` reads as "by day", the same fallback `stats` uses for its buckets.
            val how = when (by) {
                "folder" -> localized("por pasta", "by folder")
                "type" -> localized("por tipo", "by type")
                "week" -> localized("por semana", "by week")
                else -> localized("por dia", "by day")
            }
            return listOfNotNull(localized("Contagem $how", "Count $how"), range, "$count")
                .joinToString(" · ")
        }
        fun statsSent() = localized(
            "Contagens e somas de tempo das reuniões, com o nome dos dias, tipos ou pastas",
            "Meeting counts and time totals, with the names of days, types or folders",
        )

        fun results(count: Int) =
            localized("Resultados de skills · $count reuniões", "Skill results · $count meetings")
        fun resultsSent(count: Int) = localized(
            "Os resultados salvos das skills, como resumos e próximos passos, de $count reuniões",
            "The saved skill results, such as summaries and next steps, of $count meetings",
        )

        fun transcripts(count: Int) =
            localized("Leu $count transcrições", "Read $count transcripts")
        fun transcriptsSent(count: Int) = localized(
            "As transcrições de $count reuniões, com os nomes das pessoas, cortadas no meio " +
                "quando passam do espaço do modelo",
            "The transcripts of $count meetings, with people's names, cut in the middle " +
                "when they don't fit the model",
        )

        fun folders(count: Int) =
            localized("Pastas · $count", "Folders · $count")
        fun foldersSent() = localized(
            "Os nomes das pastas e quantos itens cada uma tem",
            "The folder names and how many items each one has",
        )

        fun folderMemory(path: String) =
            localized("Leu a pasta $path", "Read the folder $path")
        fun folderMemorySent() = localized(
            "O resumo que o Aparte guarda dessa pasta",
            "The summary Aparte keeps of that folder",
        )

        fun search(query: String, count: Int) =
            localized("Buscou “$query” · $count trechos", "Searched “$query” · $count passages")
        fun searchSent(count: Int) = localized(
            "Mais $count trechos que a busca no Mac achou, com o título, o dia, a hora e quem falou",
            "$count more passages that the search on the Mac found, with the title, day, time and speaker",
        )

        fun since(date: String) = localized("desde $date", "since $date")
        fun until(date: String) = localized("até $date", "until $date")

        fun unknown(name: String) =
            localized("Consulta desconhecida: $name", "Unknown query: $name")
        fun unknownSent(name: String) = localized(
            "Só o aviso de que a consulta “$name” não existe",
            "Only a note that the “$name” query doesn't exist",
        )

        fun failed(name: String) =
            localized("A consulta “$name” falhou", "The “$name” query failed")
    }

    private companion object {
        /** Linhas no maximo por lista. */
        const val MAX_ROWS = 300
        /** Reunioes no maximo com resultados de skills. */
        const val MAX_RESULTS = 20
        const val MAX_ONE = 3_000
        const val MAX_RESULT_CHARS = 24_000
        /** Quantas transcricoes uma consulta puxa. */
        const val MAX_TRANSCRIPTS = 10
        const val MIN_ROOM = 4_000
        /** As consultas corridas por uma rodada. */
        const val MAX_CALLS = 6
        const val MINUTE_MS = 60_000L
    }
}
