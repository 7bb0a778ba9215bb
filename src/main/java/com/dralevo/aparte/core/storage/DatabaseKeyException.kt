package com.dralevo.aparte.core.storage

/** The notebook database does not open with the key it was given, or did not come out encrypted. */
class DatabaseKeyException(message: String, cause: Throwable? = null) : Exception(message, cause)
