package com.dralevo.aparte.feature.subscription

/**
 * The texts of the paywall screen for one [moment], gathered in one value: title, plan
 * cards, summary, fine print, buttons, an optional note and the confirmation texts.
 */
data class PaywallTexts(
  val moment: PaywallMoment,
  val title: String,
  val subtitle: String,
  val cards: List<PlanCard>,
  val summary: String,
  val fine: String,
  val cta: String,
  val close: String,
  /** An optional extra line; null when there is nothing to add. */
  val note: String?,
  /** The status line shown once the flow has completed. */
  val done: String,
  val doneButton: String,
)
