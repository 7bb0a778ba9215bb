package com.dralevo.aparte.feature.settings

/**
 * The settings window's sections, in sidebar order. A section with a [parent] is reached from
 * that parent's page (the AI hub's links, a template group, About's credits) and shows a back
 * button; the sidebar lists the top-level ones.
 */
enum class SettingsSection(val parent: SettingsSection? = null) {
    RECORDING,
    PERMISSIONS,
    SPEECH_MODELS,
    AI,
    PROVIDERS(AI),
    SKILLS(AI),
    TYPES(AI),
    AGENTS(AI),
    INSIGHTS(AI),
    MEMORY(AI),
    NOTE_TEMPLATES(AI),
    NOTE_TEMPLATE_GROUP(NOTE_TEMPLATES),
    ACCOUNTS,
    SUBSCRIPTION,
    PRIVACY,
    AUDIT,
    SECURITY,
    ABOUT,
    CREDITS(ABOUT),
    ;

    /** The top-level section this one sits under (itself when it has no parent). */
    val root: SettingsSection get() = parent?.root ?: this

    /** The sections whose parent is this one, in order. */
    val children: List<SettingsSection> get() = entries.filter { it.parent == this }

    companion object {
        /** The sidebar's rows: every top-level section. */
        val sidebar: List<SettingsSection> get() = entries.filter { it.parent == null }

        /** The sections this build hides: accounts while no one is signed in, and the subscription and audit pages where they aren't offered. */
        fun hidden(signedIn: Boolean, subscription: Boolean, audit: Boolean): Set<SettingsSection> =
            setOfNotNull(if (!signedIn) ACCOUNTS else null, if (!subscription) SUBSCRIPTION else null, if (!audit) AUDIT else null)
    }
}
