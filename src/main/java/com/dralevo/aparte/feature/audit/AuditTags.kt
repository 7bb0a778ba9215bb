/*
 * Gathers the fixed tag strings that the audit screens attach to their elements, so the layouts
 * and their tests match on one shared spelling. Every value begins with "audit-". The two
 * functions build tags for elements that repeat, one per category key or one per destination host.
 */
package com.dralevo.aparte.feature.audit

/** Every testTag in the audit log. */
object AuditTags {
  /**
   * Root of the settings section; ENABLED through ERASE tag the controls inside it.
   */
  const val SECTION = "audit-settings"
  const val ENABLED = "audit-enabled"
  const val OPEN = "audit-open"
  const val CHECK = "audit-check"
  const val INTEGRITY = "audit-integrity"
  const val USAGE = "audit-usage"
  const val ERASE = "audit-erase"

  /**
   * WINDOW through WINDOW_EXPORT belong to the audit log window rather than to the settings
   * section.
   */
  const val WINDOW = "audit-window"
  const val LIST = "audit-list"
  const val DETAIL = "audit-detail"
  const val PROMPTS = "audit-prompts"
  const val NETWORK = "audit-network"
  const val CHAT = "audit-chat"
  const val SELECTION = "audit-selection"

  const val COPY_BLOCK = "audit-copy-block"

  const val CHAT_NOTICE = "audit-chat-notice"

  const val CHAT_FIELD = "audit-chat-field"

  const val CHAT_CITATION = "audit-chat-citation"
  const val PROMPT = "audit-prompt"
  const val SEARCH = "audit-search"
  const val ASK = "audit-ask"
  const val WINDOW_EXPORT = "audit-window-export"

  const val NAVIGATION = "audit-navigation"
  const val BACK = "audit-back"
  const val FORWARD = "audit-forward"
  const val OVERVIEW = "audit-overview"
  const val FILTER = "audit-filter"
  const val CHAT_CLOSE = "audit-chat-close"
  const val CHAT_SEND = "audit-chat-send"
  const val CHAT_MODEL = "audit-chat-model"
  const val CHAT_SHARE = "audit-chat-share"
  const val STATS = "audit-stats"

  const val DESTINATIONS = "audit-destinations"

  const val FOLDER_MEMORY = "audit-folder-memory"
  const val FOLDER_MEMORY_DETAIL = "audit-folder-memory-detail"
  const val FOLDER_MEMORY_AGAIN = "audit-folder-memory-again"
  const val FOLDER_MEMORY_UNDO = "audit-folder-memory-undo"

  const val NAV_FOLDERS = "audit-nav-folders"

  const val ENCRYPT = "audit-encrypt"
  const val PASSPHRASE = "audit-passphrase"
  const val EXPORT = "audit-export"
  const val OPEN_EXPORT = "audit-open-export"
  const val EXPORT_RESULT = "audit-export-result"
  /**
   * Appends the key unchanged, so key "ai" gives "audit-category-ai"; distinct keys give distinct
   * tags.
   */
  fun category(key: String) = "audit-category-$key"

  /**
   * Appends the host as given, with no escaping, so host "h" gives "audit-destination-h".
   */
  fun destination(host: String) = "audit-destination-$host"

  const val BLOCK = "audit-block"
}
