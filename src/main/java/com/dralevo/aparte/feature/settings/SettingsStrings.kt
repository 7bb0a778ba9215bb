/*
 * Supplies every piece of text the Settings screen shows, mostly as pairs of Portuguese and
 * English strings passed to `localized`, or to `Language.pick` for whole lists, so that callers
 * read a property or call a function and get one finished string or list. The plain labels are
 * getters, so they are worked out again on each read. A few fixed names are `const` or literal and
 * read the same in both languages. The functions build text from app data such as provider rows,
 * connection drafts, sync status and problems, retention periods, model sizes, voice profiles and
 * sharing-log entries. Several reuse one another, such as `meetings` inside the erase and
 * retention texts and `skillName` inside the log details, so a wording change in one helper
 * carries into all of its callers.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.privacy.InjectionRules
import com.dralevo.aparte.ai.privacy.PrivateData
import com.dralevo.aparte.ai.skills.AgentSkills
import com.dralevo.aparte.ai.skills.BuiltInSkills
import com.dralevo.aparte.core.assets.InstallStrings
import com.dralevo.aparte.core.assets.ModelKind
import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.LocalNumbers
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.session.RetentionPeriod
import com.dralevo.aparte.core.storage.EgressEntry
import com.dralevo.aparte.core.storage.EgressKind
import com.dralevo.aparte.core.sync.SyncProblem
import com.dralevo.aparte.core.sync.SyncStatus

/** The Settings screen's labels, in Brazilian Portuguese and English. */
object SettingsStrings {
    /**
     * The app's name as a compile-time constant, identical in both languages and usable where
     * Kotlin accepts only constants, such as annotation arguments.
     */
    const val APP = "Aparte"

    /** Placeholder of the compatible server's address field. */
    const val COMPATIBLE_PLACEHOLDER = "http://localhost:11434/v1"

    /** Examples of compatible local servers, shown while the custom slot has no connection. */
    const val COMPATIBLE_EXAMPLES = "Ollama, LM Studio…"

    /**
     * Every label from here on is a getter, not a stored value, so each read calls `localized`
     * again and gets whatever it returns at that moment; a plain `val` would freeze the text at
     * the object's first use.
     */
    val TITLE get() = localized("Ajustes", "Settings")
    val SECTIONS get() = localized("Seções", "Sections")
    val RECORDING get() = localized("Gravação", "Recording")
    val PERMISSIONS get() = localized("Permissões", "Permissions")
    /**
     * The same pair as EGRESS_AI; they are separate properties, so changing one leaves the other
     * as it is.
     */
    val AI get() = localized("IA", "AI")
    val BACK get() = localized("Voltar", "Back")

    val PROVIDERS get() = localized("Provedores", "Providers")
    /**
     * The word is the same in both languages but still goes through `localized`, like every other
     * label.
     */
    val SKILLS get() = localized("Skills", "Skills")
    val PRIVACY get() = localized("Privacidade e dados", "Privacy and Data")
    val SUBSCRIPTION get() = localized("Assinatura", "Subscription")
    /**
     * EGRESS, AUDIT and the EGRESS_ filters label the sharing log, whose rows are built into text
     * by egressTitle and egressDetail further down.
     */
    val EGRESS get() = localized("Registro de envios", "Sharing Log")
    val AUDIT get() = localized("Auditoria", "Audit")
    val EGRESS_AI get() = localized("IA", "AI")
    /**
     * The AI and Accounts filters match the two cases that egressTitle and egressDetail tell
     * apart, EgressKind.ACCOUNT and everything else.
     */
    val EGRESS_ACCOUNTS get() = localized("Contas", "Accounts")
    val EGRESS_ALL get() = localized("Todos", "All")
    val ABOUT get() = localized("Sobre", "About")
    /**
     * Link labels only; the targets they open are chosen by the caller.
     */
    val PRIVACY_POLICY get() = localized("Política de privacidade", "Privacy Policy")
    val SUPPORT get() = localized("Suporte", "Support")
    /** Introduction to the About pane. */
    val ABOUT_INTRO get() = localized(
        "Notas com um assistente de IA e transcrição de reuniões, no seu Mac. O app usa os modelos e os componentes abaixo, cada um com a sua licença.",
        "Notes with an AI assistant and meeting transcription, on your Mac. The app uses the models and components below, each under its own license.",
    )
    /** Group header of the speech models. */
    val SPEECH_MODELS get() = localized("Modelos de fala", "Speech Models")
    /** Group header of the native components. */
    val COMPONENTS get() = localized("Componentes nativos", "Native Components")

    /** Group header of the credits in the About pane. */
    val CREDITS get() = localized("Créditos", "Credits")

    /** Introduction to the credits. */
    val CREDITS_INTRO get() = localized(
        "O Aparte é feito com estes modelos e softwares de código aberto. Obrigado a quem os criou e mantém.",
        "Aparte is built with these open source models and software. Thanks to everyone who creates and maintains them.",
    )
    /** Group header of the libraries credited in the About pane. */
    val LIBRARIES get() = localized("Bibliotecas", "Libraries")

    /**
     * The three skill names are written into the string in each language's own wording, so
     * renaming a skill elsewhere does not change this text.
     */
    val PROVIDERS_INTRO get() = localized(
        "As skills Resumir, Próximos passos e Perguntar rodam num provedor de IA que você conecta com a sua própria chave.",
        "The Summarize, Next Steps and Ask skills run on an AI provider that you connect with your own key.",
    )
    /**
     * The trailing ellipsis marks an action that asks for more input before it completes, unlike
     * USE_ON_MAC, which needs no key.
     */
    val CONNECT get() = localized("Conectar…", "Connect…")
    /**
     * Label of the on-device choice; it differs from CONNECT because that slot takes no key, as
     * ON_DEVICE states.
     */
    val USE_ON_MAC get() = localized("Usar no Mac", "Use on This Mac")

    /**
     * A longer form of PROVIDERS_INTRO that adds the on-device model's limits; the caller picks
     * which of the two introductions is shown.
     */
    val PROVIDERS_INTRO_ON_DEVICE get() = localized(
        "Neste Mac, o Apple Intelligence roda localmente, sem chave e sem enviar nada. Ele lê pouco texto de cada vez: serve para perguntas e notas curtas. Para resumir reuniões, editar notas longas e ler arquivos, conecte também um provedor com a sua própria chave.",
        "On this Mac, Apple Intelligence runs locally, with no key and nothing sent. It reads little text at a time: it's good for short questions and notes. To summarize meetings, edit long notes and read files, also connect a provider with your own key.",
    )

    /**
     * Labels for a provider row's links; this object holds only the words, not where they lead.
     */
    val LEARN_MORE get() = localized("Saiba mais", "Learn More")
    val BALANCE get() = localized("Ver saldo", "See Balance")
    val API_KEY_LINK get() = localized("Criar chave de API", "Create API Key")
    /** Detail line of a provider that has no connection. */
    val NOT_CONNECTED get() = localized("Não conectado", "Not connected")
    /** Detail name of the custom slot, before a connection replaces it. */
    val COMPATIBLE get() = localized("Servidor compatível", "Compatible server")

    /** Detail line of the on-device slot while it has no connection. */
    val ON_DEVICE get() = localized(
        "Roda no Mac, sem chave e sem enviar nada. Só para perguntas e notas curtas: não resume reuniões longas nem lê imagens ou PDFs.",
        "Runs on the Mac, with no key and nothing sent. Only for short questions and notes: it can't summarize long meetings or read images or PDFs.",
    )

