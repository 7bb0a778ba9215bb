/*
 * Supplies every user-facing line of the subscription screen, each as a Portuguese and English
 * pair handed to localized or Language.pick. Every value is a custom getter or a function, so the
 * language and StoreVoice are read again on each access and the object caches nothing. Lines with
 * a second wording go through voiced, which gets the Apple Account wording as its first argument
 * and a block that builds the alternative. Inside those blocks, StoreVoice.license chooses
 * license-key wording over iCloud wording. The composed functions take prices, lengths and dates
 * the caller has already formatted and only place them into sentences.
 */
package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.localized

/**
 * The subscription screen's strings, in Portuguese and English.
 *
 * Portuguese first. Prices come from the store already formatted, so this file never formats a
 * currency itself.
 */
object SubscriptionStrings {
    val WINDOW: String get() = localized("Planos do Aparte", "Aparte Plans")
    val MENU: String get() = localized("Planos…", "Plans…")

    /**
     * Same words as WINDOW; only the English differs, with a lower-case "plans".
     */
    val GENERIC_TITLE: String get() = localized("Planos do Aparte", "Aparte plans")
    /**
     * A fixed headline with no trial length in it; tryFor is the variant that names one.
     */
    val NO_TRIAL_TITLE: String get() = localized("Assine o Aparte", "Subscribe to Aparte")

    val PITCH: String get() = localized(
        "Notas com um assistente de IA e as suas reuniões transcritas no próprio Mac.",
        "Notes with an AI assistant, and your meetings transcribed right on your Mac.",
    )

    val CANCEL_ANYTIME: String get() = localized("Cancele quando quiser.", "Cancel anytime.")

    /**
     * Says saved notes stay with the user, as READ_ONLY_BODY and the last sentence of
     * FINE_SUBSCRIPTION also do, so a change to that promise should reach all three.
     */
    val ENDING_BODY: String get() = localized(
        "Assine para continuar criando notas e gravando reuniões. O que você já guardou continua seu de qualquer jeito.",
        "Subscribe to keep creating notes and recording meetings. Everything you saved stays yours either way.",
    )

    /**
     * Pairs with READ_ONLY_BODY; KEEP_READ_ONLY is the button label that matches this state.
     */
    val READ_ONLY_TITLE: String get() = localized("O Aparte está só para leitura", "Aparte is read-only")

    val READ_ONLY_BODY: String get() = localized(
        "Você ainda lê, busca, copia, exporta e apaga as suas notas. Assine para voltar a criar, gravar e usar o assistente.",
        "You can still read, search, copy, export and delete your notes. Subscribe to create, record and use the assistant again.",
    )

    /**
     * Same wording as the second clause of switchPitch in both languages; keep the two in step
     * when either is edited.
     */
    val LIFETIME_PITCH: String get() = localized(
        "Compre a vitalícia e pare de pagar assinatura.",
        "Buy Lifetime and stop paying for a subscription.",
    )

    val OWNED_TITLE: String get() = localized("O Aparte é seu", "Aparte is yours")

    /**
     * voiced gets the Apple Account sentence as its first argument, and the block below picks
     * between the license-key and iCloud sentences.
     */
    val OWNED_BODY: String get() = voiced(
        localized(
            "A vitalícia libera o Aparte para sempre em todos os Macs com esta conta Apple.",
            "Lifetime unlocks Aparte for good on every Mac signed in with this Apple Account.",
        ),
    ) {
        // The limit of 3 Macs is typed into the text here and also in FINE_SUBSCRIPTION,
        // FINE_LIFETIME, KEY_LIMIT and summaryLifetime, so a different limit means editing each of
        // them.
        if (StoreVoice.license) {
            localized(
                "A vitalícia libera o Aparte para sempre em até 3 Macs com a mesma chave de licença.",
                "Lifetime unlocks Aparte for good on up to 3 Macs with the same license key.",
            )
        } else {
            localized(
                "A vitalícia libera o Aparte para sempre em todos os Macs com esta conta iCloud.",
                "Lifetime unlocks Aparte for good on every Mac signed in to this iCloud account.",
            )
        }
    }

