/*
 * Supplies all the text of the accounts settings screen, each piece built by localized from a
 * Portuguese and an English variant. Fixed labels and explanations sit beside formatting functions
 * that turn an Account, its AccountState, an AccountError or a DisconnectNotice into sentences.
 * Several functions build on one another: row uses type, which falls back to provider; status uses
 * ago and calendars; error and adminRequest insert the provider's name. The object keeps no state,
 * so its members can be called in any order.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountError
import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountState
import com.dralevo.aparte.core.accounts.AccountType
import com.dralevo.aparte.core.common.localized

/** Every user-facing string of the Accounts screen. */
object AccountsStrings {
    /**
     * A getter rather than a stored value, so localized runs again on every access instead of once
     * at initialization; every text property below follows the same pattern.
     */
    val TITLE get() = localized("Contas", "Accounts")

    /**
     * States that calendar access is read-only and kept from the AI; the READS, WHERE, WHEN and
     * NEVER pairs further down spell out the same promise in detail.
     */
    val INTRO
        get() = localized(
            "Conecte sua conta do Google ou da Microsoft para ver suas próximas reuniões no Aparte. " +
                "O app só lê a agenda: não cria, não muda nem apaga eventos, e nada dela vai para a IA.",
            "Connect your Google or Microsoft account to see your upcoming meetings in Aparte. " +
                "The app only reads the calendar: it doesn't create, change or delete events, " +
                "and nothing from it goes to the AI.",
        )

    val CONNECT_GOOGLE get() = localized("Conectar conta do Google", "Connect Google Account")
    val CONNECT_MICROSOFT get() = localized("Conectar conta da Microsoft", "Connect Microsoft Account")
    val MICROSOFT_DETAIL
        get() = localized(
            "Outlook.com, Hotmail, Microsoft 365 e contas de trabalho",
            "Outlook, Hotmail, Microsoft 365 and work accounts",
        )
    val ADD_ANOTHER get() = localized("Conectar outra conta", "Connect Another Account")

    /**
     * Covers a different case from UNAVAILABLE: this text blames the operating system, while
     * UNAVAILABLE blames the build.
     */
    val UNSUPPORTED get() = localized("Este sistema ainda não conecta contas.", "This system can't connect accounts yet.")

    val UNAVAILABLE
        get() = localized(
            "Este build do Aparte não tem as contas.",
            "This build of Aparte has no accounts.",
        )

    // Per-account rows.
    val SYNC_NOW get() = localized("Sincronizar agora", "Sync Now")
    val CALENDARS_BUTTON get() = localized("Agendas…", "Calendars…")
    val RECONNECT get() = localized("Reconectar…", "Reconnect…")

    val ALLOW get() = localized("Permitir acesso…", "Allow Access…")
    val DISCONNECT_BUTTON get() = localized("Desconectar…", "Disconnect…")

    // The nickname sheet.
    val NICKNAME_BUTTON get() = localized("Apelido…", "Nickname…")
    val NICKNAME_TITLE get() = localized("Apelido da conta", "Account Nickname")
    val NICKNAME_CAPTION
        get() = localized(
            "O calendário mostra o apelido no lugar do e-mail. Deixe em branco para usar o e-mail.",
            "The calendar shows the nickname instead of the email. Leave it empty to use the email.",
        )
    val NICKNAME_DESCRIPTION get() = localized("Apelido", "Nickname")
    val SAVE get() = localized("Salvar", "Save")
    val DISCONNECT get() = localized("Desconectar", "Disconnect")
    val CANCEL get() = localized("Cancelar", "Cancel")

    // The wait for the browser step.
    val CONTINUE get() = localized("Continuar no navegador", "Continue in Browser")
    val WAITING_TITLE get() = localized("Termine no navegador", "Finish in Your Browser")
    val WAITING_BODY
        get() = localized(
            "Escolha a conta e permita o acesso na página que abriu. " +
                "O Aparte continua sozinho quando você voltar.",
            "Choose the account and allow access on the page that opened. " +
                "Aparte continues on its own when you come back.",
        )

    val REOPEN get() = localized("Abrir de novo", "Open Again")
    val COPY_LINK get() = localized("Copiar link", "Copy Link")
    val COPIED get() = localized("Copiado", "Copied")

    // The calendar picker.
    val CALENDARS_TITLE get() = localized("Escolha as agendas", "Choose Calendars")

    val CALENDARS_BODY
        get() = localized(
            "O Aparte lê só as agendas marcadas.",
            "Aparte reads only the checked calendars.",
        )
    val LOADING get() = localized("Lendo as agendas…", "Reading calendars…")
    val NO_CALENDARS get() = localized("Nenhuma agenda encontrada.", "No calendars found.")
    val DONE get() = localized("Concluir", "Done")