    /** Shown instead once the on-device slot has a connection. */
    val ON_DEVICE_READY get() = localized(
        "Pronto: roda neste Mac, sem chave e sem enviar nada. Só para perguntas e notas curtas.",
        "Ready: runs on this Mac, with no key and nothing sent. Only for short questions and notes.",
    )
    /** The model the skills use unless a skill picks another. */
    val DEFAULT_MODEL get() = localized("Modelo padrão", "Default model")
    /** The models list's introduction: one pick for every skill, a different pick per skill. */
    val MODELS_INTRO get() = localized(
        "O padrão vale para todas as skills, e cada skill pode usar outro modelo. Na conversa, o seletor da caixa de mensagem troca o modelo de todas as skills até você fechar o app.",
        "The default applies to all skills, and each skill can use a different model. In the conversation, the picker in the message box changes the model for all skills until you quit the app.",
    )
    /** The option that defers a skill to the default. */
    val SAME_AS_DEFAULT get() = localized("Igual ao padrão", "Same as default")
    /** Section of the people's names suggestions. */
    val NAMES get() = localized("Nomes das pessoas", "People's Names")
    /** The switch that suggests names when each recording ends. */
    val NAMES_SWITCH get() = localized("Sugerir nomes com IA", "Suggest names with AI")
    /**
     * Short visible label next to the picker; screen readers get the fuller
     * NAMES_MODEL_DESCRIPTION, since this word alone doesn't say which skill the model serves.
     */
    val NAMES_MODEL get() = localized("Modelo", "Model")
    /** Content description of the names skill's model picker. */
    val NAMES_MODEL_DESCRIPTION get() = localized("Modelo dos nomes das pessoas", "Model for people's names")
    /** Section of the AI text correction. */
    val FIX get() = localized("Correção do texto", "Text Correction")
    /** Content description of the AI correction skill's model picker. */
    val FIX_MODEL_DESCRIPTION get() = localized("Modelo da correção do texto", "Model for text correction")
    /**
     * The escaped quotes put the menu item's name in quotation marks; in each language that name
     * has to match the menu's own wording for the sentence to make sense.
     */
    val FIX_DETAIL get() = localized(
        "\"Corrigir com IA\", no menu de uma frase, envia a frase e as falas perto dela ao provedor e mostra a correção para você revisar antes de salvar. Nada é enviado sem o seu clique.",
        "\"Correct with AI\", in a sentence's menu, sends the sentence and the speech around it to the provider and shows the correction for you to review before saving. Nothing is sent without your click.",
    )
    /**
     * Refers to the memory file by its literal name and to the Use memory switch, so renaming
     * either means editing both languages here and in the consent texts.
     */
    val NAMES_DETAIL get() = localized(
        "Ao fim de cada gravação, o modelo lê a transcrição e sugere o nome de quem foi chamado pelo nome na conversa ou, numa reunião recorrente, de quem está na sua memória com o papel que a pessoa tem nela. Você aceita, edita ou recusa cada sugestão. Cada leitura envia a transcrição e, com Usar memória ligado, o MEMORY.md ao provedor e gasta tokens. A voz nunca é usada para dar nome.",
        "When each recording ends, the model reads the transcript and suggests the name of anyone called by name in the conversation or, in a recurring meeting, of someone in your memory with the role they have in it. You accept, edit or reject each suggestion. Each reading sends the transcript and, with Use memory on, MEMORY.md to the provider and uses tokens. The voice is never used to name anyone.",
    )
    /** Switch that writes the meeting's summary when each recording ends. */
    val WRAP_UP get() = localized("Resumo ao terminar", "Summary when it ends")
    /**
     * Both languages say that nothing is sent without an accepted provider; the consent texts
     * below describe the same end-of-recording sends from the provider's side.
     */
    val WRAP_UP_DETAIL get() = localized(
        "Ao fim de cada gravação, o assistente cria o resumo da reunião. Ele envia a transcrição ao provedor e gasta tokens. Os próximos passos ficam como sugestão no chat. Sem um provedor aceito, nada é enviado.",
        "When each recording ends, the assistant writes the summary of the meeting. It sends the transcript to the provider and uses tokens. Next steps stay as a suggestion in the chat. Without an accepted provider, nothing is sent.",
    )
    /** Shared "no connections" state for the per-skill model sections. */
    val NO_SKILL_MODELS get() = localized(
        "Conecte um provedor para escolher o modelo de cada skill.",
        "Connect a provider to choose the model for each skill.",
    )
    /** Button that goes to the Providers section. */
    val GO_TO_PROVIDERS get() = localized("Ir para Provedores", "Go to Providers")
    /** Above the per-recording language and microphone choices. */
    val RECORDING_INTRO get() = localized(
        "O padrão vale para cada gravação nova. Na folha Gravar, você pode trocar o idioma e o microfone só para aquela gravação.",
        "The default applies to each new recording. In the Record sheet, you can change the language and the microphone for that recording only.",
    )
    /**
     * Labels of the default pickers that RECORDING_INTRO describes; the Record sheet can override
     * them for one recording.
     */
    val LANGUAGE get() = localized("Idioma", "Language")
    /**
     * The parenthetical ties this input to the user, the speaker the consent texts label You.
     */
    val MICROPHONE get() = localized("Microfone (você)", "Microphone (you)")
    /** Switch that shows words in the window while people speak. */
    val LIVE_CAPTIONS get() = localized("Legenda ao vivo", "Live captions")
    /** Detail line: live captions cost more CPU and battery. */
    val LIVE_CAPTIONS_DETAIL get() = localized(
        "Mostra as palavras enquanto a pessoa fala. Usa mais CPU e bateria.",
        "Shows the words while people speak. Uses more CPU and battery.",
    )
    /** Choice that keeps the Mac's own input selection. */
    val SYSTEM_MICROPHONE get() = localized("Padrão do sistema", "System default")
    /** Switch that stops the recording when the meeting ends. */
    val AUTO_STOP get() = localized("Parar a gravação quando a reunião acabar", "Stop recording when the meeting ends")
    /**
     * Labels of the two auto-stop timings, whose values are worded by minutes() and seconds()
     * below; those give the same text in both languages because "min" and "s" are shared.
     */
    val AUTO_STOP_SILENCE get() = localized("Silêncio antes de parar", "Silence before stopping")
    val AUTO_STOP_COUNTDOWN get() = localized("Contagem antes de parar", "Countdown before stopping")

    /** A duration in minutes. */
    fun minutes(count: Int) = localized("$count min", "$count min")

    /** A duration in seconds. */
    fun seconds(count: Int) = localized("$count s", "$count s")

    /** Detail line naming both triggers and what the countdown does. */
    val AUTO_STOP_DETAIL get() = localized(
        "Para quando o app da reunião sai da chamada ou fecha, ou quando ninguém fala pelo tempo escolhido. Antes, um aviso conta os segundos e deixa continuar gravando. Tudo é conferido no Mac e vale para as próximas gravações.",
        "Stops when the meeting app leaves the call or quits, or when no one speaks for the chosen time. First, a notice counts down and lets you keep recording. Everything is checked on the Mac and applies to the next recordings.",
    )
    /**
     * Header of the floating bar settings; BAR_SHOW, BAR_LINES and BAR_OPACITY label its three
     * controls.
     */
    val BAR get() = localized("Barra flutuante", "Floating bar")
    /** Switch that shows the floating bar whenever a meeting is recorded. */
    val BAR_SHOW get() = localized("Mostrar ao gravar", "Show while recording")
    /**
     * Label of the picker for how many recent lines the bar shows.
     */
    val BAR_LINES get() = localized("Linhas da transcrição", "Transcript lines")
    val BAR_OPACITY get() = localized("Opacidade", "Opacity")
    /**
     * The Portuguese shortcut uses the option and command key glyphs as literal characters, and
     * the English one uses Unicode escapes that compile to the same two characters.
     */
    val BAR_DETAIL get() = localized(
        "Uma barra com os controles e as últimas falas fica sobre os outros apps durante a gravação. Ela também abre por Janela › Mostrar barra flutuante (⌥⌘B).",
        "A bar with the controls and the latest speech floats over other apps while recording. It also opens from Window › Show Floating Bar (\u2325\u2318B).",
    )
    /**
     * Introduction of the speech models group, whose rows are built by modelDetail and whose disk
     * lines come from used() and speechFiles().
     */
    val SPEECH_INTRO get() = localized(
        "Os modelos rodam no próprio Mac e transcrevem sem enviar o áudio a ninguém.",
        "The models run on your Mac and transcribe without sending the audio to anyone.",
    )
    /** Badge of a model at its final place on disk. */
    val MODEL_INSTALLED get() = localized("Instalado", "Installed")
    /** Badge of a model that is not on disk yet. */
    val MODEL_MISSING get() = localized("Falta baixar", "Not downloaded")
    /** Badge of a model included in the app. */
    val MODEL_INCLUDED get() = localized("Incluído no app", "Included in the app")
    /**
     * Button that starts the file check; VERIFYING stands in for it while the check runs, and
     * VERIFIED reports a clean result.
     */
    val VERIFY get() = localized("Conferir os arquivos", "Verify Files")
    /** Detail line that replaces the button while the check runs. */
    val VERIFYING get() = localized("Conferindo os arquivos…", "Verifying files…")
    /** Message after a check in which nothing was found missing or damaged. */
    val VERIFIED get() = localized("Os arquivos estão em ordem.", "The files are in order.")
    /** Button that deletes the models from the Mac. */
    val REMOVE_MODELS get() = localized("Remover os modelos…", "Remove Models…")
    /** Title of the dialog that asks before deleting the models. */
    val REMOVE_MODELS_TITLE get() = localized("Remover os modelos de fala?", "Remove the speech models?")
    /** Shown while a recording is on. */
    val MODELS_WHILE_RECORDING get() = localized(
        "Encerre a gravação para mexer nos modelos.",
        "Stop the recording to change the models.",
    )
    /** Header of the section that shows where the database lives. */
    val WHERE get() = localized("Onde os dados ficam", "Where your data is stored")
    /** Button that opens the data directory in Finder. */
    val REVEAL get() = localized("Mostrar no Finder", "Show in Finder")
    /** Where the API keys are kept. */
    val KEYS get() = localized(
        "Chaves de API: no Keychain do Mac, fora do banco.",
        "API keys: in the Mac's Keychain, outside the database.",
    )

