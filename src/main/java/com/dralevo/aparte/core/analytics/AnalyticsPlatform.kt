/*
 * Names the five operating systems, each usable as an AnalyticsId.
 */
package com.dralevo.aparte.core.analytics

enum class AnalyticsPlatform : AnalyticsId { MACOS, WINDOWS, LINUX, IOS, ANDROID }
