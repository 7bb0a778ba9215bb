package com.dralevo.aparte.app.desktop.fake

import java.io.File
import kotlinx.coroutines.delay

// stages each shot in turn for an outside screenshot wrapper: the shot is shown, held
// for a settle pause, announced in a `<id>.ready` file, and then waited on until the
// wrapper drops a `<id>.done` file or the timeout passes.
class FakeShots internal constructor(
    private val dir: File,
    private val stage: FakeShotStage,
    private val pid: Long = ProcessHandle.current().pid(),
    private val settleMs: Long = SETTLE_MS,
    private val pollMs: Long = POLL_MS,
    private val timeoutMs: Long = TIMEOUT_MS,
) {
    // shoots each moment in turn and returns the ones the wrapper confirmed: a moment
    // that times out is skipped. `finished` then names the taken ones, one id per line,
    // in the order taken.
    suspend fun run(shots: List<FakeShot>): List<FakeShot> {
        dir.mkdirs()
        // drop the previous run's list first, so a wrapper never reads a stale one while this run
        // goes on.
        File(dir, FINISHED).delete()
        val taken = mutableListOf<FakeShot>()
        for (shot in shots) {
            // clear any leftover done file, so an earlier run's file can't confirm this shot at
            // once.
            File(dir, shot.id + DONE).delete()
            File(dir, shot.id + READY).delete()
            val titles = stage.show(shot)
            // let the shown moment settle before announcing it.
            delay(settleMs)
            ready(shot, titles)
            if (captured(shot)) taken += shot
            // leave even a timed-out shot, so the next one starts from a cleared stage.
            stage.leave(shot)
        }
        // every id ends in a newline; with nothing taken the file is written empty.
        File(dir, FINISHED).writeText(taken.joinToString(separator = "") { it.id + "\n" })
        return taken
    }

    // the pid and the window titles go in one file, written whole and then renamed into
    // place in the same directory, so a wrapper never reads half of it.
    private fun ready(
        shot: FakeShot,
        titles: List<String>,
    ) {
        val text = listOf("pid=$pid") + titles.map { "window=$it" }
        val partial = File(dir, shot.id + ".partial")
        partial.writeText(text.joinToString(separator = "") { it + "\n" })
        // a failed rename throws and stops the whole run.
        check(partial.renameTo(File(dir, shot.id + READY))) {
            "could not write ${shot.id}$READY in $dir"
        }
    }

    private suspend fun captured(shot: FakeShot): Boolean {
        val done = File(dir, shot.id + DONE)
        var waited = 0L
        while (true) {
            if (done.exists()) return true
            // waited counts poll steps, not wall time: with 200 ms polls and a 60000 ms timeout
            // there are 301 checks.
            if (waited >= timeoutMs) return false
            delay(pollMs)
            waited += pollMs
        }
    }

    companion object {
        const val PROPERTY = "aparte.fake.shots"
        const val ONLY_PROPERTY = "aparte.fake.shots.only"
        internal const val READY = ".ready"
        internal const val DONE = ".done"
        internal const val FINISHED = "finished"
        const val SETTLE_MS = 2500L
        const val POLL_MS = 200L
        const val TIMEOUT_MS = 60_000L
    }
}