    /**
     * The privacy promises the app keeps. One point appears only when voice
     * recognition is on: with it, the named voices are kept on disk.
     */
    fun privacyPoints(recognizeVoices: Boolean): List<String> = Language.pick(
        listOfNotNull(
            "O áudio existe só na memória durante a gravação e não é guardado.",
            "As impressões de voz que separam as pessoas ficam só na memória e nunca vão para o disco.",
            if (recognizeVoices) {
                "A voz de cada pessoa que você nomeia vai para o disco, para ser reconhecida nas próximas gravações: cifrada, com a chave no Keychain, só neste Mac. Ela nunca vai para um provedor, para a exportação nem para o iCloud. A voz de quem falou pelo menos 20 s e ainda não tem nome também fica guardada, do mesmo jeito, por até 30 dias depois da reunião, para você poder dar o nome depois; ela sai ao dar o nome, ao apagar a reunião ou os perfis de voz, e ao fim dos 30 dias."
            } else null,
            "O texto de uma reunião só vai para um provedor de IA quando você envia um pedido, roda uma skill, chama um assistente ou pede a correção de uma frase, quando a gravação começa com um contexto, para dar nome à reunião, ao fim da gravação, se esses ajustes estiverem ligados, para criar o resumo e sugerir os nomes das pessoas, ou durante a gravação, a cada pergunta feita na reunião, se os insights automáticos estiverem ligados. Cada envio aparece no Registro de envios, em Ajustes › Auditoria.",
            "No editor de tipos, skills, assistentes, modelos de nota e da memória, o texto em edição só vai para o provedor quando você pede uma mudança à IA, e cada pedido aparece no Registro de envios, em Ajustes › Auditoria.",
            "Uma nota só vai para um provedor de IA quando você pede uma mudança ou faz uma pergunta ao assistente dela. Em \"Tudo\" e no Chat, vão os trechos de notas e reuniões que a busca no Mac achou para a pergunta. Cada envio aparece no Registro de envios, em Ajustes › Auditoria.",
            "Se um assistente tiver \"Chamar sozinho\" ligado, durante a gravação as frases que parecem pedidos vão ao modelo padrão sem clique, só com os textos de \"Quando chamar\", e o pedido escolhido vai ao assistente.",
            "Com a sincronização com o iCloud ligada, as reuniões encerradas, as notas com os anexos e as personalizações vão também para o seu iCloud, com criptografia de ponta a ponta. As chaves de API ficam no Mac.",
        ),
        listOfNotNull(
            "The audio exists only in memory during the recording and is never saved.",
            "The voiceprints that tell people apart stay only in memory and never go to disk.",
            if (recognizeVoices) {
                "The voice of each person you name goes to disk, to be recognized in the next recordings: encrypted, with the key in the Keychain, on this Mac only. It never goes to a provider, to exports or to iCloud. The voice of anyone who spoke for at least 20 s and has no name yet is kept the same way for up to 30 days after the meeting, so you can name them later; it is removed when you name them, when you delete the meeting or the voice profiles, and after the 30 days."
            } else null,
            "A meeting's text goes to an AI provider only when you send a request, run a skill, call an assistant or ask the AI to correct a sentence, when a recording starts with context, to name the meeting, when the recording ends, if those settings are on, to write the summary and suggest the people's names, or during the recording, at each question asked in the meeting, if automatic insights are on. Each time it's sent appears in the log below.",
            "In the editor of types, skills, assistants, note templates and memory, the text being edited goes to the provider only when you ask the AI for a change, and each request appears in the Sharing Log, in Settings › Audit.",
            "A note goes to an AI provider only when you ask its assistant for a change or a question. In \"Everything\" and in the Chat, the excerpts of notes and meetings that the search on the Mac found for the question are sent. Each request appears in the Sharing Log, in Settings › Audit.",
            "If an assistant has \"Call by itself\" on, during a recording the sentences that look like requests go to the default model without a click, with only the \"When to call\" texts, and the chosen request goes to the assistant.",
            "With iCloud sync on, finished meetings, your notes with their attachments and your customizations also go to your iCloud, with end-to-end encryption. API keys stay on the Mac.",
        ),
    )
    /**
     * Title of the usage-data toggle; USAGE_DETAIL explains it when the toggle can be used, and
     * USAGE_ON with USAGE_BETA take over while it is locked.
     */
    val USAGE get() = localized("Compartilhar dados de uso", "Share usage data")
    /** Disabled toggle label while the beta forces usage data on. */
    val USAGE_ON get() = localized("Ligado no beta", "On during the beta")
    /** States what the beta does with usage data and why the toggle is unavailable. */
    val USAGE_BETA get() = localized(
        "Esta é a versão beta, gratuita, e o envio dos dados de uso fica sempre ligado para mostrar o que melhorar antes do lançamento: telas abertas, botões usados, início e fim das gravações, skills rodadas e o fim do download dos modelos, com um número aleatório desta instalação, a versão do app, o sistema e o idioma. Nada do conteúdo das reuniões e das notas. Os dados vão para o Google Analytics, pelo Firebase.",
        "This is the free beta, and usage data is always shared so we can see what to improve before launch: screens opened, buttons used, recording start and end, skills run and when model downloads finish, with a random number for this install, the app version, the system and the language. Nothing from your meetings or notes. The data goes to Google Analytics, through Firebase.",
    )
    /**
     * Lists the same collected fields as USAGE_BETA, so changing what is collected means editing
     * both properties in both languages.
     */
    val USAGE_DETAIL get() = localized(
        "Telas abertas, botões usados, início e fim das gravações, skills rodadas e o fim do download dos modelos, com um número aleatório desta instalação, a versão do app, o sistema e o idioma. Nada do conteúdo das reuniões. Os dados vão para o Google Analytics, pelo Firebase. Ao desligar, o app manda um único aviso disso, com a tela, a versão do app, o sistema, o idioma e um número aleatório usado só nele. Depois, nada disso sai do Mac, e o app só consulta o Firebase para saber quais recursos estão ligados.",
        "Screens opened, buttons used, recording start and end, skills run and the end of the model download, with a random number for this installation, the app version, the system and the language. Nothing from the meetings. The data goes to Google Analytics, through Firebase. Turning it off sends a single notice of it, with the screen, the app version, the system, the language and a random number used only for it. After that, none of it leaves your Mac, and the app only checks Firebase to know which features are on.",
    )

    /** Header of the section that lists the local voice profiles. */
    val VOICES get() = localized("Perfis de voz", "Voice Profiles")

    /** What the profiles do, and why there is no switch here. */
    val VOICES_FOOTER get() = localized(
        "Quem você nomeia numa reunião, à mão ou aceitando a sugestão da IA, é reconhecido pela voz nas próximas gravações. A voz fica cifrada só neste Mac. O reconhecimento fica sempre ligado; para esquecer uma voz, apague o perfil. Apagar um perfil mantém os nomes já dados nas reuniões.",
        "Anyone you name in a meeting, by hand or by accepting the AI's suggestion, is recognized by their voice in the next recordings. The voice stays encrypted on this Mac only. Recognition is always on; to forget a voice, delete its profile. Deleting a profile keeps the names already given in the meetings.",
    )

    /** Empty state of the voice profiles section. */
    val NO_VOICES get() = localized(
        "Nenhum perfil. Dê nome a uma pessoa durante a gravação ou logo depois dela.",
        "No profiles. Name a person during a recording or right after it.",
    )

    /** Action opening a dialog to give the profile a new name. */
    val VOICE_RENAME get() = localized("Renomear…", "Rename…")
    /** Action deleting one voice; the voice leaves this Mac. */
    val VOICE_DELETE get() = localized("Apagar…", "Delete…")
    /** Action deleting every voice at once. */
    val VOICES_DELETE get() = localized("Apagar todos os perfis…", "Delete All Profiles…")
    /**
     * Texts of the rename dialog (title, field label and confirm button); VOICE_NAME_TAKEN is the
     * message for a name that another profile already has.
     */
    val VOICE_RENAME_TITLE get() = localized("Renomear o perfil de voz", "Rename the voice profile")
    val VOICE_NAME get() = localized("Nome", "Name")
    val VOICE_RENAME_CONFIRM get() = localized("Renomear", "Rename")

    /**
     * The profile's name is placed into the question as given, with no quoting or trimming, so the
     * dialog shows it as stored.
     */
    fun voiceDeleteTitle(name: String) = localized(
        "Apagar o perfil de voz de $name?",
        "Delete $name's voice profile?",
    )

    /** Body of the confirmation for deleting every voice, singular when there is one. */
    fun voicesDeleteBody(count: Int) = if (count == 1)
        /**
         * Only a count of exactly one gets the singular text; every other count, zero included,
         * takes the plural with the number, so 3 gives "The 3 profiles…".
         */
        localized(
            "O perfil e a chave que o protege saem do Mac. Os nomes já dados nas reuniões ficam. Não dá para desfazer.",
            "The profile and the key that protects it are removed from the Mac. The names already given in the meetings stay. This can't be undone.",
        )
    else
        localized(
            "Os $count perfis e a chave que os protege saem do Mac. Os nomes já dados nas reuniões ficam. Não dá para desfazer.",
            "The $count profiles and the key that protects them are removed from the Mac. The names already given in the meetings stay. This can't be undone.",
        )

