package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AuditCategory

/**
 * Line icons as SVG path data; [Companion.of] maps each [AuditCategory] to one.
 */
enum class AuditIcon(val path: String) {
  // Bars: the overview.
  OVERVIEW("M4 13h4v7H4zM10 8h4v12h-4zM16 4h4v16h-4z"),

  // List: every entry.
  ALL("M8 6h12M8 12h12M8 18h12M4 6h.01M4 12h.01M4 18h.01"),

  // Sparkle: AI.
  AI("M12 3l1.8 5.2L19 10l-5.2 1.8L12 17l-1.8-5.2L5 10l5.2-1.8z"),

  // Globe: network.
  NETWORK(
    "M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18zM3 12h18M12 3c2.5 2.7 3.7 5.7 3.7 9s-1.2 6.3-3.7 9c-2.5-2.7-3.7-5.7-3.7-9S9.5 5.7 12 3z",
  ),

  // Magic wand: AI actions.
  ACTIONS("M5 19L15 9M14 4v3M18.5 5.5l-2 2M20 10h-3"),

  // Microphone.
  MICROPHONE("M12 3a3 3 0 0 0-3 3v6a3 3 0 0 0 6 0V6a3 3 0 0 0-3-3zM5 11a7 7 0 0 0 14 0M12 18v3"),

  // Key: accounts.
  ACCOUNTS("M8 15a4 4 0 1 1 0-8 4 4 0 0 1 0 8zM11 11h10M17 11v4M21 11v3"),

  // Warning triangle with an exclamation: suspicious activity.
  SUSPICIOUS("M12 4 2.8 20h18.4zM12 10v4M12 17.2v.1"),

  // Padlock: security.
  SECURITY("M7 11V8a5 5 0 0 1 10 0v3M6 11h12v9H6z"),

  // Cloud: sync.
  SYNC("M7 18h10a4 4 0 0 0 .7-7.9A6 6 0 0 0 6.2 9.6 4.2 4.2 0 0 0 7 18z"),

  // Line chart: usage stats.
  USAGE("M4 19h16M6 15l4-4 3 3 5-6"),

  // Page with a folded corner: files.
  FILES("M7 3h7l5 5v13H7zM14 3v5h5"),

  // Tray and down-arrow: downloads.
  DOWNLOADS("M12 4v11M7 10l5 5 5-5M5 20h14"),

  // Shopping bag: purchases.
  PURCHASES("M6 8h12l-1 12H7zM9 8a3 3 0 0 1 6 0"),

  // Shield: permissions.
  PERMISSIONS("M12 3l7 3v5c0 4.5-3 8-7 10-4-2-7-5.5-7-10V6z"),

  // Circle with a check: the audit's own entries.
  SELF("M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18zM8 12l3 3 5-5"),

  // Book: prompts.
  PROMPTS("M5 4h9a3 3 0 0 1 3 3v13H8a3 3 0 0 1-3-3zM17 17H8a3 3 0 0 0-3 3"),

  // Lightning.
  BOLT("M13 3L5 14h6l-1 7 8-11h-6z"),

  // Head and shoulders: identity.
  PERSON("M12 12a4 4 0 1 0 0-8 4 4 0 0 0 0 8zM4 21a8 8 0 0 1 16 0"),

  // Check.
  CHECK("M5 12.5l4.5 4.5L19 7.5"),

  // Eye with a slash: the hidden-label mode toggle.
  HIDDEN("M3 12s3.5-6 9-6 9 6 9 6-3.5 6-9 6-9-6-9-6zM4 4l16 16"),

  // X: close.
  CLOSE("M6 6l12 12M18 6L6 18"),

  // Paperclip: attach context.
  ATTACH("M20 11.5l-8.2 8.2a5 5 0 0 1-7.1-7.1l8.5-8.5a3.3 3.3 0 0 1 4.7 4.7l-8.5 8.5a1.7 1.7 0 0 1-2.4-2.4l7.8-7.8"),

  // Arrow up: send.
  SEND("M12 19V5M6 11l6-6 6 6"),

  // Magnifier with a check: the audit.
  AUDIT("M10 17a7 7 0 1 1 0-14 7 7 0 0 1 0 14zM15 15l6 6M7 10l2 2 4-4"),

  // Page: a note.
  NOTE("M7 3h7l5 5v13H7zM14 3v5h5"),

  // Folder.
  FOLDER("M3 7a2 2 0 0 1 2-2h4l2 2h8a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2z");

  /**
   * Only fourteen icons are reachable from a category; OVERVIEW, ALL, PROMPTS, BOLT, CHECK and the
   * rest are picked by name.
   */
  companion object {
    /**
     * There is no else branch, so this when must be exhaustive: adding an AuditCategory stops
     * compilation until it is mapped here.
     */
    fun of(category: AuditCategory): AuditIcon = when (category) {
      AuditCategory.AI -> AI
      AuditCategory.NETWORK -> NETWORK
      AuditCategory.AI_ACTIONS -> ACTIONS
      AuditCategory.MICROPHONE -> MICROPHONE
      AuditCategory.ACCOUNTS -> ACCOUNTS
      AuditCategory.SUSPICIOUS -> SUSPICIOUS
      // The ledger's own entries get SELF, the circled check, not the AUDIT magnifier, which no
      // category maps to.
      AuditCategory.AUDIT -> SELF
      AuditCategory.SECURITY -> SECURITY
      AuditCategory.SYNC -> SYNC
      AuditCategory.USAGE -> USAGE
      // FILES has the same path data as NOTE, so both draw the same folded page.
      AuditCategory.FILES -> FILES
      AuditCategory.DOWNLOADS -> DOWNLOADS
      AuditCategory.PURCHASES -> PURCHASES
      AuditCategory.PERMISSIONS -> PERMISSIONS
    }
  }
}
