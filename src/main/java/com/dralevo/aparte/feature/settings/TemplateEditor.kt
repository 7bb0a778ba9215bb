package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.TemplateDemos
import com.dralevo.aparte.ai.skills.TemplateLibrary

/**
 * State of one open template editor.
 */
data class TemplateEditor(
    val originalId: String?,
    val text: String,
    val problems: List<String> = emptyList(),
    /** The text the editor opened with; compared against [text] for [dirty]. */
    val original: String = text,
    /** Demo of the built-in template the text names, if any. */
    val builtIn: String? = TemplateDemos.builtIn.of(TemplateLibrary.name(text)),
    val generated: String? = null,
    /** The text the [generated] demo was made from. */
    val demoSource: String? = null,
    val generating: Boolean = false,
    val failed: Boolean = false,
) {
    /** Whether the text differs from what the editor opened with. */
    val dirty: Boolean
        get() = text != original

    /**
     * Read from the current text each time, so after a copy that changes text it can differ from
     * the name [builtIn] was looked up by when the editor was built.
     */
    val name: String?
        get() = TemplateLibrary.name(text)

    /** The built-in demo, else the generated one. */
    val demo: String?
        get() = builtIn ?: generated

    /** A generated demo whose source no longer matches the current text. */
    val stale: Boolean
        get() = builtIn == null && generated != null &&
            TemplateLibrary.fingerprint(demoSource ?: "") !=
            TemplateLibrary.fingerprint(text)
}
