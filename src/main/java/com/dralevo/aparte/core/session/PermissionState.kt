package com.dralevo.aparte.core.session

/** What the checklist shows. [UNKNOWN] only ever appears for system audio. */
enum class PermissionState {
    NOT_ASKED,
    GRANTED,
    DENIED,
    /**
     * Never returned by of(); only systemAudio() produces it.
     */
    UNKNOWN;

    companion object {
        /**
         * The when has no else, so adding a PermissionStatus value fails to compile here until it
         * is mapped.
         */
        fun of(status: PermissionStatus): PermissionState = when (status) {
            PermissionStatus.NOT_DETERMINED -> NOT_ASKED
            PermissionStatus.GRANTED -> GRANTED
            PermissionStatus.DENIED -> DENIED
        }

        /**
         * System-audio state is inferred from behavior rather than queried:
         * GRANTED once remote audio was [heard], UNKNOWN if access was [asked]
         * but nothing has been heard yet, NOT_ASKED otherwise.
         */
        fun systemAudio(asked: Boolean, heard: Boolean): PermissionState =
            if (heard) GRANTED else if (asked) UNKNOWN else NOT_ASKED
    }
}
