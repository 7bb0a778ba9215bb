/*
 * Five PIN strength grades, ordered from weakest to strongest.
 */
package com.dralevo.aparte.core.secrets

enum class PinLevel { VERY_WEAK, WEAK, FAIR, STRONG, VERY_STRONG }
