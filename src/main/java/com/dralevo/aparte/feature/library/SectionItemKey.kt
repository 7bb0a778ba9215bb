/*
 * Holds a private key function that yields null for every item.
 */
package com.dralevo.aparte.feature.library

/**
 * The argument is ignored, so no item gets its own key.
 */
private val SectionItemKey: (Any) -> Any? = { _ -> null }