    /** The three benefits, picked as a whole list per language. */
    val BENEFITS: List<String> get() = Language.pick(
        listOf(
            "Um assistente de IA que monta e muda as suas notas, com a sua chave",
            "Reuniões gravadas e transcritas no Mac, com cada pessoa separada",
            "Tudo cifrado no disco, com a chave guardada no Keychain",
        ),
        listOf(
            "An AI assistant that builds and edits your notes, with your own key",
            "Meetings recorded and transcribed on your Mac, each speaker separated",
            "Everything encrypted on disk, with the key kept in your Keychain",
        ),
    )

    val PLANS: String get() = localized("Planos", "Plans")
    /**
     * Plan names are capitalised here. switchTo, fineSwitch and doneSwitch lowercase them inside
     * Portuguese sentences, so "Anual" reads as "o plano anual", while English keeps "Yearly" as
     * given.
     */
    val YEARLY: String get() = localized("Anual", "Yearly")
    val MONTHLY: String get() = localized("Mensal", "Monthly")
    val LIFETIME: String get() = localized("Vitalícia", "Lifetime")
    val YOUR_PLAN: String get() = localized("Seu plano", "Your plan")
    val BILLED_MONTHLY: String get() = localized("Cobrado todo mês", "Billed every month")
    val ONE_PAYMENT: String get() = localized("Pagamento único, sem renovação", "One payment, no renewal")
    /**
     * Lower-case in both languages, unlike the labels around it.
     */
    val ONE_TIME: String get() = localized("uma vez", "one time")

    /** Auto-renewal terms, worded for the store the purchase goes through. */
    val FINE_SUBSCRIPTION: String
    get() = voiced(
        localized(
            "A assinatura renova sozinha pelo mesmo preço, até você cancelar. Para não ser cobrado, cancele nos ajustes da sua conta Apple pelo menos 24 horas antes do fim do teste ou do período. Vale em todos os Macs com a mesma conta Apple. Sem assinatura, as suas notas continuam aqui para ler, copiar, exportar e apagar.",
            "The subscription renews automatically at the same price until you cancel. To avoid being charged, cancel in your Apple Account settings at least 24 hours before the trial or period ends. It works on every Mac signed in with the same Apple Account. Without a subscription, your notes stay here to read, copy, export and delete.",
        ),
    ) {
        // Both the license and iCloud wordings send the user to Manage Subscription in the app's
        // settings instead of the Apple Account settings, and neither carries the 24-hour notice.
        // All three wordings end with the same read-only sentence.
        if (StoreVoice.license) {
            localized(
                "A assinatura renova sozinha pelo mesmo preço, até você cancelar em Gerenciar assinatura, nos ajustes do Aparte. Para não ser cobrado, cancele antes do fim do teste ou do período. A chave de licença vale em até 3 Macs. Sem assinatura, as suas notas continuam aqui para ler, copiar, exportar e apagar.",
                "The subscription renews automatically at the same price until you cancel in Manage Subscription, in Aparte's settings. To avoid being charged, cancel before the trial or period ends. The license key works on up to 3 Macs. Without a subscription, your notes stay here to read, copy, export and delete.",
            )
        } else {
            localized(
                "A assinatura renova sozinha pelo mesmo preço, até você cancelar em Gerenciar assinatura, nos ajustes do Aparte. Para não ser cobrado, cancele antes do fim do teste ou do período. Vale em todos os Macs com a mesma conta iCloud. Sem assinatura, as suas notas continuam aqui para ler, copiar, exportar e apagar.",
                "The subscription renews automatically at the same price until you cancel in Manage Subscription, in Aparte's settings. To avoid being charged, cancel before the trial or period ends. It works on every Mac signed in to the same iCloud account. Without a subscription, your notes stay here to read, copy, export and delete.",
            )
        }
    }

