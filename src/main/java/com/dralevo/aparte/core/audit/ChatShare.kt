package com.dralevo.aparte.core.audit

/** How much a chat transmission shares; unknown keys fall back to [ATTACHED]. */
enum class ChatShare(val key: String) {
  METADATA("metadata"),

  ATTACHED("attached"),
  ;

  companion object {
    /**
     * Null or unrecognised keys yield ATTACHED, never METADATA.
     */
    fun of(key: String?): ChatShare = entries.firstOrNull { it.key == key } ?: ATTACHED
  }
}
