/*
 * Distinct string constants, each starting with "assist-" and each naming one part of the assist
 * surface. As const val, they are compile-time constants inlined where they are used.
 */
package com.dralevo.aparte.feature.settings

/** Tags for the assist surface. */
object AssistTags {
    const val MODE = "assist-mode"
    const val PREVIEW = "assist-preview"
    const val DEMO = "assist-demo"
    const val DEMO_ACTION = "assist-demo-action"
    const val CHAT = "assist-chat"
    const val ENTRY = "assist-entry"
    const val INPUT = "assist-input"
    const val SEND = "assist-send"
    const val STOP = "assist-stop"
    const val UNDO = "assist-undo"
    const val MODEL = "assist-model"
    const val NO_PROVIDER = "assist-no-provider"
    const val DISCARD = "assist-discard"
    const val COPY = "assist-copy"
}