    /**
     * Unlike every other property here, this is a compile-time constant that does not pass through
     * localized, so it reads the same in both languages.
     */
    const val RETURN_TITLE = "Aparte"
    val TRY_AGAIN get() = localized("Tentar de novo", "Try Again")
    val COPY_REQUEST get() = localized("Copiar pedido", "Copy Request")
    val OPEN_ACCOUNT get() = localized("Abrir a página da conta", "Open Account Page")
    val OK get() = localized("Entendi", "Got It")
    /**
     * Both texts speak to a reader in a browser tab and ask them to return to the app.
     */
    val RETURN_DONE get() = localized("Pronto. Pode fechar esta aba e voltar ao Aparte.",
        "Done. You can close this tab and go back to Aparte.")
    val RETURN_FAILED get() = localized("Não deu para conectar a conta. Volte ao Aparte para ver o que houve.",
        "The account couldn't be connected. Go back to Aparte to see what happened.")

    /**
     * Differs from the NETWORK error text: this note says cached events stay visible, while the
     * error text asks for a retry.
     */
    val NETWORK_NOTE get() = localized("Sem conexão. A agenda mostra o que já foi lido.",
        "No connection. The calendar shows what was already read.")

    val READS get() = localized("O que o Aparte lê", "What Aparte reads")

    /**
     * The 7-days-back and 30-days-ahead window here and the 15-minute interval in WHEN_BODY exist
     * only as prose; nothing in this object ties them to the sync code, so a change there means
     * editing these sentences by hand.
     */
    val READS_BODY
        get() = localized(
            "A lista de agendas da conta e, das agendas que você escolher, os eventos de " +
                "7 dias atrás até 30 dias à frente: título, horário, local, descrição, " +
                "participantes (nome, e-mail e resposta) e o link da reunião.",
            "The account's calendar list and, from the calendars you choose, the events " +
                "from 7 days ago to 30 days ahead: title, time, location, description, " +
                "attendees (name, email and response) and the meeting link.",
        )

    val WHERE get() = localized("Onde fica", "Where it stays")

    val WHERE_BODY
        get() = localized(
            "Só neste Mac, cifrado com os outros dados. Não vai para o iCloud nem para a IA.",
            "Only on this Mac, encrypted with the rest of your data. " +
                "It doesn't go to iCloud or to the AI.",
        )

    val WHEN get() = localized("Quando o app fala com a empresa", "When the app talks to the company")

    val WHEN_BODY
        get() = localized(
            "Ao conectar, ao abrir o app, a cada 15 minutos com o app aberto e em " +
                "\"Sincronizar agora\". Cada leitura entra no registro de envios.",
            "When you connect, when the app opens, every 15 minutes while it's open " +
                "and on \"Sync Now\". Each read goes into the sharing log.",
        )

    val NEVER get() = localized("O que nunca acontece", "What never happens")

    val NEVER_BODY
        get() = localized(
            "Criar, mudar ou apagar eventos, ou ler e-mails, arquivos e contatos.",
            "Creating, changing or deleting events, or reading emails, files and contacts.",
        )

    val NEXT get() = localized("O que vem agora", "What comes next")

    val NEXT_BODY
        get() = localized(
            "O navegador abre a página da empresa para escolher a conta e permitir o acesso.",
            "Your browser opens the company's page to choose the account and allow access.",
        )

    val GOOGLE_UNVERIFIED
        get() = localized(
            "Enquanto o Google não verificar o Aparte, a página dele mostra um aviso de " +
                "app não verificado.",
            "Until Google verifies Aparte, its page shows an unverified app warning.",
        )

    /**
     * Returns the provider's name untranslated. Because the when is an expression with no else,
     * adding a provider value stops this from compiling until it gets a name.
     */
    fun provider(provider: AccountProvider): String = when (provider) {
        AccountProvider.GOOGLE -> "Google"
        AccountProvider.MICROSOFT -> "Microsoft"
    }

    /** The connect button's label. */
    fun connect(provider: AccountProvider): String = when (provider) {
        AccountProvider.GOOGLE -> CONNECT_GOOGLE
        AccountProvider.MICROSOFT -> CONNECT_MICROSOFT
    }

    /** The account's type as a small label; without a type, the provider's name. */
    fun type(account: Account): String = when (account.type) {
        // A null type yields only the provider's name; the two typed cases return fixed Microsoft
        // labels in the current language.
        null -> provider(account.provider)
        AccountType.PERSONAL -> localized("Microsoft · pessoal", "Microsoft · personal")
        AccountType.WORK -> localized("Microsoft · trabalho", "Microsoft · work")
    }

