/*
 * Decides, from one Segment, whether insight generation should fire.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.model.Segment

/** A generation trigger. */
interface InsightTrigger {
    fun fires(segment: Segment): Boolean
}
