package com.dralevo.aparte.core.audio

/**
 * Carves the mic stream into fixed [FRAME]-sample packets, looks up the playback that
 * matches each one in the [RenderTimeline], and runs them through the [EchoProcessor].
 *
 * A frame is processed only once its capture time is at least [holdNanos] in the past,
 * so the render stream has had time to cover it. Output is returned in arrival order.
 */
class EchoCanceller(
    private val timeline: RenderTimeline,
    private val processor: EchoProcessor,
    /** How long a frame waits for the render stream to cover it before it is processed. */
    private val holdNanos: Long = 150_000_000,
) {

    /**
     * endNanos is the capture time just past the frame's last sample, the instant used to look up
     * playback.
     */
    private class Pending(val startSample: Long, val samples: FloatArray, val endNanos: Long)

    /** Mic audio waiting for a whole frame, and where it begins. */
    private var carry = FloatArray(0)
    private var carryStart = 0L

    /** Frames waiting for the render stream to reach them. */
    private val pending = ArrayDeque<Pending>()

    /**
     * Queue every whole frame in [chunk] and return the frames whose reference is due.
     *
     * [nanosAt] maps a capture sample to clock nanoseconds, used to read the matching
     * playback from the timeline.
     */
    fun accept(chunk: StreamChunk, nowNanos: Long, nanosAt: (Long) -> Long): List<StreamChunk> {
        // A fresh carry takes the chunk's position. Otherwise the chunk is appended as though it
        // were contiguous, whatever its startSample.
        if (carry.isEmpty()) carryStart = chunk.startSample
        carry += chunk.samples

        var offset = 0
        while (carry.size - offset >= FRAME) {
            val start = carryStart + offset
            // Only whole frames are queued; the remainder stays in the carry.
            pending.addLast(Pending(start, carry.copyOfRange(offset, offset + FRAME), nanosAt(start + FRAME)))
            offset += FRAME
        }
        // Example: 400 carried samples yield two frames; the last 80 stay, and carryStart advances
        // by 320.
        carry = carry.copyOfRange(offset, carry.size)
        carryStart += offset

        // A frame is released only once its end time is at least holdNanos before now.
        return drain(nowNanos - holdNanos)
    }

    /** End of stream: process every queued frame and pass the partial remainder through. */
    fun finish(): List<StreamChunk> {
        // The carry holds less than a full frame and never reaches the processor.
        val out = drain(Long.MAX_VALUE).toMutableList()
        if (carry.isNotEmpty()) out += StreamChunk(carryStart, carry)
        carry = FloatArray(0)
        return out
    }

    private fun drain(until: Long): List<StreamChunk> {
        val out = mutableListOf<StreamChunk>()
        // Stops at the first frame not yet due, so later frames never overtake earlier ones.
        while (pending.isNotEmpty() && pending.first().endNanos <= until) {
            val frame = pending.removeFirst()
            // The processor edits frame.samples in place, so the chunk below carries the
            // echo-cancelled audio.
            processor.process(timeline.read(frame.endNanos, FRAME), frame.samples)
            out += StreamChunk(frame.startSample, frame.samples)
        }
        return out
    }

    /**
     * 160 samples is 10 ms at 16 kHz.
     */
    companion object {
        /** Samples per processed frame. */
        const val FRAME = 160
    }
}
