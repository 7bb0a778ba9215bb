/*
 * Build kinds, DEV or PACKAGED, usable as an AnalyticsId.
 */
package com.dralevo.aparte.core.analytics

enum class BuildType : AnalyticsId { DEV, PACKAGED }
