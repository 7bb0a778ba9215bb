package com.dralevo.aparte.app.desktop.prototype

/** A reply the host can give to one `PrepStep` of the pre-call flow. */
internal enum class PrepReply { SKIP, STOP, CONTINUE, SAVE_CONTEXT, EDIT_CONTEXT, PREPARE, NOT_NOW, SAVE_PREP, REDO_PREP, START }
