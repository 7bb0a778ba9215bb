/*
 * Holds the fixed tags of the subscription settings section and its controls as compile-time
 * constants, all under the subscriptionSettings. prefix.
 */
package com.dralevo.aparte.feature.subscription

/** Tags of the subscription settings section. */
object SubscriptionSettingsTags {
  /**
   * All thirteen values differ only in the suffix after the prefix, so a repeated suffix would
   * make two tags equal.
   */
  const val SECTION = "subscriptionSettings.section"
  const val PLAN = "subscriptionSettings.plan"
  const val STATUS = "subscriptionSettings.status"
  const val NEXT = "subscriptionSettings.next"
  const val WARNING = "subscriptionSettings.warning"
  const val ACTION = "subscriptionSettings.action"
  const val PLANS = "subscriptionSettings.plans"
  const val RESTORE = "subscriptionSettings.restore"
  const val NOTE = "subscriptionSettings.note"
  const val KEY = "subscriptionSettings.key"
  const val ACTIVATE = "subscriptionSettings.activate"
  const val DEACTIVATE = "subscriptionSettings.deactivate"
  const val LICENSE = "subscriptionSettings.license"
}
