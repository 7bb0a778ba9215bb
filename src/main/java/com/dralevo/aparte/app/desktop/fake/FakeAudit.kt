/*
 * Builds a made-up audit trail whose timestamps are all placed relative to the clock value now,
 * then hands it out as a sorted list or records it into an AuditLog. events() joins two events per
 * entry in sends, an AI record and the network request that carried it with one shared trace id,
 * with unlocks, microphone captures, sync passes and one model download from others(). It then
 * drops anything later than now and sorts by time. Every timestamp goes through at(), which turns
 * a day offset and a local hour and minute into epoch milliseconds in zone. Text fields are picked
 * with language.
 */
package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.app.desktop.AuditRecords
import com.dralevo.aparte.core.audit.AiPart
import com.dralevo.aparte.core.audit.AiRecord
import com.dralevo.aparte.core.audit.AiStatus
import com.dralevo.aparte.core.audit.AiTrigger
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEvent
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.audit.HttpRecord
import com.dralevo.aparte.core.audit.PartKind
import com.dralevo.aparte.core.audit.PartRole
import com.dralevo.aparte.core.common.AppLanguage

import java.time.Instant
import java.time.ZoneId

/**
 * A made-up audit trail. Every AI send comes with the network request that carried it, next to
 * unlocks, microphone use, sync passes and a model download.
 */
