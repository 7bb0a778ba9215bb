package com.dralevo.aparte.feature.audit

/** Filter over network calls: all, AI, or other. */
enum class NetworkFilter { ALL, AI, OTHER }
