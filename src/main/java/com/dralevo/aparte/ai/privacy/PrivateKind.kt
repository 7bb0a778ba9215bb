/*
 * Classifies private spans into kinds, each with a short label and a broader group. The label is
 * what byLabel matches on, and it often differs from the constant's name. name(count) gives the
 * readable noun for one kind, and summary uses it to turn a map of kinds to counts into text. The
 * stored and occurrence flags sort kinds by group or by membership in the three plain-number
 * kinds, AMOUNT, QUANTITY and NUMBER.
 */
package com.dralevo.aparte.ai.privacy

import com.dralevo.aparte.core.common.localized

/**
 * What kind of private span a value is, so it can be summed up as "2 e-mails, 1 token".
 */
enum class PrivateKind(val label: String, val group: PrivateGroup) {
    // Contact.
    EMAIL("EMAIL", PrivateGroup.CONTACT),
    PHONE("PHONE", PrivateGroup.CONTACT),
    ADDRESS("ADDRESS", PrivateGroup.CONTACT),
    /**
     * The label is "CEP", not "POSTAL_CODE", so byLabel("POSTAL_CODE") returns null and
     * byLabel("CEP") finds this kind.
     */
    POSTAL_CODE("CEP", PrivateGroup.CONTACT),

    // Credentials.
    PASSWORD("PASSWORD", PrivateGroup.CREDENTIAL),
    API_KEY("API_KEY", PrivateGroup.CREDENTIAL),
    TOKEN("TOKEN", PrivateGroup.CREDENTIAL),
    PRIVATE_KEY("PRIVATE_KEY", PrivateGroup.CREDENTIAL),
    SEED_PHRASE("SEED_PHRASE", PrivateGroup.CREDENTIAL),
    /**
     * Several labels below are shortened or renamed (CONNECTION, CODE, PLATE, CVV, PIX, WALLET),
     * so each lookup must use the label string, not the constant's name.
     */
    CONNECTION_STRING("CONNECTION", PrivateGroup.CREDENTIAL),
    ONE_TIME_CODE("CODE", PrivateGroup.CREDENTIAL),

    // Documents.
    CPF("CPF", PrivateGroup.DOCUMENT),
    CNPJ("CNPJ", PrivateGroup.DOCUMENT),
    DOCUMENT("DOCUMENT", PrivateGroup.DOCUMENT),
    LICENSE_PLATE("PLATE", PrivateGroup.DOCUMENT),

    // Financial.
    CARD("CARD", PrivateGroup.FINANCIAL),
    CARD_CODE("CVV", PrivateGroup.FINANCIAL),
    IBAN("IBAN", PrivateGroup.FINANCIAL),
    BANK_ACCOUNT("BANK_ACCOUNT", PrivateGroup.FINANCIAL),
    PIX_KEY("PIX", PrivateGroup.FINANCIAL),
    BOLETO("BOLETO", PrivateGroup.FINANCIAL),
    CRYPTO_WALLET("WALLET", PrivateGroup.FINANCIAL),
    /**
     * AMOUNT, QUANTITY and NUMBER are the only kinds for which occurrence is true, and their
     * labels are Portuguese abbreviations, unlike most others.
     */
    AMOUNT("VALOR", PrivateGroup.FINANCIAL),
    QUANTITY("QTD", PrivateGroup.FINANCIAL),
    NUMBER("NUM", PrivateGroup.FINANCIAL),
    ASSET("ATIVO", PrivateGroup.FINANCIAL),

    // Location and identity.
    IP_ADDRESS("IP", PrivateGroup.LOCATION),
    COORDINATES("LOCATION", PrivateGroup.LOCATION),
    BIRTH_DATE("BIRTH_DATE", PrivateGroup.LOCATION),
    PERSON_NAME("NAME", PrivateGroup.LOCATION),
    HEALTH("HEALTH", PrivateGroup.LOCATION),

    // A term the user made private.
    CUSTOM("CUSTOM", PrivateGroup.USER),

    // A span the user tagged in the message itself.
    TAGGED("REDACTED", PrivateGroup.USER);

