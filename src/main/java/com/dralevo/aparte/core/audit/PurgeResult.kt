package com.dralevo.aparte.core.audit

/** What one purge pass removed. [changed] is false when nothing was cleared
 *  or deleted. */
data class PurgeResult(
    val clearedBodies: Int = 0,
    val deletedEvents: Int = 0,
    val freedBytes: Long = 0,
) {
    /**
     * freedBytes is ignored here, so bytes alone never make a pass count as changed.
     */
    val changed: Boolean get() = clearedBodies > 0 || deletedEvents > 0
}