    /** Body of the confirmation for deleting one voice. */
    val VOICE_DELETE_BODY get() = localized(
        "A voz sai do Mac e a pessoa deixa de ser reconhecida. Os nomes já dados nas reuniões ficam.",
        "The voice is removed from the Mac and the person is no longer recognized. The names already given in the meetings stay.",
    )
    /**
     * Title of the delete-all dialog; voicesDeleteBody supplies its body and VOICES_DELETE_CONFIRM
     * its button.
     */
    val VOICES_DELETE_TITLE get() = localized(
        "Apagar todos os perfis de voz?",
        "Delete all voice profiles?",
    )

    /** Confirm button of the dialog that deletes one voice. */
    val VOICE_DELETE_CONFIRM get() = localized("Apagar", "Delete")

    /** Confirm button of the all-voices dialog. */
    val VOICES_DELETE_CONFIRM get() = localized("Apagar todos", "Delete All")
    /**
     * Shown under the rename field when the new name clashes with an existing profile.
     */
    val VOICE_NAME_TAKEN get() = localized("Já existe um perfil com esse nome.", "There's already a profile with that name.")
    /**
     * One generic failure for any change to the profiles, whether a rename or a deletion.
     */
    val VOICE_FAILED get() = localized(
        "Não foi possível mudar os perfis de voz. Tente de novo.",
        "Couldn't change the voice profiles. Try again.",
    )

    /** The body under a person's name: since when the voice is remembered, in how many meetings. */
    fun voiceDetail(createdAt: Long, meetings: Int, format: TimeFormat): String {
        // The year comes from the timestamp converted with format.timeZone, so it follows the
        // caller's chosen zone rather than the system default.
        val year = MeetingTime.local(createdAt, format.timeZone).year
        // dayMonth supplies the day and month, and the year follows after a slash, giving one full
        // date from two parts.
        val since = "${format.dayMonth(createdAt)}/$year"
        // Singular only for exactly one meeting; zero falls into the plural, so a profile that
        // appears in no meetings reads "0 meetings".
        val count = if (meetings == 1) localized("1 reunião", "1 meeting")
            else localized("$meetings reuniões", "$meetings meetings")
        // The " · " separator sits outside `localized`, so it is the same in both languages; the
        // result reads like "Since <date> · 3 meetings".
        return localized("Desde $since", "Since $since") + " · $count"
    }

    /**
     * Switch title for automatic deletion; the picker under RETENTION_AFTER gets its choices from
     * period() and its detail line from retentionDetail().
     */
    val RETENTION get() = localized("Apagar reuniões automaticamente", "Delete meetings automatically")
    val RETENTION_AFTER get() = localized("Apagar depois de", "Delete after")
    /** Detail line shown when automatic deletion is off. */
    val RETENTION_OFF get() = localized(
        "Desligado, as reuniões ficam no Mac até você apagá-las.",
        "When off, meetings stay on the Mac until you delete them.",
    )
    /**
     * Delegates to CommonStrings, so this button uses the same word as the rest of the app; CANCEL
     * below does the same.
     */
    val DELETE get() = CommonStrings.DELETE
    /** The destructive action. */
    val ERASE get() = localized("Apagar todos os dados", "Erase All Data")
    /** The button that opens the confirmation dialog. */
    val ERASE_BUTTON get() = localized("Apagar todos os dados…", "Erase All Data…")
    /** What leaves the Mac, in plain language. */
    val ERASE_INTRO get() = localized(
        "Apaga do Mac as reuniões, as respostas do assistente, o registro de envios, as conexões com provedores, os perfis de voz e os ajustes. Os modelos de fala ficam.",
        "Erases the meetings, the assistant's answers, the sharing log, the provider connections, the voice profiles and the settings from the Mac. The speech models stay.",
    )
    /**
     * Title of the erase dialog, whose body is eraseBody and whose button is ERASE_CONFIRM.
     */
    val ERASE_TITLE get() = localized("Apagar todos os dados?", "Erase all data?")
    /** The confirm button of the dialog above. */
    val ERASE_CONFIRM get() = localized("Apagar tudo", "Erase All")
    /** Shown while the erase runs. */
    val ERASING get() = localized("Apagando…", "Erasing…")
    /**
     * Success message of the erase; the two messages below report whether the keychain step or the
     * database step failed instead.
     */
    val ERASED get() = localized("Os dados foram apagados.", "The data was erased.")
    /** Refused while a recording is on. */
    val ERASE_WHILE_RECORDING get() = localized(
        "Encerre a gravação para apagar os dados.",
        "Stop the recording to erase the data.",
    )

    /** The keys couldn't be removed from the Keychain, so nothing was erased. */
    val ERASE_KEYS_FAILED get() = localized(
        "Não foi possível apagar as chaves do Keychain, e nada foi apagado. Tente de novo.",
        "The keys couldn't be removed from the Keychain, so nothing was erased. Try again.",
    )

    /** The keys are gone, but the database survived. */
    val ERASE_FAILED get() = localized(
        "As chaves saíram do Keychain, mas o banco não pôde ser apagado. Tente de novo.",
        "The keys were removed from the Keychain, but the database couldn't be erased. Try again.",
    )

    /**
     * Confirm button of the connection-removal dialog, whose title is removeTitle and whose body
     * is REMOVE_BODY.
     */
    val REMOVE get() = localized("Remover", "Remove")
    val CANCEL get() = CommonStrings.CANCEL

    /** The product's own name, never translated. */
    val ICLOUD get() = "iCloud"

    /** The switch's title. */
    val SYNC get() = localized("Sincronizar com o iCloud", "Sync with iCloud")

    /** Uploads right away, without waiting for the next automatic sync. */
    val SYNC_NOW get() = localized("Sincronizar agora", "Sync Now")

    // The iCloud copy can be protected by a PIN or password.

    /** The secret that opens the iCloud copy. */
    val SYNC_PASSPHRASE get() = localized(
        "PIN ou senha da cópia do iCloud",
        "PIN or password of the iCloud copy",
    )

    /**
     * Button that tries the secret entered under SYNC_PASSPHRASE on the iCloud copy; SYNC_WRONG is
     * the text for a secret that doesn't open it.
     */
    val SYNC_UNLOCK get() = localized("Abrir a cópia", "Open the Copy")

    /** Shown when the PIN doesn't open the iCloud copy. */
    val SYNC_WRONG get() = localized(
        "Esse PIN não abre a cópia do iCloud.",
        "That PIN doesn't open the iCloud copy.",
    )

    /**
     * A one-word state for when sync can't be used; the full reason comes from syncProblem().
     */
    val SYNC_UNAVAILABLE get() = localized("Indisponível", "Unavailable")

    /**
     * Lists what sync carries, including the 2 GB attachment limit, and what stays on each Mac;
     * SYNC_POINTS says the same things, so the two must change together.
     */
    val SYNC_INTRO get() = localized(
        "Leva aos seus outros Macs, com criptografia de ponta a ponta, as reuniões encerradas, com as transcrições, as anotações e as respostas do assistente; as notas, com os anexos de até 2 GB, e os modelos de nota; e também as pastas, os assistentes, as skills, os tipos de reunião e a memória. As chaves de API e os ajustes ficam em cada Mac.",
        "Brings to your other Macs, with end-to-end encryption, finished meetings, with their transcripts, annotations and the assistant's answers; your notes, with attachments up to 2 GB, and note templates; plus your folders, assistants, skills, meeting types and memory. API keys and settings stay on each Mac.",
    )

    /** Shown when this copy of the app can't use iCloud. */
    val SYNC_UNSUPPORTED get() = localized(
        "Esta cópia do app não pode usar o iCloud. A sincronização funciona no app instalado a partir do site.",
        "This copy of the app can't use iCloud. Sync works in the app installed from the website.",
    )

    /**
     * Also returned by syncStatus while a sync runs, in preference to the last-sync time.
     */
    val SYNCING get() = localized("Sincronizando…", "Syncing…")

    /** The caption shown before the first sync. */
    val SYNC_NEVER get() = localized("Ainda não sincronizou.", "Not synced yet.")

    /**
     * Title and buttons of the confirmation that lists SYNC_POINTS before sync is turned on.
     */
    val SYNC_TITLE get() = localized("Sincronizar com o iCloud?", "Sync with iCloud?")
    val SYNC_CONFIRM get() = localized("Sincronizar", "Sync")
    val NOT_NOW get() = localized("Agora não", "Not Now")

