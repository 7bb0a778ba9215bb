package com.dralevo.aparte.core.secrets.vault

/** Argon2id cost parameters. */
public data class PinCost(val memoryKiB: Int, val iterations: Int, val parallelism: Int) {
    public companion object {
        /**
         * 262144 KiB is 256 MiB, with 3 passes on 1 lane.
         */
        public val DEFAULT: PinCost = PinCost(262144, 3, 1)

        /** Minimal cost, fast to derive. */
        public val TEST: PinCost = PinCost(1024, 1, 1)
    }
}
