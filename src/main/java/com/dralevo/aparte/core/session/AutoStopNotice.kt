package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.EndReason

/**
 * A pending automatic stop.
 *
 * @property reason Why the session ends.
 * @property remainingMs Time left until it does, in milliseconds.
 */
data class AutoStopNotice(
    val reason: EndReason,
    val remainingMs: Long,
)
