/*
 * Supplies every label, status line, button title and explanatory text of the subscription
 * settings panel, each written as a Portuguese and English pair handed to localized. The plain
 * texts are getter properties with no backing field, so every read calls localized again instead
 * of keeping the first result. Texts that carry a price, date, plan name or key hint are functions
 * that splice those values into both forms. Texts that name the seller go through voiced, which
 * gets the App Store wording as a plain argument plus a block that builds another wording from
 * StoreVoice.seller or, for the footer, StoreVoice.license.
 */
package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.common.localized

/**
 * Everything the subscription panel shows.
 */
object SubscriptionSettingsStrings {

  val PLAN: String get() = localized("Plano", "Plan")
  val STATUS: String get() = localized("Situação", "Status")
  val NEXT: String get() = localized("Próxima cobrança", "Next charge")
  /**
   * NO_PLAN and NO_CHARGE share the English word but differ in Portuguese gender (Nenhum for a
   * plan, Nenhuma for a charge), so they stay two separate texts.
   */
  val NO_PLAN: String get() = localized("Nenhum", "None")
  val NO_CHARGE: String get() = localized("Nenhuma", "None")

  val CHECKING: String
    get() = localized(
        "Conferindo a assinatura…",
        "Checking your subscription…",
    )

  val ACTIVE: String get() = localized("Ativa", "Active")
  val PENDING: String get() = localized("Cobrança pendente", "Payment pending")

  /**
   * The block reads StoreVoice.seller once and puts it in both languages; the Portuguese form
   * keeps the article O before the name, as the App Store wording does.
   */
  val RETRYING: String
    get() = voiced(
        localized(
            "A App Store tenta cobrar de novo nos próximos dias",
            "The App Store will try again in the next few days",
        ),
    ) {
      val seller = StoreVoice.seller
      localized(
          "O $seller tenta cobrar de novo nos próximos dias",
          "$seller will try again in the next few days",
      )
    }

  val FOREVER: String get() = localized("Liberado para sempre", "Unlocked forever")

  /**
   * NEVER, REFUNDED and BILLING_FAILED, like expired, end with the same read-only sentence, so a
   * change to that wording has to be made in all four.
   */
  val NEVER: String
    get() = localized(
        "Sem assinatura. O app está só para leitura.",
        "No subscription. The app is read only.",
    )

  val REFUNDED: String
    get() = localized(
        "A compra foi reembolsada. O app está só para leitura.",
        "The purchase was refunded. The app is read only.",
    )

  val BILLING_FAILED: String
    get() = localized(
        "A renovação não foi cobrada. O app está só para leitura.",
        "The renewal couldn't be charged. The app is read only.",
    )

  /**
   * The actions listed here are a subset of WITHOUT_BODY's list, which also names printing and
   * "Erase All Data"; keep both lists in step if what the read-only app allows changes.
   */
  val READ_ONLY_WARNING: String
    get() = localized(
        "Sem assinatura, você ainda lê, busca, copia, exporta e apaga as suas notas.",
        "Without a subscription, you can still read, search, copy, export and delete your notes.",
    )

  /**
   * MANAGE's wording is quoted inside FOOTER, LICENSE_FOOTER and lifetimeAndSubscription, and
   * UPDATE_PAYMENT's inside billing's seller block, in both languages; renaming either label means
   * editing those sentences too.
   */
  val MANAGE: String get() = localized("Gerenciar assinatura…", "Manage Subscription…")
  val UPDATE_PAYMENT: String get() = localized("Atualizar pagamento…", "Update Payment…")
  val SEE_PLANS: String get() = localized("Ver planos…", "See Plans…")
  val RESTORED: String get() = localized("Compras restauradas.", "Purchases restored.")

  /**
   * Same shape as RETRYING: the App Store sandbox wording is the plain argument, and the block
   * builds the seller-named wording.
   */
  val SANDBOX: String
    get() = voiced(
        localized(
            "Ambiente de teste da App Store (sandbox).",
            "App Store test environment (sandbox).",
        ),
    ) {
      val seller = StoreVoice.seller
      localized(
          "Ambiente de teste do $seller (sandbox).",
          "$seller test environment (sandbox).",
      )
    }

