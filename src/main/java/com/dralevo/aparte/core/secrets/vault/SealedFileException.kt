package com.dralevo.aparte.core.secrets.vault

import java.io.IOException

/** A sealed file that does not open: not sealed, cut short, changed, or sealed under another key. */
class SealedFileException(message: String, cause: Throwable? = null) : IOException(message, cause)
