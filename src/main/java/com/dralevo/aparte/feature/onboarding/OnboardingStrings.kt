/*
 * Holds the onboarding screen's text, each piece as a Portuguese and English pair handed to
 * localized or Language.pick. The object keeps no state; every val has a getter, so each read
 * builds the text again. Functions cover text that varies: a short label for each OnboardingStep,
 * the privacy paragraphs depending on whether voices are recognized, the models body depending on
 * the apple flag, and strings that embed a language name or a provider label.
 */
package com.dralevo.aparte.feature.onboarding

import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.localized

/**
 * Each member builds its text on demand, so callers can read it whenever the screen draws.
 */
internal object OnboardingStrings {
    /**
     * This val has a getter rather than an initializer, so each read calls localized anew, and the
     * same holds for every val here. The result follows what localized returns at the time of the
     * read, not at object creation.
     */
    val TITLE get() = localized("Bem-vindo ao Aparte", "Welcome to Aparte")
    val CONTINUE get() = localized("Continuar", "Continue")
    val LATER get() = localized("Agora não", "Not Now")
    val DONE get() = localized("Concluir", "Done")

    /**
     * Returns the short label for a step. As an expression body, the when must cover every
     * OnboardingStep, so adding a step will not compile until a branch is added here. Note that
     * WELCOME is labelled Privacy.
     */
    fun step(step: OnboardingStep) = when (step) {
        OnboardingStep.WELCOME -> localized("Privacidade", "Privacy")
        OnboardingStep.SECURITY -> localized("Proteção", "Protection")
        OnboardingStep.PERMISSIONS -> localized("Permissões", "Permissions")
        OnboardingStep.MODELS -> localized("Modelos de fala", "Speech Models")
        OnboardingStep.PROVIDER -> localized("IA", "AI")
        OnboardingStep.BETA -> localized("Beta", "Beta")
        OnboardingStep.PLANS -> localized("Planos", "Plans")
    }

    val BETA_TITLE get() = localized("O Aparte está em beta", "Aparte is in beta")

    /**
     * Each read builds a new list of four items, kept in this order: free beta, waitlist reward,
     * how to join, usage data always on.
     */
    val BETA_POINTS
        get() = listOf(
            localized(
                "Por ser beta, o app é gratuito e não tem assinatura: tudo fica liberado.",
                "Because it's a beta, the app is free and has no subscription: everything is unlocked.",
            ),
            localized(
                "Quando a versão paga sair, quem estiver na lista de espera recebe por e-mail " +
                    "um código de ativação de um ano da assinatura anual.",
                "When the paid version comes out, everyone on the waitlist gets an activation " +
                    "code by email for one year of the annual subscription.",
            ),
            localized(
                "Para entrar na lista, deixe o seu nome e e-mail no site do Aparte. É opcional, e dá para entrar depois pelo menu Aparte › Entrar na lista de espera.",
                "To join, leave your name and email on Aparte's site. It's optional, and you can join later from the Aparte › Join the Waitlist menu.",
            ),
            localized(
                "No beta, o envio dos dados de uso fica sempre ligado, sem nada do conteúdo das reuniões e das notas.",
                "During the beta, usage data is always shared, with nothing from your meetings or notes.",
            )
        )

    val JOIN_WAITLIST get() = localized("Entrar na lista de espera", "Join the Waitlist")
    val START get() = localized("Começar a usar", "Start Using Aparte")
    val SECURITY_TITLE get() = localized("Proteja seus dados com um PIN", "Protect your data with a PIN")
    val SECURITY_DONE get() = localized(
        "Pronto: o Aparte vai pedir o PIN sempre que abrir.",
        "Done: Aparte will ask for the PIN every time it opens.",
    )
    val TOUCH_ID_DONE get() = localized(
        "O Touch ID também abre o Aparte neste Mac.",
        "Touch ID also opens Aparte on this Mac.",
    )
    /**
     * Heading only; the paragraphs under it come from privacy().
     */
    val PRIVACY_TITLE get() = localized("Suas reuniões ficam no seu Mac", "Your meetings stay on your Mac")

