package com.dralevo.aparte.ai.skills

/** Gives no text for any value. */
internal class MemoryLearningAction1 {
  /**
   * Returns null for every value, zero and negative ones included.
   */
  suspend operator fun invoke(
    value: Long
  ): String? = null
}