    /** The points of the sync confirmation. */
    val SYNC_POINTS get() = Language.pick(
        listOf(
            "Vão para o seu iCloud as reuniões encerradas, com a transcrição, as anotações e as respostas do assistente; as notas, com os anexos de até 2 GB, e os modelos de nota; e também as pastas, os assistentes, as skills e os tipos de reunião que você criou e a memória, com o histórico.",
            "Tudo vai com criptografia de ponta a ponta: só os aparelhos com a sua conta do iCloud conseguem ler. A Apple vê só dados técnicos, como a quantidade de itens, o tamanho e as datas.",
            "As chaves de API, as conexões com provedores, o registro de envios e os ajustes não saem deste Mac.",
            "Uma reunião apagada num Mac some dos outros. A limpeza automática apaga só a cópia deste Mac.",
            "Se dois Macs mudarem a mesma coisa, fica a mudança mais recente. Na memória, a outra versão vai para o histórico.",
        ),
        listOf(
            "Your finished meetings go to your iCloud, with the transcript, annotations and the assistant's answers; your notes, with attachments up to 2 GB, and note templates; plus your folders, the assistants, skills and meeting types you created and the memory, with its history.",
            "Everything goes with end-to-end encryption: only devices with your iCloud account can read it. Apple sees only technical data, such as the number of items, their size and dates.",
            "API keys, provider connections, the sharing log and settings don't leave this Mac.",
            "A meeting deleted on one Mac disappears from the others. Automatic deletion removes only this Mac's copy.",
            "If two Macs change the same thing, the latest change wins. In the memory, the other version goes to the history.",
        ),
    )

    /** The erase dialog's option that also deletes the iCloud copy. */
    val ERASE_CLOUD get() = localized("Apagar também a cópia do iCloud", "Also delete the iCloud copy")

    /** The button that deletes only the iCloud copy, keeping the local data. */
    val DELETE_CLOUD_BUTTON get() = localized("Apagar a cópia do iCloud…", "Delete iCloud Copy…")

    /** The iCloud-copy-only confirmation dialog title. */
    val DELETE_CLOUD_TITLE get() = localized("Apagar a cópia do iCloud?", "Delete the iCloud copy?")

    /**
     * Confirm button of the iCloud-only deletion; unlike ERASE_CONFIRM it leaves the local data in
     * place, as DELETE_CLOUD_BODY says.
     */
    val DELETE_CLOUD_CONFIRM get() = localized("Apagar do iCloud", "Delete from iCloud")

    /** The dialog's body: iCloud only, everything local kept. */
    val DELETE_CLOUD_BODY get() = localized(
        "Apaga do iCloud tudo o que o app sincronizou. O que está neste Mac fica. A sincronização se desliga aqui e, nos outros Macs, na próxima vez que eles sincronizarem, sem apagar o que eles têm. Não dá para desfazer.",
        "Deletes everything the app synced from iCloud. What's on this Mac stays. Sync turns off here and, on your other Macs, the next time they sync, without deleting what they have. This can't be undone.",
    )

    /**
     * Progress text of the iCloud-only deletion, followed by CLOUD_DELETED or by one of the two
     * failure texts below.
     */
    val DELETING_CLOUD get() = localized("Apagando do iCloud…", "Deleting from iCloud…")

    val CLOUD_DELETED get() = localized("A cópia do iCloud foi apagada.", "The iCloud copy was deleted.")

    /**
     * Failure text that points at the connection, unlike CLOUD_OTHER_ACCOUNT, which asks for a
     * different account.
     */
    val CLOUD_DELETE_FAILED get() = localized(
        "Não foi possível apagar a cópia do iCloud. Confira a conexão e tente de novo.",
        "The iCloud copy couldn't be deleted. Check the connection and try again.",
    )

    /**
     * Also returned by syncProblem for SyncProblem.OTHER_ACCOUNT, so the sync caption and the
     * deletion error share one wording.
     */
    val CLOUD_OTHER_ACCOUNT get() = localized(
        "A cópia do iCloud está em outra conta. Entre nela nos Ajustes do Sistema para apagá-la.",
        "The iCloud copy is in another account. Sign in to it in System Settings to delete it.",
    )

    /** The iCloud copy couldn't be deleted, so the erase didn't run. */
    val ERASE_CLOUD_FAILED get() = localized(
        "Não foi possível apagar a cópia do iCloud, e nada foi apagado. Confira a conexão e tente de novo.",
        "The iCloud copy couldn't be deleted, so nothing was erased. Check the connection and try again.",
    )

    /**
     * The erase form of CLOUD_OTHER_ACCOUNT: it adds that nothing was erased and offers unchecking
     * the ERASE_CLOUD option as a way forward.
     */
    val ERASE_CLOUD_OTHER_ACCOUNT get() = localized(
        "A cópia do iCloud está em outra conta, e nada foi apagado. Entre nela nos Ajustes do Sistema ou desmarque a opção do iCloud.",
        "The iCloud copy is in another account, so nothing was erased. Sign in to it in System Settings or uncheck the iCloud option.",
    )

    /** The button and status line of the connection testers. */
    val TEST get() = localized("Testar", "Test")
    /**
     * Status shown while a connection test runs, before working() reports the model count or
     * NO_MODELS reports an empty list.
     */
    val TESTING get() = localized("Testando…", "Testing…")

    /** The commit button that accepts the consent and saves the connection. */
    val ACCEPT get() = localized("Aceitar e salvar", "Accept and Save")
    /**
     * Label of the key field; for a compatible server, keyHint adds that the key is optional.
     */
    val KEY get() = localized("Chave de API", "API key")

    /** The address field of the compatible-server flow. */
    val BASE_URL get() = localized("Endereço da API", "API URL")

    /** Why the flow refuses an address before it is ever used. */
    val INVALID_URL get() = localized(
        "O endereço precisa começar com http:// ou https://.",
        "The URL must start with http:// or https://.",
    )
    /** The hint under the custom slot's two fields. */
    val COMPATIBLE_HINT get() = localized(
        "Informe o endereço de um servidor compatível com a API da OpenAI, como o Ollama ou o LM Studio. A chave é opcional.",
        "Enter the URL of a server compatible with the OpenAI API, such as Ollama or LM Studio. The key is optional.",
    )

    /** Refused here because the OpenAI address belongs to the OpenAI row. */
    val OFFICIAL_URL get() = localized(
        "Esse é o endereço da OpenAI. Para usá-lo, conecte na linha OpenAI - ChatGPT.",
        "That's the OpenAI URL. To use it, connect in the OpenAI - ChatGPT row.",
    )
    /**
     * Covers a successful test that returns no models with a sentence of its own, rather than as a
     * count.
     */
    val NO_MODELS get() = localized(
        "A conexão funcionou, mas o provedor não informou nenhum modelo.",
        "The connection worked, but the provider didn't list any models.",
    )
    /** Header above the egress list in Settings. */
    val WHAT_IS_SENT get() = localized("O que é enviado", "What is sent")

    /** What the panel counts: requests to the AI and to accounts. */
    val EGRESS_INTRO get() = localized(
        "Os 200 últimos envios à IA e às contas, só com os metadados. Fica sempre ligado, mesmo com a gravação da auditoria desligada; a ficha completa de cada envio fica na janela da auditoria.",
        "The last 200 requests to the AI and to accounts, with metadata only. It's always on, even when the audit isn't recording; the full record of each request is in the audit window.",
    )

    /** Empty state of the egress list before the first request goes out. */
    val NO_EGRESS get() = localized("Nenhum envio ainda.", "Nothing sent yet.")

    /** Confirmation body for deleting a connection, which also removes its key. */
    val REMOVE_BODY get() = localized(
        "A chave sai do Keychain. As respostas já geradas continuam nas reuniões.",
        "The key is removed from the Keychain. The answers already generated stay in the meetings.",
    )

    /**
     * Maps each slot to its row title; the `when` has one branch per ProviderSlot value and no
     * else, so a new slot won't compile until it gets a name here.
     */
    fun provider(slot: ProviderSlot) = when (slot) {
        // The preset providers' names are literal strings, the same in both languages; only the
        // compatible slot's name is localized.
        ProviderSlot.ANTHROPIC -> "Anthropic - Claude"
        ProviderSlot.OPENAI -> "OpenAI - ChatGPT"
        // Reuses COMPATIBLE, which is read through its getter at call time like the other labels.
        ProviderSlot.COMPATIBLE -> COMPATIBLE
        ProviderSlot.APPLE -> "Apple Intelligence"
    }

    /**
     * The detail line of a provider row: the on-device state, the examples or "not connected"
     * when there is no connection, or the number of enabled models, led by the server's
     * name for a compatible server.
     */
    fun providerDetail(row: ProviderRow): String {
        // The on-device check comes first, so that slot never reaches the connection and
        // model-count branches; its text depends only on whether a connection exists.
        if (row.slot.kind.onDevice) {
            return if (row.connection != null) ON_DEVICE_READY else ON_DEVICE
        }
        // With no connection, the custom slot shows example server names and every other slot
        // shows the plain "Not connected"; the Elvis returns early, so the lines below always have
        // a non-null connection.
        val connection = row.connection ?: return if (row.slot.custom) COMPATIBLE_EXAMPLES else NOT_CONNECTED
        // Counts only enabled models: a connection with 3 of 10 enabled reads "3 models", and one
        // with none enabled reads "0 models", since models() is singular only at 1.
        val summary = models(connection.enabledModels.size)
        // For the custom slot the server's display name comes first, as in "<server> · 3 models";
        // preset rows show only the count, since provider() already names them in the row title.
        return if (row.slot.custom) "${connection.displayName} · $summary" else summary
    }

