package com.dralevo.aparte.feature.subscription

/** Which of the five moments the opening state selects. */
enum class PaywallMoment { FIRST_USE, TRIAL_ENDING, READ_ONLY, MENU, SUBSCRIBER }
