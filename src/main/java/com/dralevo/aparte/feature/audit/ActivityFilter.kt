package com.dralevo.aparte.feature.audit

/** Filter options for the activity pane. */
enum class ActivityFilter { ALL, ACTIONS, ALERTS }
