package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.UserMemory

/** Loads the user memory. */
internal suspend fun loadUserMemory(memory: UserMemory) {
    // Suspends until loading finishes, and any failure reaches the caller.
    memory.load()
}