    /** The title of each skill's model section, named after the skill itself. */
    fun skillModel(name: String) = localized("Modelo de $name", "Model for $name")

    /** The connect sheet's title. */
    fun connectTitle(slot: ProviderSlot) = if (slot.custom) {
        // The custom title doesn't use the kind's label, because a compatible server has no fixed
        // name.
        localized("Conectar a um servidor compatível", "Connect to a compatible server")
    } else {
        // Preset titles put slot.kind.label into both languages.
        localized("Conectar ao ${slot.kind.label}", "Connect to ${slot.kind.label}")
    }

    /**
     * The custom slot reuses COMPATIBLE_HINT, which asks for the address and marks the key as
     * optional; presets get a key-only hint.
     */
    fun keyHint(slot: ProviderSlot) = if (slot.custom) {
        COMPATIBLE_HINT
    } else {
        // This hint names kind.company, while connectTitle names kind.label.
        localized(
            "Cole a sua chave de API da ${slot.kind.company}. Ela fica guardada no Keychain do Mac, nunca no banco.",
            "Paste your ${slot.kind.company} API key. It's stored in the Mac's Keychain, never in the database.",
        )
    }

    /** Reported once the test reads the model list, i.e. once the credential is accepted. */
    fun working(count: Int) =
        if (count == 1) localized("Conexão funcionando: 1 modelo disponível.", "Connection working: 1 model available.")
        else localized("Conexão funcionando: $count modelos disponíveis.", "Connection working: $count models available.")

    /** The consent question differs between the preset and a compatible server, whose destination is arbitrary. */
    fun consent(draft: ConnectionDraft) =
        if (draft.custom) consentCustom(draft.url.orEmpty()) else consent(draft.kind)

    fun consent(kind: ProviderKind) = localized(
        "Quando você roda uma skill, o texto da reunião escolhida, com cada fala marcada pelo nome que você deu ou aceitou (ou Pessoa N) ou Você, e o contexto que você escreveu antes de gravar, é enviado à ${kind.company} (${kind.label}). Só essa reunião é enviada, e só quando você pede, quando uma gravação começa com contexto (para dar nome à reunião), ao fim de cada gravação, se o resumo ao terminar ou a sugestão de nomes estiver ligada, ou durante a gravação, a cada pergunta feita na reunião, se os insights automáticos estiverem ligados. Se você ligar \"Chamar sozinho\" num assistente, durante a gravação as frases que parecem pedidos são enviadas sem clique, só com os textos de \"Quando chamar\", para escolher o assistente, e o pedido escolhido vai a ele. No editor de tipos, skills, assistentes, modelos de nota e da memória, quando você pede uma mudança à IA, o texto em edição e a conversa do editor são enviados, sem nenhuma reunião. Quando você pede \"Corrigir com IA\" numa frase, vão a frase, as falas perto dela, o título, o tipo e o contexto da reunião. Numa nota, quando você pede uma mudança ou faz uma pergunta ao assistente, vão a nota inteira e a conversa dela. Em \"Tudo\" e no Chat, vão os trechos de notas e reuniões que a busca no Mac achou para a pergunta. Com a memória ligada, o seu MEMORY.md vai junto em cada pedido, e, com \"Aprender com o uso\", o resumo de cada gravação e cada preparação salva são enviados para atualizá-lo. O áudio e as impressões de voz nunca saem do Mac. A partir do aceite, valem os termos de uso e a política de privacidade da ${kind.company}, inclusive sobre a retenção dos dados e o uso para treino, conforme o seu plano.",
        "When you run a skill, the text of the chosen meeting, with each turn labeled by the name you gave or accepted (or Person N) or You, and the context you wrote before recording, is sent to ${kind.company} (${kind.label}). Only that meeting is sent, and only when you ask, when a recording starts with context (to name the meeting) when each recording ends, if the wrap-up or name suggestions are on, or during the recording, at each question asked in the meeting, if automatic insights are on. If you turn on \"Call by itself\" for an assistant, during a recording the sentences that look like requests are sent without a click, with only the \"When to call\" texts, to choose the assistant, and the chosen request goes to it. In the editor of types, skills, assistants, note templates and memory, when you ask the AI for a change, the text being edited and the editor's conversation are sent, without any meeting. When you choose \"Correct with AI\" on a sentence, the sentence, the speech around it and the meeting's title, type and context are sent. In a note, when you ask the assistant for a change or a question, the whole note and its conversation are sent. In \"Everything\" and in the Chat, the excerpts of notes and meetings that the search on the Mac found for the question are sent. With memory on, your MEMORY.md goes with every request, and, with \"Learn from Use\", the summary of each recording and each saved preparation are sent to update it. The audio and the voiceprints never leave the Mac. Once you accept, the ${kind.company} terms of use and privacy policy apply, including data retention and use for training, according to your plan.",
    )

    /** Shown before anything is sent to a self-hosted server, whose privacy terms are unknown. */
    fun consentCustom(url: String) = localized(
        "Quando você roda uma skill, o texto da reunião escolhida, com cada fala marcada pelo nome que você deu ou aceitou (ou Pessoa N) ou Você, e o contexto que você escreveu antes de gravar, é enviado ao servidor em $url. Só essa reunião é enviada, e só quando você pede, quando uma gravação começa com contexto (para dar nome à reunião), ao fim de cada gravação, se o resumo ao terminar ou a sugestão de nomes estiver ligada, ou durante a gravação, a cada pergunta feita na reunião, se os insights automáticos estiverem ligados. Se você ligar \"Chamar sozinho\" num assistente, durante a gravação as frases que parecem pedidos são enviadas sem clique, só com os textos de \"Quando chamar\", para escolher o assistente, e o pedido escolhido vai a ele. No editor de tipos, skills, assistentes, modelos de nota e da memória, quando você pede uma mudança à IA, o texto em edição e a conversa do editor são enviados, sem nenhuma reunião. Quando você pede \"Corrigir com IA\" numa frase, vão a frase, as falas perto dela, o título, o tipo e o contexto da reunião. Numa nota, quando você pede uma mudança ou faz uma pergunta ao assistente, vão a nota inteira e a conversa dela. Em \"Tudo\" e no Chat, vão os trechos de notas e reuniões que a busca no Mac achou para a pergunta. Com a memória ligada, o seu MEMORY.md vai junto em cada pedido, e, com \"Aprender com o uso\", o resumo de cada gravação e cada preparação salva são enviados para atualizá-lo. O áudio e as impressões de voz nunca saem do Mac. O que acontece com o texto depois depende de quem opera esse servidor.",
        "When you run a skill, the text of the chosen meeting, with each turn labeled by the name you gave or accepted (or Person N) or You, and the context you wrote before recording, is sent to the server at $url. Only that meeting is sent, and only when you ask, when a recording starts with context (to name the meeting) when each recording ends, if the wrap-up or name suggestions are on, or during the recording, at each question asked in the meeting, if automatic insights are on. If you turn on \"Call by itself\" for an assistant, during a recording the sentences that look like requests are sent without a click, with only the \"When to call\" texts, to choose the assistant, and the chosen request goes to it. In the editor of types, skills, assistants, note templates and memory, when you ask the AI for a change, the text being edited and the editor's conversation are sent, without any meeting. When you choose \"Correct with AI\" on a sentence, the sentence, the speech around it and the meeting's title, type and context are sent. In a note, when you ask the assistant for a change or a question, the whole note and its conversation are sent. In \"Everything\" and in the Chat, the excerpts of notes and meetings that the search on the Mac found for the question are sent. With memory on, your MEMORY.md goes with every request, and, with \"Learn from Use\", the summary of each recording and each saved preparation are sent to update it. The audio and the voiceprints never leave the Mac. What happens to the text afterwards depends on who runs that server.",
    )

    /**
     * The version text is used as given, with none of its parts formatted.
     */
    fun version(version: String) = localized("Versão $version", "Version $version")

    /** A credit's name, then its license. */
    fun credit(credit: Credit) = "${credit.name} · ${credit.license}"

    /**
     * Singular only at exactly 1; 0 and every other count take the plural form with the number.
     */
    fun models(count: Int) =
        if (count == 1) localized("1 modelo", "1 model") else localized("$count modelos", "$count models")

    /** The rough per-hour input cost, rounded to thousands from 1,000 tokens up. */
    fun hourTokens(tokens: Int): String {
        // Adding 500 before the integer division rounds to the nearest thousand, with halves going
        // up: 1,499 gives 1,999 / 1,000 = 1, and 1,500 gives 2,000 / 1,000 = 2.
        val thousands = (tokens + 500) / 1000
        // From 1,000 tokens up, the rounded thousands are shown, such as "2K tokens"; below that
        // the exact count is used, so 999 reads "999 tokens" even though the rounding would give
        // 1.
        val amount = if (tokens >= 1_000) localized("$thousands mil tokens", "${thousands}K tokens")
            else "$tokens tokens"
        // The amount goes into a fixed sentence that presents it as an hourly input average per
        // skill; the average itself comes from the caller.
        return localized(
            "Uma hora de reunião ≈ $amount de entrada por skill, pela média das reuniões que você já gravou.",
            "One hour of meeting ≈ $amount of input per skill, based on the average of the meetings you've recorded.",
        )
    }