    /**
     * Turns the gap between two millisecond timestamps into a coarse age label, truncating at
     * every step. A gap of 3,000,000 ms is 50 minutes and reads 50 min; 7,500,000 ms is 125
     * minutes and reads 2 h; 90,000,000 ms is 1,500 minutes and reads 1 d.
     */
    fun ago(at: Long, now: Long): String {
        // The clamp handles an `at` later than `now`, for example after a clock change. The
        // negative gap becomes 0 and reads as just now.
        val minutes = ((now - at) / 60_000L).coerceAtLeast(0)
        return when {
            minutes < 1 -> localized("Atualizado agora", "Updated just now")
            minutes < 60 -> localized("Atualizado há $minutes min", "Updated $minutes min ago")
            // 24 * 60 is 1,440 minutes, one day. The hour and day counts use integer division, so
            // 119 minutes shows 1 h and 2,879 minutes shows 1 d.
            minutes < 24 * 60 ->
                localized("Atualizado há ${minutes / 60} h", "Updated ${minutes / 60} h ago")
            else -> localized("Atualizado há ${minutes / (24 * 60)} d", "Updated ${minutes / (24 * 60)} d ago")
        }
    }

    /**
     * Only 0 and 1 get their own wording. Every other value, negatives included, goes to the
     * plural template.
     */
    fun calendars(count: Int): String = when (count) {
        0 -> localized("nenhuma agenda", "no calendars")
        1 -> localized("1 agenda", "1 calendar")
        else -> localized("$count agendas", "$count calendars")
    }

    /** The account's standing: a problem to fix, or when it last synced. */
    fun status(account: Account, calendars: Int, syncing: Boolean, now: Long): String {
        // Copied into a local val so that, once the null check in the syncing branch has passed,
        // the compiler treats it as non-null when it is passed to ago.
        val syncedAt = account.syncedAt
        return when {
            // Branch order sets priority. Any of the three problem states wins over syncing. The
            // syncing text also covers an account that has never synced (null syncedAt). Only
            // after that come the age and the count, such as "Updated 5 min ago · 3 calendars".
            account.state == AccountState.RECONNECT ->
                localized("Reconecte para continuar a ler a agenda", "Reconnect to keep reading the calendar")
            account.state == AccountState.NO_CALENDAR_ACCESS ->
                localized("O Google não deu acesso à agenda", "Google didn't give access to the calendar")
            account.state == AccountState.NO_MAILBOX ->
                localized("Esta conta não tem agenda no Microsoft 365", "This account has no calendar in Microsoft 365")
            syncing || syncedAt == null -> localized("Sincronizando…", "Syncing…")
            else -> "${ago(syncedAt, now)} · ${calendars(calendars)}"
        }
    }

    /** The account row's label. */
    fun row(account: Account, status: String): String {
        // The nickname is only tested for null and never printed. With one set, account.label
        // comes first and then the email; without one, the email stands alone. An empty but
        // non-null nickname still takes the label branch.
        val name = if (account.nickname == null) account.email else "${account.label}, ${account.email}"
        // The two languages place the type differently: Portuguese puts it after "Conta", English
        // before "account". A Google account without a nickname therefore reads "Google account",
        // then the email, then the status.
        return localized(
            "Conta ${type(account)}, $name, $status",
            "${type(account)} account, $name, $status",
        )
    }

    /**
     * Named errors get a fixed sentence. Any other AccountError value falls to else, the only
     * branch that inserts the provider's name taken from the argument.
     */
    fun error(error: AccountError, provider: AccountProvider): String = when (error) {
        AccountError.DENIED -> localized("Você não permitiu o acesso.", "You didn't allow access.")
        AccountError.CALENDAR_NOT_GRANTED ->
            localized(
                "O Google não deu acesso à agenda. Na página de permissão, deixe marcada a caixa da agenda.",
                "Google didn't give access to the calendar. " +
                    "On the permission page, keep the calendar box checked.",
            )
        AccountError.ADMIN_APPROVAL ->
            localized("Sua empresa precisa aprovar o Aparte.", "Your organization needs to approve Aparte.")
        AccountError.TIMEOUT ->
            localized("A conexão expirou.", "The connection timed out.")
        AccountError.NETWORK ->
            localized("Sem conexão. Confira a internet e tente de novo.",
                "No connection. Check the internet and try again.")
        AccountError.NO_MAILBOX ->
            localized("Esta conta não tem agenda no Microsoft 365.",
                "This account has no calendar in Microsoft 365.")
        else ->
            localized(
                "Não deu para conectar a conta ${provider(provider)}. Tente de novo.",
                "The ${provider(provider)} account couldn't be connected. Try again.",
            )
    }

