package com.dralevo.aparte.core.firebase

/**
 * A Firebase Installation: its id ([fid]) paired with its [token].
 */
data class Installation(val fid: String, val token: String)
