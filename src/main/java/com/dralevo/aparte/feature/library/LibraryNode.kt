package com.dralevo.aparte.feature.library

/**
 * One visible row in the library tree.
 *
 * The tree is flattened to a plain list; each item carries its own indentation.
 */
sealed interface LibraryNode {
    /**
     * Keys must be unique across the whole flattened list; the kind prefixes keep headings,
     * folders and items apart.
     */
    val key: String

    /** A section heading. */
    data class Heading(
        val title: String,
    ) : LibraryNode {
        /**
         * Two headings with the same title would share a key.
         */
        override val key get() = "section-$title"
    }

    /** A folder row. */
    data class Folder(
        val header: GroupHeader,
    ) : LibraryNode {
        override val key get() = "group-${header.id}"
    }

    /** An item, indented to its nesting [depth]. */
    data class Item(
        val entry: LibraryEntry,
        val depth: Int = 0,
    ) : LibraryNode {
        /**
         * An item takes its entry's key, whatever its depth.
         */
        override val key get() = entry.key
    }
}
