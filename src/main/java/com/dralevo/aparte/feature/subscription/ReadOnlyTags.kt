/*
 * Holds fixed string tags for the read-only notice, banner and balloon; each button's tag is its
 * surface's tag plus a dotted suffix.
 */
package com.dralevo.aparte.feature.subscription

/** Os tags do modo apenas-leitura, num lugar só. */
object ReadOnlyTags {
    const val NOTICE = "readOnly.notice"
    const val NOTICE_PLANS = "readOnly.notice.plans"
    const val BANNER = "readOnly.banner"
    const val BANNER_PLANS = "readOnly.banner.plans"
    const val BALLOON = "readOnly.balloon"
    const val BALLOON_PLANS = "readOnly.balloon.plans"
    const val BALLOON_CLOSE = "readOnly.balloon.close"
}
