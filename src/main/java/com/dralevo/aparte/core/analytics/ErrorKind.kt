/*
 * Declares a fixed set of error kind constants, each also an AnalyticsId.
 */
package com.dralevo.aparte.core.analytics

/**
 * Renaming or reordering these constants changes the values that name() and ordinal return for
 * them.
 */
enum class ErrorKind : AnalyticsId {
    UNEXPECTED,
    NETWORK,
    NOT_ENTITLED,
    NO_ACCOUNT,
    RESTRICTED,
    UNAVAILABLE,
    ACCOUNT_CHANGED,
    OTHER_ACCOUNT,
    CLOUD_DELETED,
    QUOTA,
    INCOMPLETE,
    LOCKED,
    NO_KEY,
    KEY_REFUSED,
    NOT_A_FILE,
    DAMAGED,
    WRONG_PASSWORD,
    BIOMETRY,
    INVALID_KEY,
    INVALID_URL,
    NO_MODELS,
    UNREACHABLE,
    NO_PAYMENTS,
    SILENT_AUDIO,
    PERMISSION_DENIED,
    DEVICE_LOST,
    UNKNOWN_COMMAND,
    INVALID_INPUT;
}