    /**
     * Only the Google text says where the administrator acts; the Microsoft text adds that the
     * user must connect again after approval. Both ask the user to forward a request, which
     * adminRequest builds.
     */
    fun adminHelp(provider: AccountProvider): String = when (provider) {
        AccountProvider.GOOGLE ->
            localized(
                "O administrador do Google Workspace precisa liberar o Aparte no Admin Console. " +
                    "Mande o pedido abaixo para o TI.",
                "The Google Workspace administrator needs to allow Aparte in the Admin Console. " +
                    "Send the request below to IT.",
            )
        AccountProvider.MICROSOFT ->
            localized(
                "Mande o pedido abaixo para o TI. Com a aprovação, conecte de novo.",
                "Send the request below to IT. Once it's approved, connect again.",
            )
    }

    /**
     * Joins up to four lines with newlines. The greeting and the permission line are always
     * present. The client ID and the approval link appear only when non-null, because
     * listOfNotNull drops the null results of let. An empty but non-null argument still adds its
     * line. substringAfterLast('/') keeps only the part of calendarScope after its last slash, or
     * the whole scope if it has none.
     */
    fun adminRequest(provider: AccountProvider, clientId: String?, url: String?): String = listOfNotNull(
        localized(
            "Olá! Uso o Aparte, um app de reuniões para Mac, e quero ligar a minha agenda " +
                "da ${provider(provider)} a ele, só para leitura. Podem aprovar o app para a " +
                "nossa organização?",
            "Hi! I use Aparte, a meeting app for Mac, and I'd like to connect my " +
                "${provider(provider)} calendar to it, read-only. Could you approve the app " +
                "for our organization?",
        ),
        clientId?.let { localized("Id do cliente: $it", "Client ID: $it") },
        url?.let { localized("Link de aprovação: $it", "Approval link: $it") },
        localized(
            "Permissão pedida: ler a agenda (${provider.calendarScope.substringAfterLast('/')}).",
            "Permission requested: read the calendar (${provider.calendarScope.substringAfterLast('/')}).",
        ),
    ).joinToString("\n")

    /**
     * Names the account by its email even when a nickname is set.
     */
    fun disconnectTitle(account: Account): String = localized(
        "Desconectar ${account.email}?",
        "Disconnect ${account.email}?",
    )

    /**
     * The bodies differ in what happens at the provider. The Google text says access is revoked
     * there, while the Microsoft text says only local data is removed and points to the account
     * page.
     */
    fun disconnectBody(provider: AccountProvider): String = when (provider) {
        AccountProvider.GOOGLE ->
            localized(
                "O acesso do Aparte à conta é revogado no Google, e os eventos guardados neste Mac são apagados.",
                "Aparte's access to the account is revoked at Google, and the events stored " +
                    "on this Mac are deleted.",
            )
        AccountProvider.MICROSOFT ->
            localized(
                "O Aparte apaga o acesso e os eventos deste Mac. " +
                    "A Microsoft não deixa o app tirar a própria permissão: para isso, " +
                    "use a página da sua conta.",
                "Aparte deletes its access and the events on this Mac. " +
                    "Microsoft doesn't let the app remove its own permission: " +
                    "to do that, use your account page.",
            )
    }

    /**
     * The choice rests on pending alone. A pending notice gets the text about Google revocation
     * waiting for a connection, and any other notice gets the text sending the user to the
     * Microsoft account page.
     */
    fun notice(notice: DisconnectNotice): String =
        if (notice.pending) {
            localized(
                "Sem internet, a revogação no Google fica para quando a conexão voltar. " +
                    "A conta e os eventos já saíram deste Mac.",
                "Without internet, the revocation at Google waits until the connection is back. " +
                    "The account and events are already gone from this Mac.",
            )
        } else {
            localized(
                "A conta saiu do Aparte. Para tirar também a permissão na Microsoft, " +
                    "abra a página da conta.",
                "The account was removed from Aparte. To also remove the permission at " +
                    "Microsoft, open the account page.",
            )
        }

    /** Where the user removes the app's permission: Google's connections page, or Microsoft's
     *  page for work or personal accounts. */
    fun accountPage(notice: DisconnectNotice): String? = when {
        // Google is tested first, so a Google notice gets its page whatever its type. Any other
        // notice whose type is not WORK, a null type included, gets the personal-account page.
        notice.provider == AccountProvider.GOOGLE -> "https://myaccount.google.com/connections"
        notice.type == AccountType.WORK -> "https://myapplications.microsoft.com/"
        else -> "https://account.live.com/consent/Manage"
    }
}
