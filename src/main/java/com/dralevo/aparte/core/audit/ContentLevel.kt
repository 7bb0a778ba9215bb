package com.dralevo.aparte.core.audit

enum class ContentLevel(val key: String) {
  /** The full content. */
  FULL("full"),
  /** Metadata only, without the content. */
  METADATA("metadata"),
  ;

  companion object {
    /**
     * Null or unrecognised keys yield FULL.
     */
    fun of(key: String?): ContentLevel = entries.firstOrNull { it.key == key } ?: FULL
  }
}
