package com.dralevo.aparte.feature.onboarding

/**
 * The first-run flow, in order.
 *
 * The persisted value is the enum's *name*. Restoring by name and mapping retired names to
 * a current step lands on a real step.
 */
enum class OnboardingStep {
    /**
     * Declaration order is the flow order, and names are persisted, so renaming a step makes
     * restore return null for it unless the old name joins RETIRED.
     */
    WELCOME, SECURITY, PERMISSIONS, MODELS, PROVIDER, BETA, PLANS;

    companion object {
        /** Step names that no longer exist; [restore] maps them to [PERMISSIONS]. */
        private val RETIRED = setOf("MICROPHONE", "USAGE")

        /**
         * Maps a *stored* name to the step to resume on: a retired name resumes on [PERMISSIONS],
         * an unknown name gives null.
         */
        fun restore(saved: String?): OnboardingStep? =
            if (saved in RETIRED) PERMISSIONS else entries.firstOrNull { it.name == saved }

        /** The steps the flow shows: [PLANS] only with [plans], [MODELS] unless [skipModels], [BETA] only with [beta]. */
        fun visible(plans: Boolean, skipModels: Boolean, beta: Boolean = false) = entries.filter {
            // Filtering keeps declaration order, so plans=false, skipModels=true gives WELCOME,
            // SECURITY, PERMISSIONS, PROVIDER.
            when (it) {
                PLANS -> plans
                MODELS -> !skipModels
                BETA -> beta
                else -> true
            }
        }
    }
}
