package com.dralevo.aparte.ui.designsystem

/**
 * Stable automation tags for sheet parts, used to locate the body and the
 * action row.
 */
object SheetTags {
  /**
   * Anything locating sheet parts matches these exact strings, so changing one breaks those
   * lookups.
   */
  const val BODY = "sheet-body"
  const val ACTIONS = "sheet-actions"
}
