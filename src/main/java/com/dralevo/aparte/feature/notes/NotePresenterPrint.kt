package com.dralevo.aparte.feature.notes

/** Print [document] on [device]. */
internal suspend fun NotePresenter.print(
    device: NotePrinter,
    document: PrintDocument,
) {
    // Any failure from the device reaches the caller, since nothing is caught here.
    device.print(document)
}
