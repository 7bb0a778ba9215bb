package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AiCall

/** The AI tab reads newest first. */
private class AiCallNewestFirst : Comparator<AiCall> {
    /**
     * Comparing b against a sorts descending by entry time, so later calls come first.
     */
    override fun compare(
        a: AiCall,
        b: AiCall,
    ) = b.entry.at.compareTo(a.entry.at)
}
