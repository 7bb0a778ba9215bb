/*
 * Supplies the meeting info panel's text by passing a Portuguese and an English form to localized
 * for each value. Count helpers pick a singular or plural sentence. `cost` rounds dollars to
 * cents. `ending` turns a meeting's status, and for finished meetings its end reason, into one
 * sentence. `time` joins the day, a clock range and the duration from the meeting's start and
 * length.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.common.LocalNumbers
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.model.EndReason
import com.dralevo.aparte.core.model.MeetingStatus

/** The meeting info panel's strings, localized (pt-BR / en). */
object InfoStrings {
    /**
     * These are getters rather than stored vals, so every read calls localized again instead of
     * fixing the text once when the object initializes.
     */
    val NO_MEETING: String
        get() = localized("Nenhuma reunião aberta", "No meeting open")
    val NO_MEETING_DETAIL: String
        get() = localized("Abra uma reunião para ver os detalhes dela.",
            "Open a meeting to see its details.")
    val SILENCE: String
        get() = localized("Silêncio", "Silence")
    val NO_SPEECH: String
        get() = localized("Ninguém falou ainda.", "No one has spoken yet.")
    val AI: String
        get() = localized("IA nesta reunião", "AI in This Meeting")
    val SENDS: String get() = localized("Envios ao provedor", "Sent to the provider")
    val TOKENS: String get() = localized("Tokens", "Tokens")
    val COST: String get() = localized("Custo estimado", "Estimated cost")
    val AUDIT: String get() = localized("Ver na auditoria", "See in the Audit")
    val NOTHING_SENT: String get() = localized(
        "Nada desta reunião foi enviado ao provedor.",
        "Nothing from this meeting was sent to the provider.",
    )
    val NOTES: String get() = localized("Anotações", "Notes")
    val RECORDING: String get() = localized("Gravando", "Recording")
    val FINALIZING: String get() = localized("Finalizando…", "Finalizing…")
    val INTERRUPTED: String get() = localized(
        "Interrompida: o app fechou durante a gravação.",
        "Interrupted: the app closed while recording.",
    )
    val STOPPED: String get() = localized("Parada por você.", "Stopped by you.")
    /**
     * DEVICE is the same in both languages, and PRIVACY inserts it into each alternative.
     */
    val DEVICE: String get() = "Mac"

    /** The privacy promise. */
    val PRIVACY: String
        get() = localized(
            "O áudio e as impressões de voz não saíram do $DEVICE.",
            "The audio and voiceprints never left the $DEVICE.",
        )

    /**
     * Only exactly 1 takes the singular form; 0 or any other count uses the plural, e.g. people(0)
     * gives "Who Spoke · 0 people".
     */
    fun people(n: Int): String =
        if (n == 1) localized("Quem falou · 1 pessoa", "Who Spoke · 1 person")
        else localized("Quem falou · $n pessoas", "Who Spoke · $n people")

    /**
     * Returns null for zero so the caller can leave the line out; any other count other than 1
     * uses the number form, e.g. names(3) gives "3 named".
     */
    fun names(named: Int): String? = when {
        named == 0 -> null
        named == 1 -> localized("1 com nome", "1 named")
        else -> localized("$named com nome", "$named named")
    }

    /** A speaker's talk time and its percentage. */
    fun share(share: TalkShare): String =
        "${MeetingTime.duration(share.ms)} · ${share.percent}%"

    /** Accessibility description: the speaker's label followed by the share. */
    fun shareDescription(share: TalkShare): String = "${share.label}, ${share(share)}"

    /**
     * Both counts go through LocalNumbers.grouped before they are placed into the sentence.
     */
    fun tokens(input: Long, output: Long): String =
        localized(
            "${LocalNumbers.grouped(input)} de entrada · ${LocalNumbers.grouped(output)} de saída",
            "${LocalNumbers.grouped(input)} in · ${LocalNumbers.grouped(output)} out",
        )

    /** "≈ US$ 0,42", or "< US$ 0,01" for a cost that rounds below a cent. */
    fun cost(usd: Double, complete: Boolean): String {
        // Converts to whole cents by rounding, e.g. 0.424 gives 42.4 and rounds to 42, and 0.004
        // gives 0.4 and rounds to 0.
        val cents = kotlin.math.round(usd * 100).toLong()
        // For 42 cents, cents / 100 gives 0 and cents % 100 gives 42, making "≈ US$ 0.42"; 150
        // cents gives "1" and "50" after padding, making "≈ US$ 1.50".
        val tail = when {
            // Zero or negative cents fall here. The decimal separator is a comma in Portuguese and
            // a period in English.
            cents < 1 -> "< US$ 0${localized(",", ".")}01"
            else -> "≈ US$ ${cents / 100}${localized(",", ".")}${(cents % 100).toString().padStart(2, '0')}"
        }
        // An incomplete cost keeps the same amount and adds a suffix, e.g. "≈ US$ 0.42 (partial)".
        return if (complete) tail else tail + localized(" (parcial)", " (partial)")
    }

    fun sends(n: Int): String =
        if (n == 1) localized("1 envio", "1 send") else localized("$n envios", "$n sends")

    fun notes(n: Int): String =
        if (n == 1) localized("1 anotação", "1 note")
        else localized("$n anotações", "$n notes")

    /** Where the meeting stands, or why its recording ended. */
    fun ending(info: MeetingInfo): String = when (info.status) {
        MeetingStatus.PLANNED -> localized(
            "Não iniciada: a transcrição ainda não começou.",
            "Not started: the transcription hasn't begun.",
        )
        MeetingStatus.RECORDING -> RECORDING
        MeetingStatus.FINALIZING -> FINALIZING
        MeetingStatus.INTERRUPTED -> INTERRUPTED
        // Only a finished meeting looks at endReason; a null reason means the meeting did not stop
        // by itself.
        MeetingStatus.DONE -> when (info.endReason) {
            EndReason.APP_QUIT ->
                localized("Parou sozinha: o app da reunião fechou.",
                    "Stopped by itself: the meeting app quit.")
            EndReason.APP_RELEASED ->
                localized("Parou sozinha: o app da reunião saiu da chamada.",
                    "Stopped by itself: the meeting app left the call.")
            EndReason.SILENCE ->
                localized("Parou sozinha: ninguém falou por um tempo.",
                    "Stopped by itself: no one spoke for a while.")
            null -> STOPPED
        }
    }

    /** Day, clock range and duration; a live meeting shows only its start. */
    fun time(info: MeetingInfo, format: TimeFormat): String {
        val start = info.startedAtEpochMs
        // A recording or finalizing meeting shows only its start clock, because it has no end yet.
        val range = if (info.status == MeetingStatus.RECORDING || info.status == MeetingStatus.FINALIZING) {
            format.clock(start)
        } else {
            // The end clock is the start plus durationMs, so a 3,600,000 ms meeting ends one hour
            // after its start clock.
            format.clock(start) + "–" + format.clock(start + info.durationMs)
        }
        // The day is always taken from the start time.
        return "${format.dayMonth(start)} · $range · ${MeetingTime.duration(info.durationMs)}"
    }

    /** Type and group joined; null when neither is set. */
    fun kind(info: MeetingInfo): String? =
        listOfNotNull(info.type, info.group).joinToString(" · ").ifEmpty { null }
}
