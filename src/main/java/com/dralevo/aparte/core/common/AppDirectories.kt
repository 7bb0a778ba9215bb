package com.dralevo.aparte.core.common

import java.io.File

/**
 * Where the application keeps its data and models. This only names paths; it never creates
 * directories, so it is safe to construct anywhere, including tests pointed at a temp directory.
 */
class AppDirectories(
    /** The data root, e.g. `~/Library/Application Support/Aparte`. */
    val data: File,
    /** On-device models. */
    val models: File = File(data, "models"),
) {
    /** The SQLite database file. */
    val database: File get() = File(data, "aparte.db")

    /** The audit database file. */
    val audit: File get() = File(data, "audit.db")

    /** Skill markdown files, editable by the user. */
    val skills: File get() = File(data, "skills")

    /** Meeting-type markdown files, editable by the user. */
    val meetingTypes: File get() = File(data, "meeting-types")

    /** Durable memory as markdown files. */
    val memory: File get() = File(data, "memory")

    /** Scratch space for editing. */
    val editing: File get() = File(data, "editing")

    /** Per-meeting markdown notebooks. */
    val notes: File get() = File(data, "notes")

    /** User-editable notebook templates. Ordinary markdown files, not database rows. */
    val noteTemplates: File get() = File(data, "note-templates")

    /**
     * The system properties are read as default arguments at call time. Tests can pass their own
     * property and home instead of setting globals.
     */
    companion object {
        /** System property naming the data root. */
        const val DATA_PROPERTY = "aparte.data.dir"

        /**
         * `-Daparte.data.dir=/tmp/Aparte` wins over the default; a null or blank property falls
         * back to [default].
         */
        fun fromSystem(
            property: String? = System.getProperty(DATA_PROPERTY),
            home: String = System.getProperty("user.home"),
        ): AppDirectories = AppDirectories(
            if (property.isNullOrBlank()) default(home) else File(property),
        )

        // For home "/Users/ana", this gives "/Users/ana/Library/Application Support/Aparte".
        fun default(home: String = System.getProperty("user.home")): File =
            File(home, "Library/Application Support/Aparte")
    }
}