    /**
     * Warns that buying Lifetime does not end an existing subscription. Each wording names the
     * place to cancel that fits its way of buying.
     */
    val FINE_LIFETIME: String
    get() = voiced(
        localized(
            "Compra única, sem renovação, válida em todos os Macs com a mesma conta Apple. Se você já assina, cancele a assinatura nos ajustes da conta Apple para não ser cobrado de novo.",
            "One-time purchase, no renewal, valid on every Mac signed in with the same Apple Account. If you already subscribe, cancel the subscription in your Apple Account settings so you aren't charged again.",
        ),
    ) {
        // The license branch names the 3-Mac key limit; the iCloud branch ties the purchase to the
        // account instead.
        if (StoreVoice.license) {
            localized(
                "Compra única, sem renovação, com uma chave de licença que vale em até 3 Macs. Se você já assina, cancele a assinatura em Gerenciar assinatura para não ser cobrado de novo.",
                "One-time purchase, no renewal, with a license key that works on up to 3 Macs. If you already subscribe, cancel the subscription in Manage Subscription so you aren't charged again.",
            )
        } else {
            localized(
                "Compra única, sem renovação, válida em todos os Macs com a mesma conta iCloud. Se você já assina, cancele a assinatura em Gerenciar assinatura para não ser cobrado de novo.",
                "One-time purchase, no renewal, valid on every Mac signed in to the same iCloud account. If you already subscribe, cancel the subscription in Manage Subscription so you aren't charged again.",
            )
        }
    }

    /**
     * PURCHASE_UNVERIFIED quotes this label in both languages ("Restaurar compras", "Restore
     * Purchases"), so new wording here has to be copied there.
     */
    val RESTORE: String get() = localized("Restaurar compras", "Restore Purchases")
    val RESTORING: String get() = localized("Restaurando…", "Restoring…")
    val TERMS: String get() = localized("Termos de uso", "Terms of Use")
    /**
     * A function rather than a getter, but it still resolves the language at each call, so a
     * Portuguese reader gets the Portuguese document.
     */
    fun termsUrl(): String = localized("https://notesapp.example/termos.pdf", "https://notesapp.example/terms.pdf")
    val PRIVACY: String get() = localized("Política de privacidade", "Privacy Policy")
    /**
     * Same per-language choice as termsUrl, for the privacy document.
     */
    fun privacyUrl(): String = localized("https://notesapp.example/privacidade.pdf", "https://notesapp.example/privacy.pdf")
    val NOT_NOW: String get() = localized("Agora não", "Not Now")
    /**
     * Offered instead of NOT_NOW when the app is in the read-only state.
     */
    val KEEP_READ_ONLY: String get() = localized("Continuar só leitura", "Continue Read-Only")
    val CLOSE: String get() = localized("Fechar", "Close")
    /**
     * START_TRIAL, SUBSCRIBE and BUY are plain action labels; buy(price) is the variant that
     * carries a price.
     */
    val START_TRIAL: String get() = localized("Começar teste grátis", "Start Free Trial")
    val SUBSCRIBE: String get() = localized("Assinar", "Subscribe")
    val BUY: String get() = localized("Comprar", "Buy")
    /**
     * The alternative wording speaks of opening a checkout rather than waiting on the App Store.
     */
    val WAITING: String get() = voiced(
        localized("Aguardando a App Store…", "Waiting for the App Store…"),
    ) { localized("Abrindo o pagamento…", "Opening checkout…") }
    val LOADING: String get() = localized("Carregando os planos…", "Loading plans…")
    val ERROR_TITLE: String get() = localized("Não deu para carregar os planos", "Couldn't load the plans")

    /**
     * Both wordings give the same advice; only the service blamed in the second sentence differs.
     */
    val ERROR_BODY: String get() = voiced(
        localized(
            "Confira a conexão com a internet e tente de novo. Se continuar, a App Store pode estar fora do ar.",
            "Check your internet connection and try again. If it keeps happening, the App Store may be down.",
        ),
    ) {
        // Names a generic payment service where the first wording names the App Store.
        localized(
            "Confira a conexão com a internet e tente de novo. Se continuar, o serviço de pagamentos pode estar fora do ar.",
            "Check your internet connection and try again. If it keeps happening, the payment service may be down.",
        )
    }

    val RETRY: String get() = localized("Tentar de novo", "Try Again")

    /**
     * The first argument covers a purchase held for approval. The block asks for key activation or
     * for a finished browser payment, depending on StoreVoice.license.
     */
    val PENDING_TITLE: String get() = voiced(
        localized("Compra pendente", "Purchase pending"),
    ) {
        if (StoreVoice.license) {
            localized("Ative a sua chave de licença", "Activate your license key")
        } else {
            localized("Termine o pagamento no navegador", "Finish paying in your browser")
        }
    }