  /**
   * Three footer texts are written here: the App Store one as the plain argument, and in the block
   * LICENSE_FOOTER when StoreVoice.license is true, otherwise a portal text explaining that the
   * portal asks for the purchase email and sends a sign-in link.
   */
  val FOOTER: String
    get() = voiced(
        localized(
            "As compras ficam na sua conta Apple e valem em todos os seus Macs com ela. O " +
                "Aparte confere a assinatura pela App Store, sem servidor próprio. Cancelar " +
                "ou trocar de plano é em Gerenciar assinatura, que abre a App Store.",
            "Purchases belong to your Apple Account and work on every Mac signed in with it. " +
                "Aparte checks your subscription with the App Store, without a server of its " +
                "own. To cancel or change plans, use Manage Subscription, which opens the " +
                "App Store.",
        ),
    ) {
      if (StoreVoice.license) LICENSE_FOOTER
      else localized(
          "As compras ficam na sua conta iCloud e valem em todos os seus Macs com ela. O " +
              "pagamento é feito pelo Paddle, e o Aparte confere a assinatura pelo " +
              "RevenueCat, sem servidor próprio. Cancelar, trocar o cartão ou baixar a nota é " +
              "em Gerenciar assinatura, que abre o portal do Paddle: ele pede o e-mail usado " +
              "na compra e manda um link de acesso.",
          "Purchases belong to your iCloud account and work on every Mac signed in to it. " +
              "Payment is handled by Paddle, and Aparte checks your subscription with " +
              "RevenueCat, without a server of its own. To cancel, change your card or get " +
              "an invoice, use Manage Subscription, which opens Paddle's portal: it asks for " +
              "the email used to buy and sends you a sign-in link.",
      )
    }

  /**
   * Private and read only from FOOTER's block. It states that the key works on up to 3 Macs and
   * that Manage Subscription opens the portal only while the key is active on this Mac; nothing in
   * this object checks either claim.
   */
  private val LICENSE_FOOTER: String
    get() = localized(
        "A compra vem com uma chave de licença, mandada por e-mail pelo Dodo Payments, " +
            "que vale em até 3 Macs. O Aparte confere a chave direto no Dodo Payments, sem " +
            "servidor próprio. Cancelar, trocar o cartão, baixar a nota ou rever a chave é " +
            "no portal do Dodo Payments, que Gerenciar assinatura abre enquanto a chave está " +
            "ativa neste Mac: ele pede o e-mail usado na compra e manda um link de acesso.",
        "Your purchase comes with a license key, emailed by Dodo Payments, that works on " +
            "up to 3 Macs. Aparte checks the key with Dodo Payments directly, without a " +
            "server of its own. To cancel, change your card, get an invoice or see your key, " +
            "use Dodo Payments' portal, which Manage Subscription opens while the key is " +
            "active on this Mac: it asks for the email used to buy and sends you a sign-in link.",
    )

  val IN_PORTAL: String
    get() = localized(
        "No portal do Dodo Payments",
        "In Dodo Payments' portal",
    )

  val LICENSE: String get() = localized("Chave de licença", "License Key")
  val LICENSE_HEADER: String get() = localized("Licença", "License")

  val LICENSE_HELP: String
    get() = localized(
        "Cole a chave que chegou por e-mail depois da compra. Ao trocar de Mac, desative a " +
            "chave aqui para liberar a vaga.",
        "Paste the key you got by email after buying. When you change Macs, deactivate the " +
            "key here to free its slot.",
    )

  /**
   * The deactivate texts cover the button label, an in-progress label ending in an ellipsis, a
   * success message and a failure message that points the user at the internet connection.
   */
  val DEACTIVATE: String get() = localized("Desativar neste Mac", "Deactivate on This Mac")
  val DEACTIVATING: String get() = localized("Desativando…", "Deactivating…")

  val DEACTIVATED: String
    get() = localized(
        "A chave foi desativada neste Mac.",
        "The key was deactivated on this Mac.",
    )

  val DEACTIVATE_FAILED: String
    get() = localized(
        "Não deu para desativar a chave. Confira a conexão com a internet e tente de novo.",
        "Couldn't deactivate the key. Check your internet connection and try again.",
    )

  val ACTIVATED: String get() = localized("Chave ativada.", "Key activated.")

  /**
   * hint is placed verbatim inside the parentheses: licenseInUse("h") gives "Active on this Mac
   * (h)" in English and "Ativa neste Mac (h)" in Portuguese.
   */
  fun licenseInUse(hint: String): String = localized(
      "Ativa neste Mac ($hint)",
      "Active on this Mac ($hint)",
  )

