package com.dralevo.aparte.feature.subscription

/** Which surface opened the pane. */
enum class PaywallEntry { FIRST_USE, MENU, SETTINGS, NOTICE, BLOCKED }
