@file:JvmName("MeasureReporterKt")

package com.dralevo.aparte.app.desktop

/** Prints the text and flushes stdout at once. */
fun printNow(text: String) {
    print(text)
    // Flush so a piped reader sees each line at once.
    System.out.flush()
}
