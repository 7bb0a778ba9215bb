/*
 * Holds one compile-time string tag for each onboarding element. All values are distinct and begin
 * with "onboarding", so no two of these elements share a tag.
 */
package com.dralevo.aparte.feature.onboarding

/** Identifiers for elements of the onboarding screen. */
internal object OnboardingTags {
    const val PANE = "onboarding"
    const val STEPS = "onboarding-steps"
    const val PROGRESS = "onboarding-progress"
    const val PREPARING = "onboarding-preparing"
    const val ENGINE = "onboarding-engine"
    const val LANGUAGE = "onboarding-language"
    const val SKIP_PIN = "onboarding-skip-pin"
    const val CREATE_PIN = "onboarding-create-pin"
    const val WAITLIST = "onboarding-waitlist"
}