  val WITHOUT_TITLE: String get() = localized("Sem assinatura", "Without a subscription")

  /**
   * Escaped double quotes keep the "Erase All Data" button name quoted inside the sentence in both
   * languages.
   */
  val WITHOUT_BODY: String
    get() = localized(
        "As suas notas e reuniões continuam no seu Mac. Dá para ler, buscar, copiar, " +
            "imprimir, exportar e usar \"Apagar todos os dados\". Criar, gravar e usar a IA " +
            "voltam com a assinatura ou a vitalícia.",
        "Your notes and meetings stay on your Mac. You can read, search, copy, print, export " +
            "and use \"Erase All Data\". Creating, recording and the AI come back with a " +
            "subscription or the lifetime purchase.",
    )

  /**
   * trialPlan, trialUntil and trialCancelled insert already formatted strings as given; no date or
   * name formatting happens here, so callers decide the format.
   */
  fun trialPlan(name: String): String = localized(
      "$name, no teste grátis",
      "$name, free trial",
  )

  fun trialUntil(date: String): String = localized(
      "Teste grátis até $date",
      "Free trial until $date",
  )

  fun trialCancelled(date: String): String = localized(
      "Teste grátis até $date, sem renovação",
      "Free trial until $date, won't renew",
  )

  /**
   * cancelled and expired both take a formatted date; only expired adds the read-only sentence,
   * since a cancelled plan still runs until that date.
   */
  fun cancelled(date: String): String = localized(
      "Cancelada, vai até $date",
      "Cancelled, active until $date",
  )

  fun expired(date: String): String = localized(
      "Venceu em $date. O app está só para leitura.",
      "Expired on $date. The app is read only.",
  )

  /** Charge line: the price when there is one, otherwise just the date. */
  fun charge(price: String?, date: String): String =
      if (price == null) localized("Em $date", "On $date")
      else localized("$price em $date", "$price on $date")

  /**
   * Appends a plan suffix to charge's text, and only the Portuguese form lowercases name:
   * chargeSwitch("$5", "d", "Yearly") gives "$5 on d, on the Yearly plan" in English and "$5 em d,
   * no plano yearly" in Portuguese.
   */
  fun chargeSwitch(price: String?, date: String, name: String): String = charge(price, date) +
      localized(", no plano ${name.lowercase()}", ", on the $name plan")

  /**
   * Same build as chargeSwitch with a different suffix; with no price, chargeFrom(null, "d",
   * "Monthly") gives "On d, from the Monthly subscription".
   */
  fun chargeFrom(price: String?, date: String, name: String): String = charge(price, date) +
      localized(", da assinatura ${name.lowercase()}", ", from the $name subscription")

  /**
   * switchTo and lifetimeAndSubscription follow chargeSwitch's casing rule: lowercase name in
   * Portuguese, the caller's casing in English.
   */
  fun switchTo(name: String): String = localized(
      "Mudar para o ${name.lowercase()}…",
      "Switch to $name…",
  )

  fun lifetimeAndSubscription(name: String): String = localized(
      "Você tem a vitalícia e uma assinatura ${name.lowercase()} ativa. Cancele a assinatura " +
          "em Gerenciar assinatura para não pagar de novo.",
      "You have the lifetime purchase and an active $name subscription. Cancel the " +
          "subscription in Manage Subscription so you aren't charged again.",
  )

  /**
   * date appears in every form; the seller block sends the user to the Update Payment action,
   * while the App Store wording points at the Apple Account's payment method instead.
   */
  fun billing(date: String): String = voiced(
      localized(
          "A App Store não conseguiu cobrar a renovação. Atualize a forma de pagamento da sua " +
              "conta Apple até $date para não perder o acesso.",
          "The App Store couldn't charge your renewal. Update the payment method of your " +
              "Apple Account by $date to keep access.",
      ),
  ) {
    val seller = StoreVoice.seller
    localized(
        "O $seller não conseguiu cobrar a renovação. Atualize a forma de " +
            "pagamento em Atualizar pagamento até $date para não perder o acesso.",
        "$seller couldn't charge your renewal. Update your payment method with " +
            "Update Payment by $date to keep access.",
    )
  }
}
