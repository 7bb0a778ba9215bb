package com.dralevo.aparte.ai.llm

/** Availability of the on-device model, by the integer code the bridge reports. */
enum class OnDeviceAvailability(val code: Int) {
    AVAILABLE(0),
    DEVICE_NOT_ELIGIBLE(1),
    NOT_ENABLED(2),
    MODEL_NOT_READY(3),
    OLD_SYSTEM(4),
    UNKNOWN(5);

    companion object {
        /**
         * Any code without an entry, negative ones included, maps to UNKNOWN instead of failing.
         */
        fun of(code: Int): OnDeviceAvailability =
            entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
