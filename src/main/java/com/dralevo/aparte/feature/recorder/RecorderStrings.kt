/*
 * Supplies the recorder's on-screen text, each entry as a Portuguese and an English wording passed
 * to localized, Portuguese first. Every value is a getter rather than a stored property, so
 * localized runs again at each read and whatever choice it makes is never fixed when the object
 * loads. Most entries are fixed texts. A few functions build text from data: a countdown in whole
 * seconds, a sentence for each EndReason, a labelled technical detail and an elapsed time. Two
 * entries reuse CommonStrings, so shared buttons read the same in every feature.
 */
package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.model.EndReason

/**
 * Holds no state of its own. Every member either calls localized or forwards to another shared
 * source, so reading members in any order never changes what later reads return.
 */
internal object RecorderStrings {

    val RECORD get() = localized("Gravar", "Record")
    val NEW_RECORDING get() = localized("Nova gravação", "New Recording")

    val ASK_TITLE get() = localized("Quer se preparar para esta reunião?", "Do you want to prepare for this meeting?")
    /**
     * Each language's sentence is built by joining two pieces inside its own argument, so each
     * language gets its whole text and the two wordings are never joined to each other.
     */
    val ASK_MESSAGE get() = localized(
        "A IA faz algumas perguntas para montar o contexto e pode preparar os pontos de discussão, " +
            "o seu status e o que dizer. Nada é gravado até você iniciar a transcrição.",
        "The AI asks a few questions to build the context and can prepare the discussion points, " +
            "your status and what to say. Nothing is recorded until you start the transcription.",
    )
    val PREPARE get() = localized("Preparar", "Prepare")
    val RECORD_NOW get() = localized("Gravar agora", "Record Now")
    val PREPARING get() = localized("Preparando…", "Preparing…")

    val FINALIZING get() = localized("Finalizando…", "Finishing…")

    val PAUSE get() = localized("Pausar", "Pause")
    val RESUME get() = localized("Continuar", "Resume")
    val STOP get() = localized("Encerrar", "Stop")
    /**
     * Forwards to the shared cancel text instead of holding its own pair, so a change there shows
     * up here too.
     */
    val CANCEL get() = CommonStrings.CANCEL

    val BUSY_TITLE get() = localized("Já há uma transcrição em andamento", "A transcript is already in progress")
    val BUSY_MESSAGE get() = localized(
        "O Aparte transcreve uma reunião por vez. Pare a transcrição atual para começar outra.",
        "Aparte transcribes one meeting at a time. Stop the current transcript to start another.",
    )
    val GO_TO_TRANSCRIPT get() = localized("Ir para a transcrição", "Go to Transcript")
    val PAUSED get() = localized("Pausada", "Paused")
    val RECORDING get() = localized("Gravando", "Recording")
    val DELAYED get() = localized("Transcrição atrasada", "Transcription delayed")

    val NAME get() = localized("Nome", "Name")
    val CONTEXT get() = localized("Contexto", "Context")
    val CONTEXT_PLACEHOLDER get() = localized(
        "Nome da reunião, idioma, quantas pessoas, pauta…",
        "Meeting name, language, how many people, agenda…",
    )

    val CONTEXT_HINT get() = localized(
        "A IA usa o contexto junto com a transcrição e pode tirar dele o nome da reunião. " +
            "⌘Return grava.",
        "The AI uses the context with the transcript and can take the meeting's name from it. " +
            "⌘Return records.",
    )
    val CONTEXT_NO_PROVIDER get() = localized(
        "O contexto fica salvo e será usado quando um provedor de IA estiver conectado.",
        "The context is saved and will be used once an AI provider is connected.",
    )
    val LANGUAGE get() = localized("Idioma", "Language")
    val TYPE get() = localized("Tipo", "Type")
    val GROUP get() = localized("Pasta", "Folder")
    val NO_GROUP get() = localized("Sem pasta", "No folder")

    val INTERVIEW_HINT get() = localized(
        "Peça o consentimento do candidato. O plano da entrevista fica em “Plano da entrevista…”, " +
            "no menu da reunião.",
        "Ask for the candidate's consent. The interview plan is under “Interview Plan…”, in the " +
            "meeting's menu.",
    )

    val MICROPHONE get() = localized("Microfone (você)", "Microphone (you)")
    val MEETING_AUDIO get() = localized("Áudio da reunião", "Meeting audio")
    val DEFAULT_MICROPHONE get() = localized("Padrão do sistema", "System default")
    val ALL_SYSTEM_AUDIO get() = localized("Todo o áudio do sistema", "All system audio")

