package com.dralevo.aparte.app.desktop.fake

/**
 * Stages the [FakeShot]s: [show] sets a shot up, [leave] undoes what it left behind.
 */
interface FakeShotStage {
    /**
     * @return the texts the shot produced.
     */
    suspend fun show(shot: FakeShot): List<String>

    /** Restores the state the shot left; does nothing by default. */
    suspend fun leave(shot: FakeShot) {}
}
