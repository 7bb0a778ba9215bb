/*
 * Maps each on-device availability state to its own readiness message and holds fixed error texts
 * for the Apple Intelligence backend. Every text goes through localized with a Portuguese and an
 * English version. The properties are getters, so localized runs on each read rather than once
 * when the object is first loaded.
 */
package com.dralevo.aparte.ai.llm

import com.dralevo.aparte.core.common.localized

/**
 * User-facing messages for the Apple Intelligence backend. The readiness text is derived from
 * [OnDeviceAvailability], so each reason gets its own guidance.
 */
object AppleIntelligenceStrings {

    /** Model name; not localised. */
    const val MODEL = "Apple Intelligence"

    /**
     * The when has no else branch, so each availability state must be listed here for the code to
     * compile, and a new state forces a new message.
     */
    fun unavailable(availability: OnDeviceAvailability): String = when (availability) {
        // An available model needs no message.
        OnDeviceAvailability.AVAILABLE -> ""
        OnDeviceAvailability.DEVICE_NOT_ELIGIBLE -> localized(
            pt = "Este Mac não tem o Apple Intelligence.",
            en = "This Mac doesn't support Apple Intelligence.",
        )
        OnDeviceAvailability.NOT_ENABLED -> localized(
            pt = "Ligue o Apple Intelligence em Ajustes do Sistema › Apple Intelligence e Siri.",
            en = "Turn on Apple Intelligence in System Settings › Apple Intelligence & Siri.",
        )
        // This case tells the user to retry later because the model is still downloading.
        OnDeviceAvailability.MODEL_NOT_READY -> localized(
            pt = "O modelo do Apple Intelligence ainda está sendo baixado pelo macOS. Tente de novo mais tarde.",
            en = "macOS is still downloading the Apple Intelligence model. Try again later.",
        )
        // Both language versions name the minimum macOS version, so they must change together.
        OnDeviceAvailability.OLD_SYSTEM -> localized(
            pt = "O Apple Intelligence no app pede o macOS 26 ou mais novo.",
            en = "Apple Intelligence in the app needs macOS 26 or later.",
        )
        // Unlike the states above it, this text offers the user no action to take.
        OnDeviceAvailability.UNKNOWN -> localized(
            pt = "O Apple Intelligence não está disponível.",
            en = "Apple Intelligence isn't available.",
        )
    }

    /** Shown when a request is too long for the on-device model. */
    val TOO_LONG: String get() = localized(
        pt = "Pedido grande demais para o Apple Intelligence, que lê pouco texto de cada vez. Use um trecho menor ou outro modelo.",
        en = "Request too long for Apple Intelligence, which reads little text at a time. Use a shorter excerpt or another model.",
    )

    /** Shown when the model does not support the language. */
    val LANGUAGE: String get() = localized(
        pt = "O Apple Intelligence ainda não fala este idioma.",
        en = "Apple Intelligence doesn't support this language yet.",
    )

    /** Shown when the model stopped answering. */
    val STALLED: String get() = localized(
        pt = "O Apple Intelligence parou de responder. Tente de novo em instantes.",
        en = "Apple Intelligence stopped answering. Try again in a moment.",
    )

    val BUSY: String get() = localized(
        pt = "O Apple Intelligence está ocupado. Tente de novo em instantes.",
        en = "Apple Intelligence is busy. Try again shortly.",
    )

    /**
     * Unlike the MODEL_NOT_READY text, this one gives neither the download cause nor advice to
     * retry.
     */
    val NOT_READY: String get() = localized(
        pt = "O modelo do Apple Intelligence não está pronto.",
        en = "The Apple Intelligence model isn't ready.",
    )

    /**
     * Covers both AttachmentKind values, IMAGE and PDF.
     */
    val NO_FILES: String get() = localized(
        pt = "O Apple Intelligence não lê imagens nem PDFs.",
        en = "Apple Intelligence can't read images or PDFs.",
    )

    /**
     * Carries no cause or advice, unlike the more specific messages above.
     */
    val FAILED: String get() = localized(
        pt = "O Apple Intelligence não conseguiu responder.",
        en = "Apple Intelligence couldn't answer.",
    )
}
