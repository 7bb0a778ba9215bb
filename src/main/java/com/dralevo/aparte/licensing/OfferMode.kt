package com.dralevo.aparte.licensing

/** How an introductory offer is charged. */
enum class OfferMode {
    /** Free for the offer's period. */
    FREE_TRIAL,

    /** A discount repeated over several periods. */
    PAY_AS_YOU_GO,

    /** A discount paid once, up front, for a fixed stretch. */
    PAY_UP_FRONT,

    /**
     * FakeStoreGate never builds this. All its offers are FREE_TRIAL.
     */
    OTHER,
}
