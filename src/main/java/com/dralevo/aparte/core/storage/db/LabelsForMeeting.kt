/*
 * Immutable row value in which message_id and pages may be null and the other fields never are.
 */
package com.dralevo.aparte.core.storage.db

data class LabelsForMeeting(
  val id: Long,
  val message_id: Long?,
  val name: String,
  val kind: String,
  val pages: Long?,
  val ocr_pages: Long,
  val hidden: Long,
  val cut: Long,
  val send_image: Long,
)
