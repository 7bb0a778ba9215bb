package com.dralevo.aparte.feature.notes

/** Modo do corpo da nota: renderizado ou o texto puro. */
enum class NoteMode { PREVIEW, CODE }