    /**
     * The Apple wording explains an approval wait, such as a family organizer's. The block
     * explains what happens after a key or browser checkout.
     */
    val PENDING_BODY: String get() = voiced(
        localized(
            "A compra precisa de uma aprovação, como a do organizador da família. Quando ela sair, o Aparte libera tudo sozinho.",
            "This purchase needs approval, such as from your family organizer. Once it's approved, Aparte unlocks everything on its own.",
        ),
    ) {
        if (StoreVoice.license) {
            // Reuses KEY_BODY, so the pending screen and the key form say the same thing and an
            // edit to KEY_BODY changes both.
            KEY_BODY
        } else {
            localized(
                "A página de pagamento abriu no navegador. Quando o pagamento for confirmado, o Aparte libera tudo sozinho, em poucos segundos.",
                "The checkout page opened in your browser. Once the payment is confirmed, Aparte unlocks everything on its own within seconds.",
            )
        }
    }

    /**
     * Offered while a browser payment is pending; CHECKING is the label shown while that check
     * runs.
     */
    val PAID: String get() = localized("Já paguei, conferir", "I've Paid, Check Now")
    val OPEN_ACCOUNT: String get() = localized("Abrir Ajustes do Sistema", "Open System Settings")
    val CHECKING: String get() = localized("Conferindo…", "Checking…")
    val BACK_TO_PLANS: String get() = localized("Voltar aos planos", "Back to Plans")

    /**
     * Shown when a check finds no payment yet. It tells the user that checking goes on by itself,
     * so no retry button is implied.
     */
    val PAYMENT_NOT_FOUND: String get() = localized(
        "O pagamento ainda não chegou. Ele pode levar alguns minutos; o Aparte continua conferindo sozinho.",
        "The payment hasn't arrived yet. It can take a few minutes; Aparte keeps checking on its own.",
    )

    /**
     * Points to Manage Subscription, as the license and iCloud fine print and DONE_LIFETIME_CANCEL
     * do; if that setting is renamed, these texts need the new name.
     */
    val CHANGE_IN_PORTAL: String get() = localized(
        "Para trocar de plano, cancele a assinatura atual em Gerenciar assinatura, nos ajustes do Aparte, e assine o novo plano quando ela acabar.",
        "To change plans, cancel your current subscription in Manage Subscription, in Aparte's settings, and subscribe to the new plan when it ends.",
    )

    /** Names whoever is actually selling, as StoreVoice reports it. */
    val SELLER: String get() {
        // Read once into a local, so both mentions in the sentence use the same value from a
        // single read of StoreVoice.
        val seller = StoreVoice.seller
        return localized(
            "O pagamento é feito pelo $seller, revendedor oficial do Aparte, e aparece como $seller na fatura.",
            "Payment is handled by $seller, Aparte's authorized reseller, and shows as $seller on your statement.",
        )
    }

    // ---- The key form ---------------------------------------------------------------------------

    /** What a key is and where it comes from. */
    val KEY_BODY: String get() = localized(
        "Depois de pagar no navegador, a chave de licença chega no seu e-mail. Cole a chave aqui para liberar o Aparte Pro neste Mac.",
        "After paying in your browser, the license key arrives in your email. Paste it here to unlock Aparte Pro on this Mac.",
    )
    val KEY_FIELD: String get() = localized("Chave de licença", "License key")
    val ACTIVATE: String get() = localized("Ativar", "Activate")
    val ACTIVATING: String get() = localized("Ativando…", "Activating…")

    /**
     * Opens the key form for someone who already paid in the browser.
     */
    val HAVE_KEY: String get() = localized("Já tenho uma chave", "I Have a Key")

