package com.dralevo.aparte.core.firebase

/**
 * Error raised by a Firebase call. [status] is the HTTP status, or null
 * when there is none.
 */
class FirebaseException(message: String, val status: Int? = null) : Exception(message)