    /**
     * The connection's name is placed into the question as given, in both languages.
     */
    fun removeTitle(name: String) =
        localized("Remover a conexão com o $name?", "Remove the connection to $name?")

    /**
     * Appends the word in parentheses to a name, giving "<name> (disconnected)".
     */
    fun disconnected(name: String) = localized("$name (desconectado)", "$name (disconnected)")

    /**
     * Singular only for exactly one meeting; database, eraseBody, retentionTitle and retentionBody
     * all word their counts through this function.
     */
    fun meetings(count: Int) =
        if (count == 1) localized("1 reunião", "1 meeting") else localized("$count reuniões", "$count meetings")
    /**
     * An Int parameter named meetings can't be called, so meetings(meetings) still resolves to the
     * function above; the size comes from InstallStrings.size.
     */
    fun database(bytes: Long, meetings: Int) =
        localized("Banco de dados", "Database") + ": ${InstallStrings.size(bytes)} · " + meetings(meetings)
    /**
     * The same size formatting as database(), under the speech models label.
     */
    fun speechFiles(bytes: Long) =
        localized("Modelos de fala", "Speech models") + ": ${InstallStrings.size(bytes)}"
    /**
     * The count goes through meetings(), so one meeting gives "Removed from the Mac: 1 meeting,
     * …"; the list that follows has to stay in step with what the erase deletes, including the
     * voice key and MEMORY.md.
     */
    fun eraseBody(meetings: Int) = localized(
        "Saem do Mac: ${meetings(meetings)}, com as transcrições e as respostas do assistente; o registro de envios; as conexões com provedores e as chaves delas no Keychain; os perfis de voz e a chave deles; a memória (MEMORY.md); e os ajustes. Os modelos de fala ficam. Não dá para desfazer.",
        "Removed from the Mac: ${meetings(meetings)}, with their transcripts and the assistant's answers; the sharing log; the provider connections and their keys in the Keychain; the voice profiles and their key; the memory (MEMORY.md); and the settings. The speech models stay. This can't be undone.",
    )
    /** The caption under the toggle: syncing, the last success, or that there has not been one. */
    fun syncStatus(status: SyncStatus, timeFormat: TimeFormat): String {
        // Read once into a local val, so the non-null check in the `when` lets this branch use the
        // timestamp as non-null, however lastEpochMs is declared.
        val last = status.lastEpochMs
        // The order matters: a running sync wins even when an earlier success is recorded, then
        // the last success time is shown, and only with neither does SYNC_NEVER appear.
        return when {
            status.syncing -> SYNCING
            // The timestamp is shown as dayMonth followed by clock, both from the caller's
            // TimeFormat, after a localized prefix.
            last != null -> localized("Última sincronização: ", "Last synced: ") +
                "${timeFormat.dayMonth(last)} ${timeFormat.clock(last)}"
            else -> SYNC_NEVER
        }
    }

    /** Why the sync stopped, in the words the switch uses. */
    fun syncProblem(problem: SyncProblem): String = when (problem) {
        // Reuses SYNC_UNSUPPORTED so the switch and this caption give the same reason; the `when`
        // covers every SyncProblem with no else, so a new value won't compile until it gets a
        // text.
        SyncProblem.NOT_ENTITLED -> SYNC_UNSUPPORTED
        // Unlike NETWORK and UNAVAILABLE, this text asks the user to act instead of saying that
        // the app retries.
        SyncProblem.NO_ACCOUNT -> localized(
            "Entre no iCloud nos Ajustes do Sistema para sincronizar.",
            "Sign in to iCloud in System Settings to sync.",
        )
        // States the restriction only, with no remedy and no retry.
        SyncProblem.RESTRICTED -> localized(
            "O uso do iCloud está restrito neste Mac.",
            "iCloud use is restricted on this Mac.",
        )
        // Like NETWORK, KEY_REFUSED and FAILED, this text tells the user that the app retries on
        // its own.
        SyncProblem.UNAVAILABLE -> localized(
            "O iCloud não está disponível agora. O app tenta de novo sozinho.",
            "iCloud isn't available right now. The app will try again.",
        )
        // Says that sync was switched off and the local data kept, the same two-part wording that
        // CLOUD_DELETED uses.
        SyncProblem.ACCOUNT_CHANGED -> localized(
            "A conta do iCloud mudou, e a sincronização foi desligada. O que está neste Mac ficou.",
            "The iCloud account changed, so sync was turned off. What's on this Mac stayed.",
        )
        // Shares CLOUD_OTHER_ACCOUNT with the iCloud-only deletion, so both places read the same.
        SyncProblem.OTHER_ACCOUNT -> CLOUD_OTHER_ACCOUNT
        // The device-side view of a deletion made elsewhere, which matches DELETE_CLOUD_BODY's
        // promise that other Macs turn sync off without losing data.
        SyncProblem.CLOUD_DELETED -> localized(
            "A cópia do iCloud foi apagada em outro aparelho, e a sincronização foi desligada. O que está neste Mac ficou.",
            "The iCloud copy was deleted on another device, so sync was turned off. What's on this Mac stayed.",
        )
        // Loss of connection, with the retry stated as in UNAVAILABLE.
        SyncProblem.NETWORK -> localized(
            "Sem conexão com o iCloud. O app tenta de novo sozinho.",
            "Can't reach iCloud. The app will try again.",
        )
        // The only problem whose remedy is freeing space; the text promises no retry.
        SyncProblem.QUOTA -> localized(
            "O iCloud está cheio. Libere espaço para continuar sincronizando.",
            "iCloud is full. Free up space to keep syncing.",
        )
        /** Says what stayed on this Mac, while the rest is synced. */
        SyncProblem.INCOMPLETE -> localized(
            "Alguns itens ficaram só neste Mac: são grandes demais para o iCloud ou foram recusados. O resto está sincronizado.",
            "Some items stayed only on this Mac: they're too large for iCloud or were refused. Everything else is synced.",
        )
        /** Names the remedy: the PIN of the other Mac. */
        SyncProblem.LOCKED -> localized(
            "A cópia do iCloud está protegida por um PIN ou senha. Digite o PIN do outro Mac para sincronizar.",
            "The iCloud copy is protected by a PIN or password. Enter the other Mac's PIN to sync.",
        )
        /** The copy is encrypted, but the PIN key hasn't reached iCloud yet. */
        SyncProblem.NO_KEY -> localized(
            "A cópia do iCloud está cifrada, mas a chave do PIN ainda não chegou ao iCloud. Abra o Aparte no Mac que tem o PIN e sincronize por lá.",
            "The iCloud copy is encrypted, but the PIN key hasn't reached iCloud yet. Open Aparte on the Mac with the PIN and sync there.",
        )
        /** iCloud refused the record that holds the PIN key; the app tries again. */
        SyncProblem.KEY_REFUSED -> localized(
            "O iCloud não aceitou a chave do PIN, então nada novo sai deste Mac. O app tenta de novo sozinho.",
            "iCloud didn't accept the PIN key, so nothing new leaves this Mac. The app will try again.",
        )
        // The general failure text, with a retry stated like NETWORK's.
        SyncProblem.FAILED -> localized(
            "A última sincronização falhou. O app tenta de novo sozinho.",
            "The last sync failed. The app will try again.",
        )
    }
    /**
     * Words each RetentionPeriod as its length; every value has a branch and there is no else, so
     * a new period needs a label here.
     */
    fun period(period: RetentionPeriod) = when (period) {
        // DAY is worded in hours and the others in days.
        RetentionPeriod.DAY -> localized("24 horas", "24 hours")
        RetentionPeriod.WEEK -> localized("7 dias", "7 days")
        RetentionPeriod.MONTH -> localized("30 dias", "30 days")
        // The only place that turns a period into text; retentionDetail and retentionBody read it
        // through this function.
        RetentionPeriod.QUARTER -> localized("90 dias", "90 days")
    }
    /**
     * A null period means automatic deletion is off and yields RETENTION_OFF through the Elvis;
     * otherwise period(it) calls the function above, since a RetentionPeriod parameter can't be
     * called.
     */
    fun retentionDetail(period: RetentionPeriod?) = period?.let {
        // With WEEK, the English text reads "Each meeting is deleted 7 days after it ends…".
        localized(
            "Cada reunião é apagada ${period(it)} depois de terminar, com a transcrição e as respostas do assistente. O app confere ao abrir e a cada hora. A reunião aberta na tela fica para a próxima vez.",
            "Each meeting is deleted ${period(it)} after it ends, with its transcript and the assistant's answers. The app checks when it opens and every hour. The meeting open on screen waits for the next check.",
        )
    } ?: RETENTION_OFF
    /**
     * The count goes through meetings(), so 4 gives "Delete 4 meetings now?".
     */
    fun retentionTitle(meetings: Int) =
        localized("Apagar ${meetings(meetings)} agora?", "Delete ${meetings(meetings)} now?")

