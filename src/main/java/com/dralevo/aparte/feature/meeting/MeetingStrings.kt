package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.internal.StabilityInferred
import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.session.VoiceReadiness

@StabilityInferred(parameters = 1)
object MeetingStrings {
    const val MAX_COUNT = 10

    const val UNSTABLE_MARK = "…"

    /**
     * These are getters, so each read calls localized again and can pick up a language change; the
     * const values never do.
     */
    val NEWEST get() = localized("Ir para o fim da conversa", "Jump to the End of the Conversation")
    val EMPTY_TITLE get() = localized("Nenhuma reunião selecionada", "No Meeting Selected")
    val EMPTY_MESSAGE get() =
        localized("Escolha uma reunião na lista ou comece uma gravação.", "Choose a meeting from the list or start a recording.")
    val YOU get() = localized("Você", "You")
    val MEETING get() = localized("Reunião", "Meeting")

    fun time(ms: Long): String = MeetingTime.elapsed(ms)

    /**
     * Com data de início, a fala mostra a hora do relógio; sem ela, o tempo desde o começo da
     * reunião.
     */
    fun speechTime(startedAtEpochMs: Long?, format: TimeFormat): (Long) -> String =
        startedAtEpochMs?.let { start -> { ms: Long -> format.clock(start + ms) } } ?: ::time

    val PROVISIONAL get() = localized("transcrevendo", "transcribing")
    val MOVE_TO get() = localized("Mover para", "Move To")
    val MOVE_RUN_TO get() = localized("Mover toda a fala seguida para", "Move Entire Speech To")
    val NEW_PERSON get() = localized("Nova pessoa", "New Person")
    val CONTINUATION get() = localized("continuação", "continued")
    val COPY get() = CommonStrings.COPY
    val COPY_SENTENCE get() = localized("Copiar frase", "Copy Sentence")
    val COPY_MESSAGE get() = localized("Copiar mensagem", "Copy Message")
    val NO_SENTENCES get() =
        localized("Nenhuma fala transcrita nesta reunião.", "No speech was transcribed in this meeting.")

    val RENUMBERED get() =
        localized("A numeração das pessoas foi revisada.", "The people's numbering was revised.")
    val CORRECT_COUNT get() = localized("Corrigir número", "Correct Number")
    val DISMISS get() = CommonStrings.OK
    val SENTENCE_MENU get() = localized("Opções da fala", "Speech options")
    val COUNT_MENU
        get() = localized("Quantas pessoas estavam na reunião", "How many people were in the meeting")
    val YOU_BADGE get() = localized("Eu", "Me")
    val MEETING_BADGE get() = localized("R", "M")
    fun speaker(channel: SourceKind): String = if (channel == SourceKind.MICROPHONE) YOU else MEETING

    /**
     * A quem pertence a fala: a pessoa numerada nas falas do sistema, senão o canal.
     */
    fun speaker(sentence: LiveSentence): String {
        val ordinal = sentence.speaker
        // Only system-channel sentences show a numbered person; microphone sentences always read
        // "You", even when they carry an ordinal.
        return if (ordinal != null && sentence.channel == SourceKind.SYSTEM) person(ordinal)
            else speaker(sentence.channel)
    }

    /**
     * O nome da pessoa, ou "Pessoa 3" quando ela ainda não tem nome.
     */
    fun person(ordinal: Int, name: String? = null): String =
        name ?: localized("Pessoa $ordinal", "Person $ordinal")

    /**
     * As iniciais do primeiro e do último nome.
     */
    fun initials(name: String): String {
        // Splitting on single spaces and dropping blank words lets double spaces pass: "Ana  Maria
        // Souza" gives "AS", "ana" gives "A", and a blank name gives "".
        val words = name.split(" ").filter { it.isNotBlank() }
        val picked = if (words.size > 1) listOf(words.first(), words.last()) else words
        return picked.mapNotNull { it.firstOrNull()?.uppercaseChar() }.joinToString("")
    }

    /**
     * "Renomear Ana…" quando há nome; "Dar nome…" só quando ainda não há.
     */
    fun nameMenu(name: String?): String =
        if (name != null) localized("Renomear $name…", "Rename $name…") else localized("Dar nome…", "Name…")

    /**
     * "Renomear Ana" quando há nome, "Dar nome a Pessoa 2" quando não há.
     */
    fun nameTitle(ordinal: Int, name: String?): String =
        if (name != null) localized("Renomear $name", "Rename $name") else localized("Dar nome a ${person(ordinal)}", "Name ${person(ordinal)}")

