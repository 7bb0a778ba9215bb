package com.dralevo.aparte.feature.notes

/** What a print is handed over with: the title and the rendered HTML. */
data class PrintDocument(val title: String, val html: String)