    /**
     * Joins the chosen period and the number of meetings already past it, both taken from
     * RetentionChange; with MONTH and 2, the English reads "With a 30 days period, 2 meetings are
     * already past it…".
     */
    fun retentionBody(change: RetentionChange) = localized(
        "Com o prazo de ${period(change.period)}, ${meetings(change.meetings)} já passaram dele e saem do Mac agora, com as transcrições e as respostas do assistente. Não dá para desfazer.",
        "With a ${period(change.period)} period, ${meetings(change.meetings)} are already past it and are removed from the Mac now, with their transcripts and the assistant's answers. This can't be undone.",
    )
    /**
     * Builds a model row's detail from the role text and the size, as "<Role> · <size>".
     */
    fun modelDetail(kind: ModelKind, bytes: Long): String {
        val role = InstallStrings.role(kind)
        // Only the first character is made uppercase and the rest of the role text is kept, so the
        // sentence-style role can lead the line.
        val label = role.replaceFirstChar { it.uppercase() }
        // The separator and the size aren't wrapped in `localized`, so they read the same in both
        // languages.
        return "$label · ${InstallStrings.size(bytes)}"
    }
    /**
     * The free-space sentence is added only when free is known; with a null free, the Elvis adds
     * nothing and only the used-space sentence remains.
     */
    fun used(used: Long, free: Long?) = localized("Ocupam ${InstallStrings.size(used)} no disco.", "They take up ${InstallStrings.size(used)} on disk.") +
        (free?.let { localized(" Espaço livre: ", " Free space: ") + "${InstallStrings.size(it)}." } ?: "")
    /**
     * Singular only at exactly one file; any other count, zero included, takes the plural.
     */
    fun broken(count: Int) = if (count == 1)
        localized(
            "1 arquivo estava com defeito e foi apagado. Baixe de novo para voltar a gravar.",
            "1 file was damaged and was deleted. Download the models again to record.",
        )
    else
        localized(
            "$count arquivos estavam com defeito e foram apagados. Baixe de novo para voltar a gravar.",
            "$count files were damaged and were deleted. Download the models again to record.",
        )
    /**
     * The size, formatted by InstallStrings.size, opens the sentence in both languages.
     */
    fun removeModelsBody(bytes: Long) = localized(
        "Os ${InstallStrings.size(bytes)} saem do Mac, e o app só volta a gravar depois que os modelos forem baixados de novo. As reuniões continuam.",
        "The ${InstallStrings.size(bytes)} are removed from the Mac, and the app can record again only after the models are downloaded again. The meetings stay.",
    )

    /** The readable name of a skill id: an assistant's, an internal skill's, a built-in skill's, or the id itself. */
    fun skillName(id: String, agents: Map<Long, String> = emptyMap()): String {
        // Assistant ids are checked first: when agentId finds one, its name is looked up in agents
        // and shown as "Assistant: <name>", or as the bare assistant label when the map lacks it,
        // which is always the case with the default empty map.
        AgentSkills.agentId(id)?.let { return agents[it]?.let { name -> "${AgentsStrings.ASSISTANT}: $name" } ?: AgentsStrings.ASSISTANT }
        // Internal ids get fixed names here; an id that matches none of them is looked up among
        // the built-in skills, and if that also fails, the raw id itself is shown.
        return when (id) {
            "speaker-names" -> localized("Nomes das pessoas", "People's names")
            "sentence-fix" -> localized("Correção da frase", "Sentence correction")
            "memory" -> localized("Memória", "Memory")
            "search-terms" -> localized("Termos da busca", "Search terms")
            "memory-merge" -> localized("Memória entre aparelhos", "Memory across devices")
            "pick-template" -> localized("Escolha do modelo de nota", "Note template pick")
            "template-demo" -> localized("Demo do modelo de nota", "Note template demo")
            "edit-markdown" -> localized("Editor com IA", "AI editor")
            "recording-consent" -> localized("Consentimento da gravação", "Recording consent")
            "request-route" -> localized("Roteamento do pedido", "Request routing")
            "meeting-title" -> localized("Nome da reunião", "Meeting name")
            "agent-route" -> localized("Roteamento dos assistentes", "Assistant routing")
            "ask-everything" -> localized("Pergunta sobre tudo", "Question about everything")
            "general-chat" -> localized("Chat geral", "General chat")
            "edit-note" -> localized("Nota com IA", "Note with AI")
            "app-command" -> localized("Comandos do app", "App commands")
            else -> BuiltInSkills.source.skill(id)?.name ?: id
        }
    }

    /** A number with the current locale's digit grouping, rather than a fixed '.'. */
    fun thousands(value: Long) = LocalNumbers.grouped(value)

    /** Time and connection, plus the model for AI requests. */
    fun egressTitle(time: String, entry: EgressEntry) =
        if (entry.kind == EgressKind.ACCOUNT) {
            "$time · ${entry.connectionLabel}"
        } else {
            "$time · ${entry.connectionLabel} · ${entry.model}"
        }

    /** What the account operation was for, as a short label. */
    fun accountPurpose(id: String): String = when (id) {
        "account_connect" -> localized("Conta conectada", "Account connected")
        "account_disconnect" -> localized("Conta desconectada", "Account disconnected")
        "calendar_sync" -> localized("Agenda", "Calendar")
        else -> id
    }

    /** Detail for an account operation: purpose, and for calendar sync, what was read. */
    fun accountDetail(entry: EgressEntry): String {
        // Splits the stored detail on ':' and keeps only the parts that parse as integers; a null
        // detail gives null counts, and non-numbers are dropped, so "3:x:12" still yields [3, 12].
        val counts = entry.detail?.split(':')?.mapNotNull { it.toIntOrNull() }
        // The purpose always comes first, even when the detail adds nothing.
        val parts = mutableListOf(accountPurpose(entry.skillId))
        // Calendar numbers are added only when exactly two integers were found: "3:12" adds both,
        // while "3" or "3:4:5" adds nothing.
        if (counts != null && counts.size == 2) {
            // The numbers are read by position: the first counts calendars and the second counts
            // events.
            val (calendars, events) = counts
            // AccountsStrings.calendars words the calendar count; the event count is worded here,
            // singular only at 1.
            parts += AccountsStrings.calendars(calendars)
            parts += if (events == 1) localized("1 evento", "1 event") else localized("$events eventos", "$events events")
        }
        // Joined with " · ", so a calendar sync stored as "3:12" reads "Calendar · <3 calendars> ·
        // 12 events".
        return parts.joinToString(" · ")
    }

    /** Detail line of a sharing log entry, for an account operation or an AI request. */
    fun egressDetail(entry: EgressEntry, agents: Map<Long, String> = emptyMap()): String =
        if (entry.kind == EgressKind.ACCOUNT) accountDetail(entry) else aiDetail(entry, agents)

    /** The AI call's size and what the privacy layer did to it. */
    private fun aiDetail(entry: EgressEntry, agents: Map<Long, String>): String {
        // The skill's readable name always comes first, with the agents map passed on so that
        // assistants show their own names.
        val parts = mutableListOf(skillName(entry.skillId, agents))
        // The meeting title is added only when the entry has one.
        entry.meetingTitle?.let { parts += it }
        // The character count is always present, grouped for the current locale by thousands().
        parts += "${thousands(entry.charsSent)} ${localized("caracteres", "characters")}"
        // Context and memory are worded as "includes", as shares of the characters above; takeIf
        // skips both null and zero.
        entry.contextChars?.takeIf { it > 0 }?.let { parts += localized("inclui ${thousands(it)} de contexto", "includes ${thousands(it)} of context") }
        // The same rule as for context: only a positive memory count appears.
        entry.memoryChars?.takeIf { it > 0 }?.let { parts += localized("inclui ${thousands(it)} de memória", "includes ${thousands(it)} of memory") }
        // filesSent is compared with 1L, so it is a Long; one file reads "1 file", more read "N
        // files", and zero is skipped.
        entry.filesSent?.takeIf { it > 0 }?.let { parts += if (it == 1L) localized("1 arquivo", "1 file") else localized("$it arquivos", "$it files") }
        // The stored redactions are decoded and then summarized by PrivateData.hidden; a null
        // summary adds no part.
        PrivateData.hidden(PrivateData.decode(entry.redactions))?.let { parts += it }
        // The same pattern for injection rules: decoded, summarized and added only when the
        // summary isn't null.
        InjectionRules.summary(InjectionRules.decode(entry.injections))?.let { parts += it }
        // Token counts appear only when the entry records them.
        entry.inputTokens?.let { parts += "${thousands(it)} ${localized("tokens de entrada", "input tokens")}" }
        // The output part leaves out the word "tokens" and follows the input part, reading as "…
        // input tokens · 300 output".
        entry.outputTokens?.let { parts += "${thousands(it)} ${localized("de saída", "output")}" }
        // The parts are joined with " · ", the same separator that egressTitle and accountDetail
        // use.
        return parts.joinToString(" · ")
    }
}