    val OPEN_SETTINGS get() = localized("Abrir Ajustes do Sistema", "Open System Settings")
    val VIEW_PERMISSIONS get() = localized("Ver permissões", "View Permissions")
    /**
     * The dismiss button reuses the common OK label rather than a wording of its own.
     */
    val DISMISS get() = CommonStrings.OK
    val AUTO get() = localized("Automático", "Automatic")
    val PORTUGUESE get() = localized("Português", "Portuguese")
    val ENGLISH get() = localized("Inglês", "English")

    /**
     * Titles and bodies come in pairs, one pair for each kind of recording problem, in this order:
     * microphone denied, silent system audio, missing models, interruption and failure.
     */
    val MIC_DENIED_TITLE get() = localized("O Aparte não tem acesso ao microfone", "Aparte doesn't have access to the microphone")
    val MIC_DENIED_BODY get() = localized(
        "Para transcrever a sua voz, permita o acesso em Ajustes do Sistema > Privacidade e Segurança > Microfone.",
        "To transcribe your voice, allow access in System Settings > Privacy & Security > Microphone.",
    )
    val SILENT_TITLE get() = localized("O áudio da reunião não está chegando", "The meeting audio isn't coming through")
    val SILENT_BODY get() = localized(
        "Um app está tocando som, mas nada chega ao Aparte. Permita a captura em Ajustes do Sistema > Privacidade e Segurança > Gravação de Tela e Áudio do Sistema.",
        "An app is playing sound, but nothing reaches Aparte. Allow capture in System Settings > Privacy & Security > Screen & System Audio Recording.",
    )
    val MODELS_TITLE get() = localized("Os modelos de fala não estão instalados", "The speech models aren't installed")
    val MODELS_BODY get() = localized(
        "Para gravar, baixe os modelos que transcrevem e separam as pessoas no próprio Mac.",
        "To record, download the models that transcribe and tell people apart on your Mac.",
    )
    val DOWNLOAD_MODELS get() = localized("Baixar modelos", "Download Models")
    val INTERRUPTED_TITLE get() = localized("A gravação foi interrompida", "The recording was interrupted")
    val INTERRUPTED_BODY get() = localized(
        "O que foi transcrito até aqui está salvo.",
        "What was transcribed so far is saved.",
    )
    val FAILED_TITLE get() = localized("Não foi possível gravar", "Couldn't record")
    val FAILED_BODY get() = localized(
        "A gravação não começou por um problema no áudio do Mac. Tente de novo; se continuar, reabra o app.",
        "The recording didn’t start because of a problem with the Mac’s audio. Try again; if it keeps happening, reopen the app.",
    )

    /**
     * Auto-stop texts are a title, two buttons and one reason sentence for each EndReason; the
     * reason sentences are reached through autoStopReason.
     */
    val AUTO_STOP_TITLE get() = localized("A reunião parece ter acabado", "The meeting seems to be over")
    val STOP_NOW get() = localized("Parar agora", "Stop Now")
    val KEEP_RECORDING get() = localized("Continuar gravando", "Keep Recording")
    val AUTO_STOP_SILENCE get() = localized("Ninguém fala há algum tempo.", "No one has spoken for a while.")
    val AUTO_STOP_RELEASED get() = localized("O app da reunião saiu da chamada.", "The meeting app left the call.")
    val AUTO_STOP_QUIT get() = localized("O app da reunião fechou.", "The meeting app quit.")

    /**
     * Turns the remaining milliseconds into whole seconds, rounded up, so the countdown shows 1 s
     * until it truly reaches zero. For example, 1 ms gives (1 + 999) / 1000 = 1, 1000 gives 1,
     * 1001 gives 2 and 0 gives 0. Plain division would show 0 s for the whole last second.
     */
    fun autoStopIn(remainingMs: Long): String {
        val seconds = (remainingMs + 999) / 1000
        return localized("A gravação para em $seconds s.", "Recording stops in $seconds s.")
    }

    /**
     * A when expression with no else branch, so adding a value to EndReason stops compilation here
     * until that value gets its own sentence.
     */
    fun autoStopReason(reason: EndReason): String = when (reason) {
        EndReason.SILENCE -> AUTO_STOP_SILENCE
        EndReason.APP_RELEASED -> AUTO_STOP_RELEASED
        EndReason.APP_QUIT -> AUTO_STOP_QUIT
    }

    /** The technical detail is shown as is, not translated. */
    fun detail(text: String): String = localized("Detalhe técnico: $text", "Technical detail: $text")

    /**
     * Delegates to MeetingTime, so the recorder shows elapsed time in the same form as every other
     * caller of that helper.
     */
    fun elapsed(ms: Long): String = MeetingTime.elapsed(ms)
}
