package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.common.localized

/**
 * Strings do modo apenas-leitura, em um só lugar, como as demais: o veredito de uma
 * conta encerrada precisa soar igual onde quer que apareça.
 */
object ReadOnlyStrings {

    /** O veredito. */
    val TITLE: String
        get() = localized("Só leitura.", "Read only.")

    /** Botão que leva aos planos. */
    val PLANS: String
        get() = localized("Ver planos", "See Plans")

    /** Botão de fechar. */
    val CLOSE: String
        get() = localized("Fechar", "Close")

    /** A promessa: o que continua valendo com as notas; completa a frase da faixa. */
    val KEEPS: String
        get() = localized(
            "as suas notas continuam aqui: dá para ler, buscar, copiar, imprimir, exportar e apagar.",
            "your notes are still here: you can read, search, copy, print, export and delete them.",
        )

    /** O texto do balão, numa frase. */
    val BALLOON_BODY: String
        get() = localized(
            "Você ainda lê, copia e exporta o que já tem.",
            "You can still read, copy and export what you have.",
        )

    // o portão do assistente.

    val ASSISTANT_TITLE: String
        get() = localized("O assistente precisa de uma assinatura", "The assistant needs a subscription")

    val ASSISTANT_BODY: String
        get() = localized(
            "Com ela, ele volta a montar e mudar as suas notas e a responder sobre elas. As conversas antigas continuam aqui para ler.",
            "With one, it goes back to building and changing your notes and answering about them. Past conversations stay here to read.",
        )

    /** A faixa da biblioteca: o motivo do veredito seguido de [KEEPS]. */
    fun banner(reason: ReadOnlyReason): String {
        // The when has no else, so a new ReadOnlyReason must get its own fragment here. Each
        // fragment ends in ", " or ", and " so that KEEPS, which starts lowercase, finishes the
        // sentence. For example: "Your trial has ended, and your notes are still here: …".
        val why = when (reason) {
            ReadOnlyReason.NEVER -> localized("Sem uma assinatura, ", "Without a subscription, ")
            ReadOnlyReason.TRIAL_ENDED -> localized("Seu teste acabou, e ", "Your trial has ended, and ")
            ReadOnlyReason.ENDED -> localized("Sua assinatura acabou, e ", "Your subscription has ended, and ")
            // voiced runs the lambda only when StoreVoice.web is true, so the seller name is
            // looked up only for web and license sales.
            ReadOnlyReason.BILLING -> voiced(
                appStore = localized(
                    "A App Store não conseguiu renovar a sua assinatura, e ",
                    "The App Store couldn't renew your subscription, and ",
                ),
            ) {
                // Read at call time: Dodo Payments under a license, Paddle otherwise.
                val seller = StoreVoice.seller
                localized(
                    "O $seller não conseguiu renovar a sua assinatura, e ",
                    "$seller couldn't renew your subscription, and ",
                )
            }
            ReadOnlyReason.REFUNDED -> localized("A compra foi reembolsada, e ", "Your purchase was refunded, and ")
        }
        // Plain concatenation adds no separator, so each fragment must carry its own trailing
        // space.
        return why + KEEPS
    }

    /** O aviso de bloqueio para a ação de escrita tentada. */
    fun blocked(action: WriteAction): String = when (action) {
        // The when has no else, so every WriteAction needs a message here.
        WriteAction.CREATE -> localized(
            "Criar notas precisa de uma assinatura",
            "Creating notes needs a subscription",
        )
        WriteAction.EDIT -> localized(
            "Editar precisa de uma assinatura",
            "Editing needs a subscription",
        )
        WriteAction.RECORD -> localized(
            "Gravar reuniões precisa de uma assinatura",
            "Recording meetings needs a subscription",
        )
        WriteAction.IMPORT -> localized(
            "Importar e anexar arquivos precisa de uma assinatura",
            "Importing and attaching files needs a subscription",
        )
        WriteAction.AI -> localized(
            "A IA precisa de uma assinatura",
            "The AI needs a subscription",
        )
    }
}
