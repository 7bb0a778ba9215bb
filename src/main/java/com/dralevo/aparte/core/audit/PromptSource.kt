package com.dralevo.aparte.core.audit

/** Provider of the prompt list the audit view shows. */
fun interface PromptSource {

    /** The full prompt list. */
    fun prompts(): List<PromptInfo>

    /**
     * Eight hex chars keep only 32 bits of the hash, so different texts can share a version.
     */
    companion object {
        /** A source with no prompts. */
        val NONE: PromptSource = PromptSource { emptyList() }

        private const val VERSION = 8

        /** First 8 hex chars of SHA-256(text). */
        fun version(text: String): String = sha256Hex(text).take(8)

    }
}
