package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.MemoryLearning

/**
 * Unlike the scope-based lookups, this holds one MemoryLearning instance fixed at construction.
 */
private class MemoryNotedAction(private val learning: MemoryLearning) : suspend (Long, String) -> Unit {
    override suspend operator fun invoke(id: Long, before: String) {
        learning.noted(id, before)
    }
}