    /** The five ways activation refuses, one sentence each. */
    val KEY_NOT_FOUND: String get() = localized(
        "Essa chave não existe. Confira se ela foi copiada inteira do e-mail.",
        "That key doesn't exist. Check that you copied all of it from the email.",
    )
    /**
     * Gives the two causes the sentence names for a disabled key, a subscription that ended or a
     * refund.
     */
    val KEY_INACTIVE: String get() = localized(
        "Essa chave está desativada, porque a assinatura acabou ou a compra foi reembolsada.",
        "That key is disabled because the subscription ended or the purchase was refunded.",
    )
    /**
     * Quotes the settings path "Settings › Subscription" and the limit of 3 Macs; both must match
     * what the app shows.
     */
    val KEY_LIMIT: String get() = localized(
        "Essa chave já está em uso em 3 Macs. Desative a chave em um deles, em Ajustes › Assinatura, e tente de novo.",
        "That key is already in use on 3 Macs. Deactivate it on one of them, in Settings › Subscription, and try again.",
    )
    val KEY_UNKNOWN: String get() = localized(
        "Essa chave é de outro produto, não do Aparte.",
        "That key belongs to another product, not Aparte.",
    )
    /**
     * The fallback refusal, worded as a connection problem.
     */
    val KEY_FAILED: String get() = localized(
        "Não deu para ativar a chave agora. Confira a conexão com a internet e tente de novo.",
        "Couldn't activate the key right now. Check your internet connection and try again.",
    )
    /**
     * The English is the plain "OK", not a translation of "Entendi".
     */
    val GOT_IT: String get() = localized("Entendi", "OK")

    /** Why this Mac cannot buy: a store restriction, or no iCloud account signed in. */
    val BLOCKED_TITLE: String get() = voiced(
        localized("As compras estão desligadas neste Mac", "Purchases are turned off on this Mac"),
    ) {
        // The alternative title, for a Mac with no iCloud account signed in.
        localized("Entre no iCloud para comprar", "Sign in to iCloud to buy")
    }

    /**
     * The Apple wording blames Screen Time or a management profile and asks whoever manages the
     * Mac to allow purchases.
     */
    val BLOCKED_BODY: String get() = voiced(
        localized(
            "O Tempo de Uso ou um perfil de gestão não deixa comprar na App Store. Peça a quem cuida deste Mac para liberar as compras.",
            "Screen Time or a management profile doesn't allow App Store purchases. Ask whoever manages this Mac to allow them.",
        ),
    ) {
        // Tells the user to press "Tentar de novo" / "Try Again", which are RETRY's labels;
        // renaming RETRY means updating this sentence too.
        localized(
            "A compra fica ligada à sua conta iCloud, para valer em todos os seus Macs. Entre em Ajustes do Sistema › Conta Apple e clique em Tentar de novo.",
            "The purchase is tied to your iCloud account so it works on all your Macs. Sign in under System Settings › Apple Account and choose Try Again.",
        )
    }

    val DONE_TITLE: String get() = localized("Tudo pronto", "You're all set")

    val DONE_SUBSCRIPTION: String get() = localized(
        "Sua assinatura está ativa. Obrigado por assinar o Aparte.",
        "Your subscription is active. Thanks for subscribing to Aparte.",
    )

    /**
     * DONE_LIFETIME and DONE_LIFETIME_CANCEL share their first sentence; the second adds the step
     * of cancelling a subscription that is still running.
     */
    val DONE_LIFETIME: String get() = localized(
        "O Aparte é seu, sem renovação. Obrigado!",
        "Aparte is yours, no renewal. Thank you!",
    )

    val DONE_LIFETIME_CANCEL: String get() = localized(
        "O Aparte é seu, sem renovação. Falta cancelar a assinatura em Gerenciar assinatura, nos ajustes do Aparte, para não ser cobrado de novo.",
        "Aparte is yours, no renewal. Now cancel your subscription in Manage Subscription, in Aparte's settings, so you aren't charged again.",
    )

    val DONE_RESTORED: String get() = localized(
        "Suas compras foram restauradas.",
        "Your purchases were restored.",
    )

    val GET_STARTED: String get() = localized("Começar", "Get Started")
    val CONTINUE: String get() = localized("Continuar", "Continue")

    /**
     * The Apple wording names the Apple Account; the alternative names this Mac's iCloud account.
     */
    val RESTORE_NONE: String get() = voiced(
        localized("Nenhuma compra para restaurar nesta conta Apple.", "No purchases to restore on this Apple Account."),
    ) {
        localized("Nenhuma compra encontrada para a conta iCloud deste Mac.", "No purchases found for this Mac's iCloud account.")
    }

    val RESTORE_FAILED: String get() = localized(
        "Não deu para restaurar as compras agora. Tente de novo.",
        "Couldn't restore purchases right now. Try again.",
    )