    /**
     * Unlike localized, Language.pick receives two whole lists, Portuguese first, each with six
     * paragraphs in matching order. Only the second paragraph depends on recognizeVoices: when
     * true it adds the exception for stored, encrypted voices and how to delete them; when false
     * it is the memory-only sentence alone. An edit to one list needs the same edit at the same
     * index in the other.
     */
    fun privacy(recognizeVoices: Boolean) = Language.pick(
        listOf(
            "A transcrição fica no seu Mac. O áudio existe só na memória durante a gravação e não é guardado.",
            if (recognizeVoices) {
                "As impressões de voz que separam as pessoas ficam só na memória e nunca vão " +
                        "para o disco. A exceção é a voz de quem você nomeia, guardada cifrada só " +
                        "neste Mac para reconhecer a pessoa nas próximas gravações; até você dar o " +
                        "nome, a voz de quem falou pelo menos 20 s fica guardada do mesmo jeito por " +
                        "até 30 dias. Você pode apagá-las em Ajustes."
            } else {
                "As impressões de voz que separam as pessoas ficam só na memória e nunca vão " +
                    "para o disco."
            },
            "O texto de uma reunião só sai do Mac para um provedor de IA que você conectou e " +
                "aceitou: quando você envia um pedido, roda uma skill ou pede a correção de uma " +
                "frase, quando a gravação começa com um contexto, para dar nome à reunião, ao " +
                "fim da gravação, se esses ajustes estiverem ligados, para criar o resumo e sugerir " +
                "os nomes das pessoas, e durante a gravação, a cada pergunta feita na reunião, se os " +
                "insights automáticos estiverem ligados.",
            "Suas notas ficam no Mac. Uma nota só vai para o provedor quando você pede algo ao " +
                "assistente dela; em \"Tudo\" e no Chat, vão os trechos de notas e reuniões que a " +
                "busca achou para a pergunta.",
            "Baixar os modelos de fala não envia nenhum dado seu.",
            "Para melhorar o app, ele registra quais telas e botões você usa, sem nenhum conteúdo " +
                "seu, e manda ao Google Analytics com um número aleatório desta instalação. Você pode " +
                "desligar em Ajustes › Privacidade e dados.",
        ),
        listOf(
            "The transcript stays on your Mac. The audio exists only in memory during the " +
                "recording and is never saved.",
            if (recognizeVoices) {
                "The voiceprints that tell people apart stay only in memory and never go to disk. " +
                    "The exception is the voice of each person you name, kept encrypted on this Mac " +
                    "only to recognize them in the next recordings; until you name them, the voice " +
                    "of anyone who spoke for at least 20 s is kept the same way for up to 30 days. " +
                    "You can delete them in Settings."
            } else {
                "The voiceprints that tell people apart stay only in memory and never go to disk."
            },
            "A meeting's text leaves the Mac only for an AI provider that you connected and " +
                "accepted: when you send a request, run a skill or ask the AI to correct a " +
                "sentence, when a recording starts with context, to name the meeting, when the " +
                "recording ends, if those settings are on, to write the summary and suggest the " +
                "people's names, and during the recording, at each question asked in the meeting, " +
                "if automatic insights are on.",
            "Your notes stay on the Mac. A note goes to the provider only when you ask its " +
                "assistant for something; in \"Everything\" and in the Chat, the excerpts of notes " +
                "and meetings that the search found for the question are sent.",
            "Downloading the speech models doesn't send any of your data.",
            "To improve the app, it records which screens and buttons you use, with none of your " +
                "content, and sends it to Google Analytics with a random number for this " +
                "installation. You can turn this off in Settings › Privacy and Data.",
        ),
    )
    /**
     * Same words as step(PERMISSIONS), but a separate property, so changing one leaves the other
     * as it is.
     */
    val PERMISSIONS_TITLE get() = localized("Permissões", "Permissions")
    val PERMISSIONS_BODY get() = localized(
        "O app grava a sua voz pelo microfone e a voz das outras pessoas pelo áudio do sistema. Os dois ficam no Mac. Você pode continuar com qualquer combinação e mudar depois, em Ajustes › Permissões.",
        "The app records your voice through the microphone and other people's voices through " +
            "the system audio. Both stay on the Mac. You can continue with any combination and " +
            "change it later, in Settings › Permissions.",
    )

    /**
     * Same words as step(MODELS); kept separate from that label in the same way.
     */
    val MODELS_TITLE get() = localized("Modelos de fala", "Speech Models")

    /**
     * Both branches share the first two sentences. With apple true, the last clause says
     * transcription uses the macOS model; with false, it says the transcription model is
     * downloaded once from Hugging Face.
     */
    fun modelsBody(apple: Boolean) = if (apple) {
        localized(
            "Para transcrever sem enviar o áudio a ninguém, o app usa modelos que rodam no " +
                "próprio Mac. Os de detectar a fala e separar as pessoas já vêm com o app, e a " +
                "transcrição usa o modelo do macOS.",
            "To transcribe without sending the audio to anyone, the app uses models that run on " +
                "your Mac. The ones that detect speech and tell people apart come with the app, " +
                "and transcription uses the macOS model.",
        )
    } else {
        localized(
            "Para transcrever sem enviar o áudio a ninguém, o app usa modelos que rodam no " +
                "próprio Mac. Os de detectar a fala e separar as pessoas já vêm com o app, e o de " +
                "transcrição é baixado uma vez, do Hugging Face.",
            "To transcribe without sending the audio to anyone, the app uses models that run on " +
                "your Mac. The ones that detect speech and tell people apart come with the app, " +
                "and the transcription model is downloaded once, from Hugging Face.",
        )
    }

    /**
     * Puts the name before a middle dot, so a name of "Português" gives "Português · transcrição
     * da Apple, baixada pelo macOS" in Portuguese.
     */
    fun language(name: String) = localized(
        "$name · transcrição da Apple, baixada pelo macOS",
        "$name · Apple transcription, downloaded by macOS",
    )

    /**
     * Text for the wait while transcription is being prepared.
     */
    val PREPARING get() = localized(
        "Preparando a transcrição para este Mac. Na primeira vez, isso leva cerca de um minuto.",
        "Preparing transcription for this Mac. The first time, this takes about a minute.",
    )

    val PROVIDER_TITLE get() = localized("Assistente de IA (opcional)", "AI Assistant (optional)")
    /**
     * Tells the user the AI choice can be skipped now and made later in Settings.
     */
    val PROVIDER_BODY get() = localized(
        "Resumos, próximos passos e perguntas usam IA. Você pode escolher agora ou depois, nos Ajustes.",
        "Summaries, next steps and questions use AI. You can choose now or later, in Settings.",
    )

    /**
     * Only the Portuguese text varies with the label: an exact, case-sensitive match on "OpenAI"
     * takes the article "a", giving "Conectar a OpenAI", while any other label takes "o", as in
     * "Conectar o X". English is always "Connect" plus the label.
     */
    fun connect(label: String) = localized(
        if (label == "OpenAI") "Conectar a OpenAI" else "Conectar o $label",
        "Connect $label",
    )
}
