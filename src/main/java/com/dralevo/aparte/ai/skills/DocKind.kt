package com.dralevo.aparte.ai.skills

/** What kind of document is being edited. */
enum class DocKind { TYPE, SKILL, ASSISTANT, NOTE, TEMPLATE, MEMORY, AGENT }