    /**
     * A general failure with no cause given, unlike PURCHASE_UNVERIFIED below it.
     */
    val PURCHASE_FAILED: String get() = localized(
        "A compra não foi concluída. Tente de novo em instantes.",
        "The purchase didn't go through. Try again in a moment.",
    )

    /** The store answered but did not verify the purchase. */
    val PURCHASE_UNVERIFIED: String get() = localized(
        "A App Store não confirmou esta compra. Se ela foi cobrada, use Restaurar compras.",
        "The App Store couldn't confirm this purchase. If you were charged, use Restore Purchases.",
    )

    // ---- Composed lines ------------------------------------------------------------------------

    /** The headline for a trial, naming how long it is. */
    fun tryFor(length: String) = localized("Experimente o Aparte por $length", "Try Aparte free for $length")

    /** Days left in the trial. */
    fun endsIn(days: Int) = when {
        // Zero and any negative count both read as ending today, so a late or stale count never
        // prints a negative number of days.
        days <= 0 -> localized("Seu teste acaba hoje", "Your trial ends today")
        // Only exactly 1 becomes "tomorrow". For example, endsIn(3) gives "Your trial ends in 3
        // days" and endsIn(-2) gives "Your trial ends today".
        days == 1 -> localized("Seu teste acaba amanhã", "Your trial ends tomorrow")
        else -> localized("Seu teste acaba em $days dias", "Your trial ends in $days days")
    }

    /** The plan someone already holds. */
    fun yourPlan(name: String) = localized("Seu plano: $name", "Your plan: $name")

    /** The pitch to move to yearly or Lifetime, naming the savings when there are any. */
    fun switchPitch(savings: Int?) = if (savings != null && savings > 0) {
        // Only a positive savings figure is named. switchPitch(17) gives "Switch to yearly and
        // save 17%, …", while null, 0 or -5 fall to the sentence below with no percentage.
        localized(
            "Mude para o anual e economize $savings%, ou compre a vitalícia e pare de pagar assinatura.",
            "Switch to yearly and save $savings%, or buy Lifetime and stop paying for a subscription.",
        )
    } else {
        localized(
            "Mude para o anual, ou compre a vitalícia e pare de pagar assinatura.",
            "Switch to yearly, or buy Lifetime and stop paying for a subscription.",
        )
    }

    /** When the trial ends. */
    fun trialUntil(date: String) = localized("Seu teste vai até $date.", "Your trial runs until $date.")

    /**
     * The percent sign is added here, so callers pass a bare integer: save(20) gives "Save 20%".
     */
    fun save(percent: Int) = localized("Economize $percent%", "Save $percent%")
    /**
     * length comes from days, weeks, months or years, so freeFor(weeks(2)) gives "2 weeks free"
     * and "2 semanas grátis".
     */
    fun freeFor(length: String) = localized("$length grátis", "$length free")
    /**
     * price is the store's formatted string and is placed as is.
     */
    fun perMonth(price: String) = localized("$price por mês", "$price per month")

    // ---- Composed lines: lengths and prices ----------------------------------------------------

    fun per(unit: String) = localized("por $unit", "per $unit")

    /**
     * Only a count of exactly 1 takes the singular, so days(0) gives "0 days" and days(7) gives "7
     * days"; weeks, months and years below follow the same rule.
     */
    fun days(count: Int) = if (count == 1) localized("1 dia", "1 day") else localized("$count dias", "$count days")
    fun weeks(count: Int) = if (count == 1) localized("1 semana", "1 week") else localized("$count semanas", "$count weeks")
    fun months(count: Int) = if (count == 1) localized("1 mês", "1 month") else localized("$count meses", "$count months")
    fun years(count: Int) = if (count == 1) localized("1 ano", "1 year") else localized("$count anos", "$count years")

    /** A bare period unit, for "por mês" and the like. */
    fun unit(name: String) = when (name) {
        "DAY" -> localized("dia", "day")
        "WEEK" -> localized("semana", "week")
        "MONTH" -> localized("mês", "month")
        else -> localized("ano", "year")
    }

    /**
     * per is expected to be a phrase from per, such as per(unit("MONTH")). summaryTrial(days(7),
     * price, that phrase) then gives "Free for 7 days, then <price> per month.".
     */
    fun summaryTrial(length: String, price: String, per: String) = localized(
        "Grátis por $length, depois $price $per.",
        "Free for $length, then $price $per.",
    )