class FakeAudit(
    private val language: AppLanguage,
    private val now: Long,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * With the twelve entries of sends giving two events each and others() giving 31, the list has
     * at most 55 events before filtering. Day-0 entries after now's time of day are dropped: at
     * 09:00, the 09:05 sync and the 09:12 edit send are gone. An event with no time counts as now
     * and is kept; sortedBy puts null times first.
     */
    fun events(): List<AuditEvent> = sends.flatMapIndexed { index, send -> send(index, send) }
        .plus(others())
        // Nothing in the trail can have happened after "now".
        .filter { (it.at ?: now) <= now }
        .sortedBy { it.at }

    /** Records every event of the trail into [audit]. */
    fun seed(audit: AuditLog) {
        // events() is rebuilt on each call, so seeding twice records every event twice. Events are
        // recorded in time order.
        events().forEach(audit::record)
    }

    /** One send: the AI record and the network request that carried it, sharing one trace id. */
    private fun send(index: Int, send: FakeSend): List<AuditEvent> {
        // at() gives whole minutes, so the AI event always falls on a minute boundary. The
        // matching network event lands durationMs later.
        val start = at(send.at)
        // The index is zero-padded to twelve digits, so index 3 gives "fake000000000003", and
        // every send gets its own id. The AI event and its network event share that id, which is
        // what ties the pair together.
        val trace = "fake%012d".format(index)
        // The order is fixed: first the app's prompt as the SYSTEM part, then the send's own text
        // as a USER part under the send's kind. The summed chars below and the request size depend
        // on both parts.
        val parts = listOf(
            AiPart(PartRole.SYSTEM, PartKind.APP_PROMPT, PartKind.APP_PROMPT.key, send.prompt.of(language)),
            AiPart(PartRole.USER, send.kind, send.kind.key, send.sent.of(language)),
        )
        // The arguments are positional, so their order must match AiRecord's constructor exactly.
        // The function name goes in twice. Token counts and duration come from the send, and the
        // weighted cost comes from cost(). For the first entry that is 9840 * 3 + 1120 * 15 =
        // 46320. The sum of the parts' chars is the value the network record reads back as
        // charsSent.
        val record = AiRecord(
            send.function,
            send.title.of(language),
            send.trigger,
            null,
            PROVIDER,
            PROVIDER,
            send.model,
            null,
            "markdown",
            AiStatus.COMPLETED,
            null,
            send.durationMs,
            send.input,
            send.output,
            0L,
            0L,
            cost(send.model, send.input, send.output),
            send.function,
            null,
            null,
            send.redactions,
            emptyMap(),
            parts.sumOf { it.chars }.toLong(),
            parts,
            send.response.of(language),
        )
        // The AI event is stamped at the send's start minute, so in the sorted trail it sits ahead
        // of its network event.
        val event = AuditEvent(
            category = AuditCategory.AI,
            action = ACTION_SEND,
            summary = send.function,
            trace = trace,
            at = start,
            ai = record,
        )
        // Both bodies are null and only sizes are kept. The request size is the record's charsSent
        // plus REQUEST_OVERHEAD. The response size is the length of the chosen response text plus
        // RESPONSE_OVERHEAD, so it changes with language.
        val request = HttpRecord(
            method = "POST",
            scheme = "https",
            host = ANTHROPIC_HOST,
            path = "/v1/messages",
            query = "",
            purpose = "anthropic",
            requestHeaders = listOf("anthropic-version" to "2023-06-01", "Content-Type" to "application/json"),
            responseHeaders = listOf("Content-Type" to "application/json"),
            status = 200,
            requestBody = null,
            responseBody = null,
            error = null,
            requestBytes = record.charsSent + REQUEST_OVERHEAD,
            responseBytes = send.response.of(language).length + RESPONSE_OVERHEAD,
            durationMs = send.durationMs,
        )
        // This event is stamped durationMs after the AI event. If now falls between the two, the
        // filter in events() keeps the AI event and drops this one. For example, at 09:12:03 today
        // the edit send's record stays but its 6200 ms request does not.
        val wire = AuditEvent(
            category = AuditCategory.NETWORK,
            action = "request",
            summary = "POST $ANTHROPIC_HOST",
            detail = mapOf("purpose" to "anthropic"),
            trace = trace,
            at = start + send.durationMs,
            http = request,
        )
        // The AI event is returned before the network event, and flatMapIndexed keeps that order
        // before the sort.
        return listOf(event, wire)
    }

    /** Everything that is not a send: unlocks, recordings, sync passes, downloads. */
    private fun others(): List<AuditEvent> = buildList {
        // Unlocks, with one failed PIN attempt followed by a successful one.
        add(AuditRecords.unlock("touch_id", true).copy(at = at(FakeTime.At(-6, 8, 52))))
        // The failed PIN attempt is a minute before the successful one on the same day, so after
        // sorting the failure comes first.
        add(AuditRecords.unlock("pin", false).copy(at = at(FakeTime.At(-4, 8, 40))))
        add(AuditRecords.unlock("pin", true).copy(at = at(FakeTime.At(-4, 8, 41))))
        add(AuditRecords.unlock("touch_id", true).copy(at = at(FakeTime.At(-2, 9, 2))))
        add(AuditRecords.unlock("touch_id", true).copy(at = at(FakeTime.At(-1, 8, 47))))
        add(AuditRecords.unlock("touch_id", true).copy(at = at(FakeTime.At(0, 8, 55))))
        // Each meeting opened and closed the microphone; the long one held it 50 minutes.
        meetings.forEach { (when_, minutes) ->
            val started = at(when_)
            // The capture_on event takes the meeting's start time unchanged, as returned by at().
            add(AuditRecords.microphone("capture_on", null, emptyMap()).copy(at = started))
            // The capture_off event comes minutes * MINUTE_MS later, and its duration text is
            // minutes followed by ":00". The 50-minute meeting on day -3 at 14:00 closes at 14:50
            // with "50:00".
            add(
                AuditRecords.microphone("capture_off", null, mapOf("duration" to "$minutes:00"))
                    .copy(at = started + minutes * MINUTE_MS)
            )
        }
        // Two sync passes a day, one in the morning and one in the evening.
        listOf(-6, -4, -3, -2, -1, 0).forEach { day ->
            add(AuditRecords.sync("sync_pass", emptyMap()).copy(at = at(FakeTime.At(day, 9, 5))))
            // Day -5 is not in the list, so six days get two sync passes each, twelve in total. On
            // day 0 either pass can fall to the filter in events() if now is earlier than that
            // time.
            add(AuditRecords.sync("sync_pass", emptyMap()).copy(at = at(FakeTime.At(day, 18, 30))))
        }
        // The download is placed at day -6, 08:58, six minutes after that day's Touch ID unlock
        // and before the first meeting at 11:00.
        add(download(at(FakeTime.At(-6, 8, 58))))
    }

    /**
     * The event has no trace id, so no other event is linked to it. Only sizes and the duration
     * are given: nothing is sent, and 28311552 bytes come back over 9400 ms.
     */
    private fun download(at: Long) = AuditEvent(
        category = AuditCategory.NETWORK,
        action = "request",
        summary = "GET $MODELS_HOST",
        detail = mapOf("purpose" to "model_download"),
        at = at,
        http = HttpRecord(
            method = "GET",
            scheme = "https",
            host = MODELS_HOST,
            path = "/aparte/speech/resolve/main/diarization.bin",
            query = "",
            purpose = "model_download",
            requestHeaders = emptyList(),
            responseHeaders = listOf("Content-Type" to "application/octet-stream"),
            status = 200,
            requestBody = null,
            responseBody = null,
            error = null,
            requestBytes = 0L,
            responseBytes = 28_311_552L,
            durationMs = 9_400L,
        ),
    )

    /**
     * Takes the calendar date of now in zone, moves it by time.day days, sets the local hour and
     * minute with zero seconds, and converts back to epoch milliseconds. With day -2, hour 10 and
     * minute 41, the result is 10:41 local time two calendar dates before now's date. When the
     * local time falls in a daylight-saving gap, java.time moves it forward by the gap's length.
     */
    private fun at(time: FakeTime.At): Long = Instant.ofEpochMilli(now)
        .atZone(zone)
        .toLocalDate()
        .plusDays(time.day.toLong())
        .atTime(time.hour, time.minute)
        .atZone(zone)
        .toInstant()
        .toEpochMilli()

    /**
     * The constants are shared by the send entries, send(), download() and the weighting in
     * cost(). SONNET and HAIKU are the only model strings cost() tells apart.
     */
    companion object {
        const val ACTION_SEND = "send"
        const val PROVIDER = "Anthropic"
        const val ANTHROPIC_HOST = "api.anthropic.com"
        const val MODELS_HOST = "huggingface.co"
        const val SONNET = "claude-sonnet-5-5"
        const val HAIKU = "claude-haiku-5-5"
        const val MINUTE_MS = 60_000L
        const val REQUEST_OVERHEAD = 420L
        const val RESPONSE_OVERHEAD = 380L
        const val SHOWN_FUNCTION = "summary"

        // Both the speaker-names send and a summary send on day -2 use this as their title.
        val SHOWN = Bi(
            "Pesquisa com cliente — Cantina Prado",
            "Customer interview — Rossi's Kitchen",
        )

        // Each pair is a start time and a length in minutes. Each meeting ends before its summary
        // send: the 10:00 meeting on day -2 runs 40 minutes to 10:40, and its names and summary
        // sends are at 10:41 and 10:42.
        private val meetings = listOf(
            FakeTime.At(0 - 6, 11, 0) to 35,
            FakeTime.At(0 - 4, 16, 30) to 30,
            FakeTime.At(0 - 3, 14, 0) to 50,
            FakeTime.At(0 - 2, 10, 0) to 40,
            FakeTime.At(0 - 1, 9, 30) to 15,
            FakeTime.At(0 - 1, 15, 0) to 40,
        )

        // The summary prompt asks for citations in the form [#n], and the summary responses below
        // cite the same [#n] markers that appear in their sent lines.
        private val SUMMARY_PROMPT = Bi(
            "Resuma a reunião em Markdown: decisões, próximos passos com dono e prazo e perguntas em aberto. Cite as falas com [#n].",
            "Summarize the meeting in Markdown: decisions, next steps with owner and due date, and open questions. Cite lines with [#n].",
        )

        private val TITLE_PROMPT = Bi(
            "Dê à reunião um título curto, de até seis palavras, a partir das primeiras falas.",
            "Give the meeting a short title, up to six words, from its first lines.",
        )

        private val NAMES_PROMPT = Bi(
            "Diga o nome de cada pessoa da reunião, se ele aparecer nas falas. Responda em JSON.",
            "Name each person in the meeting if their name shows up in the lines. Reply in JSON.",
        )

        private val ASK_PROMPT = Bi(
            "Responda com base só nas notas e reuniões abaixo, e cite as fontes.",
            "Answer only from the notes and meetings below, and cite the sources.",
        )

        private val EDIT_PROMPT = Bi(
            "Edite a nota como a pessoa pediu e devolva o Markdown inteiro.",
            "Edit the note the way the person asked and return the whole Markdown.",
        )

        private val MEMORY_PROMPT = Bi(
            "Liste fatos estáveis sobre a pessoa que valem para as próximas conversas.",
            "List stable facts about the person that hold for future conversations.",
        )

        // Each entry becomes an AI event and a network event in send(), and its index sets its
        // trace id, so reordering the list changes those ids. Times are day offsets from now's
        // date. Only the day -2 summary sets redactions, and its sent text carries the [EMAIL_1]
        // and [PHONE_1] placeholders it counts.
        val sends: List<FakeSend> = listOf(
            FakeSend(
                function = "summary", title = Bi("Revisão de métricas de outubro", "October metrics review"),
                at = FakeTime.At(0 - 6, 11, 36), trigger = AiTrigger.AUTOMATIC,
                model = SONNET, input = 9840, output = 1120, durationMs = 11200,
                prompt = SUMMARY_PROMPT, kind = PartKind.TRANSCRIPT,
                sent = Bi("[#1] Você: Vamos aos números de outubro.\n[#2] Pessoa 1: A retenção do mês subiu para 87%.", "[#1] You: Let's go over October's numbers.\n[#2] Person 1: Monthly retention went up to 87%."),
                response = Bi("## Decisões\n- Manter a meta de retenção em 85% para novembro [#2].", "## Decisions\n- Keep the retention target at 85% for November [#2]."),
            ),
            FakeSend(
                function = "meeting-title", title = Bi("Revisão de métricas de outubro", "October metrics review"),
                at = FakeTime.At(0 - 6, 11, 37), trigger = AiTrigger.AUTOMATIC,
                model = HAIKU, input = 1180, output = 18, durationMs = 900,
                prompt = TITLE_PROMPT, kind = PartKind.TRANSCRIPT,
                sent = Bi("[#1] Você: Vamos aos números de outubro.", "[#1] You: Let's go over October's numbers."),
                response = Bi("Revisão de métricas de outubro", "October metrics review"),
            ),
            FakeSend(
                function = "summary", title = Bi("1:1 com a Marina", "1:1 with Maya"),
                at = FakeTime.At(0 - 4, 17, 2), trigger = AiTrigger.AUTOMATIC,
                model = SONNET, input = 7310, output = 840, durationMs = 8600,
                prompt = SUMMARY_PROMPT, kind = PartKind.TRANSCRIPT,
                sent = Bi("[#1] Você: Como foi a semana?\n[#2] Pessoa 1: Boa. Quero liderar a próxima entrega.", "[#1] You: How was your week?\n[#2] Person 1: Good. I want to lead the next release."),
                response = Bi("## Próximos passos\n- Marina lidera a entrega de pagamentos [#2].", "## Next steps\n- Maya leads the payments release [#2]."),
            ),
            FakeSend(
                function = "summary", title = Bi("Refinamento do backlog — pagamentos", "Backlog refinement — payments"),
                at = FakeTime.At(0 - 3, 14, 52), trigger = AiTrigger.AUTOMATIC,
                model = SONNET, input = 12460, output = 1390, durationMs = 13100,
                prompt = SUMMARY_PROMPT, kind = PartKind.TRANSCRIPT,
                sent = Bi("[#1] Você: Começamos pelo Pix.\n[#2] Pessoa 1: O estorno ainda leva uma semana.", "[#1] You: Let's start with card refunds.\n[#2] Person 1: Refunds still take a week."),
                response = Bi("## Decisões\n- O estorno entra na sprint 42 [#2].", "## Decisions\n- Refunds go into sprint 42 [#2]."),
            ),
            FakeSend(
                function = "ask-everything", title = Bi("Quais bloqueios se repetem nas dailies?", "Which blockers keep coming up in the dailies?"),
                at = FakeTime.At(0 - 3, 16, 10), trigger = AiTrigger.USER,
                model = SONNET, input = 6020, output = 410, durationMs = 5300,
                prompt = ASK_PROMPT, kind = PartKind.SEARCH,
                sent = Bi("Pergunta: quais bloqueios se repetem nas dailies?\nTrechos: 3 dailies, 9 falas.", "Question: which blockers keep coming up in the dailies?\nExcerpts: 3 dailies, 9 lines."),
                response = Bi("O painel do restaurante lento aparece nas três dailies, sempre com o mesmo dono.", "The slow restaurant dashboard shows up in all three dailies, always with the same owner."),
            ),
            FakeSend(
                function = "speaker-names", title = SHOWN,
                at = FakeTime.At(0 - 2, 10, 41), trigger = AiTrigger.AUTOMATIC,
                model = HAIKU, input = 2140, output = 46, durationMs = 1400,
                prompt = NAMES_PROMPT, kind = PartKind.TRANSCRIPT,
                sent = Bi("[#1] Você: Juliana, obrigado pelo tempo.\n[#2] Pessoa 1: O app ajuda muito no almoço.", "[#1] You: Elena, thanks for your time.\n[#2] Person 1: The app really helps at lunch."),
                response = Bi("{\"Pessoa 1\": \"Juliana\"}", "{\"Person 1\": \"Elena\"}"),
            ),
            FakeSend(
                function = "summary", title = SHOWN,
                at = FakeTime.At(0 - 2, 10, 42), trigger = AiTrigger.AUTOMATIC,
                model = SONNET, input = 4210, output = 610, durationMs = 3400,
                prompt = SUMMARY_PROMPT, kind = PartKind.TRANSCRIPT,
                sent = Bi("[#16] Juliana: O fechamento do caixa leva uns 40 minutos por dia.\n[#21] Juliana: Mando, sim. Meu e-mail é [EMAIL_1] e o celular é [PHONE_1].", "[#16] Elena: Closing out the register takes about 40 minutes a day.\n[#21] Elena: Sure. My email is [EMAIL_1] and my cell is [PHONE_1]."),
                response = Bi("## Em uma frase\nO maior problema da Cantina Prado é o fechamento de caixa, de 40 minutos por dia [#16].\n\n## Próximos passos\n- Mandar a proposta por e-mail para a Juliana [#21].", "## In one sentence\nRossi's Kitchen's biggest problem is closing out the register, 40 minutes a day [#16].\n\n## Next steps\n- Email the proposal to Elena [#21]."),
                redactions = mapOf("EMAIL" to 1, "PHONE" to 1),
            ),
            FakeSend(
                function = "summary", title = Bi("Daily do time de app", "App team daily"),
                at = FakeTime.At(0 - 1, 9, 46), trigger = AiTrigger.AUTOMATIC,
                model = SONNET, input = 3380, output = 520, durationMs = 4100,
                prompt = SUMMARY_PROMPT, kind = PartKind.TRANSCRIPT,
                sent = Bi("[#1] Você: Bom dia. Bloqueios?\n[#2] Pessoa 1: O painel do restaurante ainda está lento.", "[#1] You: Morning. Any blockers?\n[#2] Person 1: The restaurant dashboard is still slow."),
                response = Bi("## Bloqueios\n- O painel do restaurante está lento [#2].", "## Blockers\n- The restaurant dashboard is slow [#2]."),
            ),
            FakeSend(
                function = "summary", title = Bi("Entrevista — Head de Produto na Colheita", "Interview — Head of Product at Harvest"),
                at = FakeTime.At(0 - 1, 15, 41), trigger = AiTrigger.AUTOMATIC,
                model = SONNET, input = 10870, output = 1260, durationMs = 12400,
                prompt = SUMMARY_PROMPT, kind = PartKind.TRANSCRIPT,
                sent = Bi("[#3] Pessoa 1: Como você mede o sucesso de um lançamento?", "[#3] Person 1: How do you measure a launch's success?"),
                response = Bi("## Perguntas que fizeram\n- Como medir o sucesso de um lançamento [#3].", "## Questions they asked\n- How to measure a launch's success [#3]."),
            ),
            FakeSend(
                function = "general-chat", title = Bi("O que ficou decidido sobre o lançamento?", "What did we decide about the launch?"),
                at = FakeTime.At(0 - 1, 17, 5), trigger = AiTrigger.USER,
                model = SONNET, input = 5440, output = 380, durationMs = 4800,
                prompt = ASK_PROMPT, kind = PartKind.QUERY,
                sent = Bi("O que ficou decidido sobre o lançamento?", "What did we decide about the launch?"),
                response = Bi("O lançamento da 2.0 ficou para 25 de novembro, com o preço de R$ 49 nos três primeiros meses.", "The 2.0 launch is set for November 25, at $49 for the first three months."),
            ),
            FakeSend(
                function = "edit-markdown", title = Bi("Roadmap do 1º semestre", "First-half roadmap"),
                at = FakeTime.At(0, 9, 12), trigger = AiTrigger.USER,
                model = SONNET, input = 2960, output = 720, durationMs = 6200,
                prompt = EDIT_PROMPT, kind = PartKind.NOTE,
                sent = Bi("Pedido: adicione o cardápio sazonal em março e junho, com a tabela de esforço.", "Request: add the seasonal menu to March and June, with the effort table."),
                response = Bi("# Roadmap do 1º semestre\n\n## Março a junho\n- Cardápio sazonal", "# First-half roadmap\n\n## March to June\n- Seasonal menu"),
            ),
            FakeSend(
                function = "memory", title = Bi("Memória aprendida", "Learned memory"),
                at = FakeTime.At(0, 9, 20), trigger = AiTrigger.AUTOMATIC,
                model = HAIKU, input = 1920, output = 90, durationMs = 1300,
                prompt = MEMORY_PROMPT, kind = PartKind.MESSAGE,
                sent = Bi("Conversas da semana: 4.", "This week's conversations: 4."),
                response = Bi("- Lidera o produto do Pomar.\n- Prefere resumos curtos.", "- Leads product at Pomar.\n- Prefers short summaries."),
            ),
        )

        /** Weighted cost of a call: input and output at 1 and 5 for Haiku, 3 and 15 otherwise. */
        fun cost(model: String, input: Long, output: Long): Long =
            if (model == HAIKU) input + output * 5 else input * 3 + output * 15
    }
}
