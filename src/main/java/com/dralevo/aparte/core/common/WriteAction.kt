package com.dralevo.aparte.core.common

/**
 * The kind of write that was attempted, so a refusal can name it.
 */
enum class WriteAction {
  CREATE,

  /**
   * The default action for allows.
   */
  EDIT,

  RECORD,

  IMPORT,

  AI,
}