    val NAME_FIELD get() = localized("Nome da pessoa", "Person's name")
    val NAME_DETAIL get() =
        localized(
            "O nome aparece nesta reunião, na cópia, na exportação e no que vai para o assistente. Deixe vazio para voltar ao número.",
            "The name shows in this meeting, in copies, in exports and in what goes to the assistant. Leave it empty to go back to the number.",
        )
    val NAME_SAVE get() = CommonStrings.SAVE

    val RECOGNIZED get() = localized("reconhecida pela voz", "recognized by voice")
    val RECOGNIZED_TIP get() = localized("Reconhecida pela voz", "Recognized by voice")

    /**
     * Para quem ficou sem os 20 s de fala.
     */
    val VOICE_SHORT
        get() =
            localized(
                "A voz desta pessoa não será reconhecida nas próximas reuniões: ela precisa de pelo menos 20 s de fala nesta reunião.",
                "This person's voice won't be recognized in future meetings: they need at least 20 s of speech in this meeting.",
            )

    /** Para quem a voz não fica guardada pelo Aparte. */
    val VOICE_GONE
        get() =
            localized(
                "A voz desta pessoa não será reconhecida nas próximas reuniões: o Aparte guarda a voz de quem ainda não tem nome só por 30 dias depois da reunião, e só de quem falou pelo menos 20 s.",
                "This person's voice won't be recognized in future meetings: Aparte keeps the voice of people without a name only for 30 days after the meeting, and only for those who spoke for at least 20 s.",
            )

    fun notThem(name: String): String = localized("Não é $name", "Not $name")

    /** O aviso sobre a voz da pessoa, ou nada quando ela será reconhecida. */
    fun voiceNote(enabled: Boolean, voices: Map<Int, VoiceReadiness>?, ordinal: Int): String? =
        when {
            // The enabled check runs first, so no note is shown while the feature is off, whatever
            // the map holds.
            !enabled -> null
            // A null map, a missing ordinal or any state other than READY or SHORT falls through
            // to VOICE_GONE.
            voices?.get(ordinal) == VoiceReadiness.READY -> null
            voices?.get(ordinal) == VoiceReadiness.SHORT -> VOICE_SHORT
            else -> VOICE_GONE
        }

    val CANCEL get() = CommonStrings.CANCEL
    val AUTO_ENDED get() = localized("Encerrada automaticamente", "Ended automatically")
    /**
     * Only exactly 1 is singular; 0 reads "0 people".
     */
    fun people(count: Int): String =
        if (count == 1) localized("1 pessoa", "1 person") else localized("$count pessoas", "$count people")

    /** O título para juntar uma pessoa com outra. */
    fun mergeWith(from: Int, names: Map<Int, String> = emptyMap()): String {
        // Without a name for the ordinal this falls back to the numbered form, e.g. "Merge Person
        // 2 With".
        val source = person(from, names[from])
        return localized("Juntar $source com", "Merge $source With")
    }

    /** Quantas pessoas estavam na reunião. */
    fun reviewTitle(count: Int): String = localized("${people(count)} na reunião", "${people(count)} in the meeting")

    /** A reunião separou menos pessoas do que se pediu. */
    fun fewerThanRequested(requested: Int, count: Int): String =
        localized(
            "Você pediu ${people(requested)}; só foi possível separar $count.",
            "You asked for ${people(requested)}; only $count could be told apart.",
        )
    /** O texto da bolha: quem, quando e o que foi dito. */
    fun bubble(name: String, time: String, sentences: List<LiveSentence> = emptyList()): String {
        // With no sentences the text has no colon, only name and time.
        if (sentences.isEmpty()) return "$name, $time"
        val said = sentences.joinToString(" ") { sentence ->
            if (sentence.final) {
                // The edited mark goes only on a final sentence that is edited and also ends, so
                // it is added once, after the last piece.
                sentence.text + if (sentence.edited && sentence.ends) " (${SentenceEditStrings.EDITED})" else ""
            } else {
                // Provisional sentences join text and caption, skip blank parts, and always end
                // with the transcribing mark.
                listOf(sentence.text, sentence.caption).filter { it.isNotBlank() }.joinToString(" ") + " ($PROVISIONAL)"
            }
        }
        return "$name, $time: $said"
    }

    /**
     * A resposta seguida anuncia-se como continuação da anterior.
     */
    fun continuation(name: String, time: String, sentences: List<LiveSentence> = emptyList()): String =
        "$CONTINUATION, ${bubble(name, time, sentences)}"
}
