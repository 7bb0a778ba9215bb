package com.dralevo.aparte.core.documents

/** Which parser opens a file. */
enum class FileKind(val label: String) {
    /**
     * TEXT also covers json, yaml, xml and log files.
     */
    TEXT("text"),
    CSV("csv"),
    RTF("rtf"),
    DOCX("docx"),
    DOC("doc"),
    PDF("pdf"),
    IMAGE("image"),
}