    /**
     * Calls no localizer, because each piece already carries its language and only a space and a
     * full stop are added. summaryPaid(price, per(unit("YEAR"))) gives "<price> per year.".
     */
    fun summaryPaid(price: String, per: String) = "$price $per."

    /**
     * The Apple wording binds Lifetime to the Apple Account. The block picks the 3-Mac key wording
     * or the iCloud wording.
     */
    fun summaryLifetime(price: String) = voiced(
        localized(
            "$price, uma vez. O Aparte fica liberado para sempre nesta conta Apple.",
            "$price, one time. Aparte stays unlocked for good on this Apple Account.",
        ),
    ) {
        // Same branch on StoreVoice.license as OWNED_BODY, with the price placed in front.
        if (StoreVoice.license) {
            localized(
                "$price, uma vez. O Aparte fica liberado para sempre, em até 3 Macs com a mesma chave.",
                "$price, one time. Aparte stays unlocked for good, on up to 3 Macs with the same key.",
            )
        } else {
            localized(
                "$price, uma vez. O Aparte fica liberado para sempre nesta conta iCloud.",
                "$price, one time. Aparte stays unlocked for good on this iCloud account.",
            )
        }
    }

    /** The new plan's price and when it starts, on one line. */
    fun summarySwitch(price: String, per: String, date: String) = localized(
        "$price $per, a partir de $date.",
        "$price $per, starting $date.",
    )

    /** The fine print for a plan change that takes effect at the next renewal. */
    fun fineSwitch(date: String, next: String, current: String) = localized(
        "A troca vale na próxima renovação, em $date, e o plano ${current.lowercase()} continua até lá. Depois, o plano ${next.lowercase()} renova sozinho pelo mesmo preço, até você cancelar nos ajustes da sua conta Apple.",
        "The change takes effect at your next renewal, on $date, and $current continues until then. After that, $next renews automatically at the same price until you cancel in your Apple Account settings.",
    )

    /** The action that moves to another plan. */
    fun switchTo(name: String) = localized("Mudar para o ${name.lowercase()}", "Switch to $name")

    /** A buy button carrying the store's own price. */
    fun buy(price: String): String = localized("Comprar · $price", "Buy · $price")

    /** Once a trial has started: when it ends and what it then costs. */
    fun doneTrial(date: String, price: String, per: String): String = localized(
        "Seu teste vai até $date. Depois, $price $per, se você não cancelar.",
        "Your trial runs until $date. After that, $price $per unless you cancel.",
    )

    /** Once a switch is committed: when the new plan starts. */
    fun doneSwitch(name: String, date: String): String = localized(
        "O plano ${name.lowercase()} começa em $date, na próxima renovação. Até lá, nada muda.",
        "Your $name plan starts on $date, at your next renewal. Nothing changes until then.",
    )

    // ---- The store's calendar -------------------------------------------------------------------
    // The year is added only when one is given. The two languages order day and month differently,
    // so each builds its own line from the pieces.

    fun date(day: Int, month: Int, year: Int?): String {
        // Portuguese month names are lower-case, as the language writes them in a date; the
        // English list is capitalised.
        val pt = listOf(
            "janeiro", "fevereiro", "março", "abril", "maio", "junho",
            "julho", "agosto", "setembro", "outubro", "novembro", "dezembro",
        )
        val en = listOf(
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December",
        )
        // The year is added only when one is given: date(5, 3, null) gives "5 de março" and "March
        // 5".
        val suffix = if (year != null) " de $year" else ""
        // month is taken as 1 to 12 and shifted to a list index, so 3 reads "março". A month
        // outside that range throws IndexOutOfBoundsException from the list lookup.
        val inPortuguese = "$day de ${pt[month - 1]}$suffix"
        // English sets the year after a comma, where Portuguese uses " de ": "March 5, <year>"
        // against "5 de março de <year>".
        val comma = if (year != null) ", $year" else ""
        val inEnglish = "${en[month - 1]} $day$comma"
        // Both lines are built on every call, and Language.pick returns the one for the current
        // language.
        return Language.pick(inPortuguese, inEnglish)
    }
}
