/*
 * Defines six renewal states as a plain enum with no extra data.
 */
package com.dralevo.aparte.licensing

enum class RenewalState { SUBSCRIBED, GRACE, RETRY, EXPIRED, REVOKED, UNKNOWN }