    /** The localized name for [count] of this kind, e.g. "e-mails". */
    fun name(count: Int = 1): String {
        // Any count other than exactly 1 takes the plural, including 0 and negatives;
        // EMAIL.name(0) yields the plural pair ("e-mails", "emails"), and name() with the default
        // count of 1 yields the singular.
        val many = count != 1
        return when (this) {
            // Each branch passes a Portuguese form and an English form to localized; the when must
            // stay exhaustive, so a new constant needs its own branch here.
            EMAIL -> if (many) localized("e-mails", "emails") else localized("e-mail", "email")
            PHONE -> if (many) localized("telefones", "phone numbers") else localized("telefone", "phone number")
            ADDRESS -> if (many) localized("endereços", "addresses") else localized("endereço", "address")
            POSTAL_CODE -> if (many) localized("CEPs", "postal codes") else localized("CEP", "postal code")
            PASSWORD -> if (many) localized("senhas", "passwords") else localized("senha", "password")
            API_KEY -> if (many) localized("chaves de API", "API keys") else localized("chave de API", "API key")
            TOKEN -> if (many) localized("tokens", "tokens") else localized("token", "token")
            PRIVATE_KEY -> if (many) localized("chaves privadas", "private keys") else localized("chave privada", "private key")
            SEED_PHRASE -> if (many) localized("frases de recuperação", "recovery phrases") else localized("frase de recuperação", "recovery phrase")
            CONNECTION_STRING -> if (many) localized("conexões com senha", "connection strings") else localized("conexão com senha", "connection string")
            ONE_TIME_CODE -> if (many) localized("códigos de verificação", "one-time codes") else localized("código de verificação", "one-time code")
            // The singular CPF and CNPJ are returned as fixed strings without going through
            // localized, as are both forms of IBAN below.
            CPF -> if (many) localized("CPFs", "CPFs") else "CPF"
            CNPJ -> if (many) localized("CNPJs", "CNPJs") else "CNPJ"
            DOCUMENT -> if (many) localized("documentos", "ID numbers") else localized("documento", "ID number")
            LICENSE_PLATE -> if (many) localized("placas", "license plates") else localized("placa", "license plate")
            CARD -> if (many) localized("cartões", "card numbers") else localized("cartão", "card number")
            CARD_CODE -> if (many) localized("códigos de segurança", "card codes") else localized("código de segurança", "card code")
            IBAN -> if (many) "IBANs" else "IBAN"
            BANK_ACCOUNT -> if (many) localized("contas bancárias", "bank accounts") else localized("conta bancária", "bank account")
            PIX_KEY -> if (many) localized("chaves Pix", "Pix keys") else localized("chave Pix", "Pix key")
            BOLETO -> if (many) localized("boletos", "boletos") else localized("boleto", "boleto")
            CRYPTO_WALLET -> if (many) localized("carteiras de cripto", "crypto wallets") else localized("carteira de cripto", "crypto wallet")
            AMOUNT -> if (many) localized("valores", "amounts") else localized("valor", "amount")
            QUANTITY -> if (many) localized("quantidades", "quantities") else localized("quantidade", "quantity")
            NUMBER -> if (many) localized("números", "numbers") else localized("número", "number")
            ASSET -> if (many) localized("códigos de ativos", "asset codes") else localized("código de ativo", "asset code")
            IP_ADDRESS -> if (many) localized("endereços IP", "IP addresses") else localized("endereço IP", "IP address")
            COORDINATES -> if (many) localized("localizações", "locations") else localized("localização", "location")
            BIRTH_DATE -> if (many) localized("datas de nascimento", "dates of birth") else localized("data de nascimento", "date of birth")
            PERSON_NAME -> if (many) localized("nomes", "names") else localized("nome", "name")
            HEALTH -> if (many) localized("dados de saúde", "health details") else localized("dado de saúde", "health detail")
            CUSTOM -> if (many) localized("termos seus", "custom terms") else localized("termo seu", "custom term")
            // TAGGED's label is "REDACTED", while its readable name speaks of tagged spans.
            TAGGED -> if (many) localized("trechos marcados", "tagged spans") else localized("trecho marcado", "tagged span")
        }
    }

    /** Every kind outside the user's own group. */
    val stored: Boolean get() = group != PrivateGroup.USER

    /** Whether this kind is a plain number: an amount, a quantity or a number. */
    val occurrence: Boolean get() = this == AMOUNT || this == QUANTITY || this == NUMBER

    /**
     * summary drops entries whose count is 0 or less, then orders the rest by count from high to
     * low, with ties broken by declaration order. For example, {TOKEN=1, PHONE=0, EMAIL=2} becomes
     * "2 " plus EMAIL.name(2), then "1 " plus TOKEN.name(1), joined by ", ". An empty map, or one
     * with no positive counts, gives an empty string.
     */
    companion object {
        /**
         * Scans the entries in declaration order with an exact, case-sensitive match and returns
         * null when no label matches; "cep" finds nothing.
         */
        fun byLabel(label: String): PrivateKind? = entries.firstOrNull { it.label == label }

        /**
         * A summary the user can read: "2 e-mails, 1 token". Never echoes the payload,
         * only the kind and how many.
         */
        fun summary(counts: Map<PrivateKind, Int>): String =
            counts.entries
                .filter { it.value > 0 }
                .sortedWith(compareByDescending<Map.Entry<PrivateKind, Int>> { it.value }.thenBy { it.key.ordinal })
                .joinToString(", ") { (kind, count) -> "$count ${kind.name(count)}" }
    }
}
