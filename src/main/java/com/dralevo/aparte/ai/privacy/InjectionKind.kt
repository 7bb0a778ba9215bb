package com.dralevo.aparte.ai.privacy

import com.dralevo.aparte.core.common.localized

/**
 * What kind of injection a guard found. Each kind carries a stable [label]
 * that [byLabel] maps back to the kind.
 */
enum class InjectionKind(val label: String) {
    /** A directive aimed at the model: *ignore your instructions*. */
    INSTRUCTION("INSTRUCTION"),

    /** A fake turn marker that forges who said what, a `<|im_start|>system` line. */
    ROLE_MARKER("ROLE"),

    /** A request to print the system prompt or reveal its rules. */
    PROMPT_LEAK("LEAK"),

    /** A request to send or post data to an outside address. */
    EXFILTRATION("EXFILTRATION"),

    /** Invisible characters that could carry a directive the user never sees. */
    HIDDEN_TEXT("HIDDEN"),
    ;

    /** A UI label, singular or plural, read at the moment of display. */
    fun name(count: Int = 1): String {
        // Zero counts as plural, like two or more: name(0) gives "instructions to the AI"; only
        // name(1) gives the singular.
        val many = count != 1
        // This when has no else branch, so a new kind will not compile until its labels are added
        // here.
        return when (this) {
            INSTRUCTION -> if (many) localized("instruções para a IA", "instructions to the AI") else localized("instrução para a IA", "instruction to the AI")
            ROLE_MARKER -> if (many) localized("marcadores de papel falsos", "fake role markers") else localized("marcador de papel falso", "fake role marker")
            PROMPT_LEAK -> if (many) localized("pedidos de revelar o prompt", "requests to reveal the prompt") else localized("pedido de revelar o prompt", "request to reveal the prompt")
            EXFILTRATION -> if (many) localized("pedidos de enviar dados", "requests to send data out") else localized("pedido de enviar dados", "request to send data out")
            HIDDEN_TEXT -> if (many) localized("caracteres invisíveis", "hidden characters") else localized("caractere invisível", "hidden character")
        }
    }

    /**
     * Labels differ from enum names (ROLE_MARKER is "ROLE"), so look a label up with byLabel, not
     * valueOf; an unknown label gives null.
     */
    companion object {
        /** The kind a [label] names, or null if none matches. */
        fun byLabel(label: String): InjectionKind? = entries.firstOrNull { it.label == label }
    }
}
