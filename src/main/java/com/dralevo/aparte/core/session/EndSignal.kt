package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.EndReason

/** An end-of-meeting decision: the moment the session went quiet ([atMs]) and the
 *  [reason]. */
data class EndSignal(val reason: EndReason, val atMs: Long)
