/*
 * Single-method callback that ReviewPrompt invokes to ask for a review.
 */
package com.dralevo.aparte.licensing

fun interface ReviewRequester {
    fun request()
}
