/*
 * Every label is a get() property that calls localized with a Portuguese and an English text, so
 * the choice is made again on each read rather than fixed when the object loads. The found
 * function builds one line per PrivateFinding by joining its title to PrivateKind.summary of its
 * counts. The labels fall into groups that each pair a header with a footer.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.privacy.PrivateKind
import com.dralevo.aparte.ai.skills.PrivateFinding
import com.dralevo.aparte.core.common.localized

/** Privacy settings labels, in Portuguese and English. */
object PrivacyStrings {
    /**
     * Because this is a getter and not a stored val, nothing is cached here.
     */
    val REMOVE_PRIVATE: String get() = localized("Remover dados privados", "Remove private data")
    /**
     * The text gives its own reason for removing the data: assistants reach the AI with every
     * request.
     */
    val AGENT_PRIVATE: String get() = localized("As instruções têm dados privados, como e-mail, telefone, documento ou senha. Assistentes vão para a IA em todo pedido, então tire esses dados antes de salvar.", "The instructions have private data, such as an email, phone number, ID or password. Assistants go to the AI with every request, so remove that data before saving.")
    val HIDDEN_HEADER: String get() = localized("Dados ocultos da IA", "Data hidden from the AI")
    /**
     * This footer only describes the [EMAIL_1] placeholders and the [redacted]…[/redacted] markup;
     * no code in this object swaps or hides anything.
     */
    val HIDDEN_FOOTER: String get() = localized("Antes de cada pedido, o Aparte procura neste Mac e-mails, telefones, endereços, documentos, senhas, chaves, tokens e dados bancários, e troca cada um por um marcador, como [EMAIL_1]. A resposta volta com os valores reais só aqui. Para esconder um trecho qualquer, escreva [redacted]trecho[/redacted].", "Before each request, Aparte looks on this Mac for emails, phone numbers, addresses, ID numbers, passwords, keys, tokens and bank details, and swaps each one for a placeholder such as [EMAIL_1]. The answer gets the real values back only here. To hide any passage, write [redacted]passage[/redacted].")
    val CUSTOM: String get() = localized("Sempre ocultar", "Always hide")
    /**
     * Each placeholder hint comes right after its label: this one goes with CUSTOM, and
     * ALLOWED_PLACEHOLDER goes with ALLOWED.
     */
    val CUSTOM_PLACEHOLDER: String get() = localized("Um nome de cliente, um projeto…", "A client name, a project…")
    val ALLOWED: String get() = localized("Sempre enviar", "Always send")
    val ALLOWED_PLACEHOLDER: String get() = localized("Um valor que pode ir à IA, como o e-mail da empresa", "A value that may go to the AI, such as a work email")
    val ADD: String get() = localized("Adicionar", "Add")
    val REMOVE: String get() = localized("Remover", "Remove")
    val NONE: String get() = localized("Nenhum", "None")

    /**
     * STORED_HEADER, STORED_FOOTER and STORED_NONE form one group, and STORED_NONE is the text for
     * an empty result.
     */
    val STORED_HEADER: String get() = localized("Dados privados guardados", "Stored private data")
    val STORED_FOOTER: String get() = localized("Memória, assistentes, skills e tipos de reunião vão para a IA em todo pedido e, com a sincronização ligada, para o iCloud. Eles não devem guardar dados privados.", "Memory, assistants, skills and meeting types go to the AI with every request and, with sync on, to iCloud. They should never keep private data.")
    val STORED_NONE: String get() = localized("Nada encontrado.", "Nothing found.")

    /**
     * The local-detection group ends with HIDE_NAMES, and its footer warns that hiding names can
     * make answers less useful.
     */
    val LOCAL_HEADER: String get() = localized("Detecção neste Mac", "Detection on this Mac")
    val LOCAL_FOOTER: String get() = localized("Antes de cada pedido, o macOS procura telefones e endereços no texto, sem nada sair do Mac, além das regras do Aparte. Esconder nomes também tira os nomes de pessoas, o que pode deixar as respostas sobre uma reunião menos úteis.", "Before each request, macOS looks for phone numbers and addresses in the text, without anything leaving the Mac, on top of Aparte's rules. Hiding names also removes people's names, which can make answers about a meeting less useful.")
    val HIDE_NAMES: String get() = localized("Esconder nomes de pessoas", "Hide people's names")

    /** The finding's title followed by a summary of its counts per kind. */
    fun found(finding: PrivateFinding): String =
        "${finding.title}: ${PrivateKind.summary(finding.counts)}"
}
