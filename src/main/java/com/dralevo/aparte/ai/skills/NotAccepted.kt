package com.dralevo.aparte.ai.skills

/**
 * Thrown when a connection is used before the user consented to it.
 */
class NotAccepted(connection: String) :
    IllegalStateException("connection $connection has no consent")
