package com.dralevo.aparte.core.audio.mac

import com.dralevo.aparte.core.audio.AudioFailure
import com.dralevo.aparte.core.audio.AudioFrame
import com.dralevo.aparte.core.audio.AudioSourceException
import com.dralevo.aparte.core.audio.IdleSilence
import com.dralevo.aparte.core.audio.Resampler
import com.dralevo.aparte.core.model.SourceKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt

private const val POLL_MS = 10L

/**
 * The capture loop both real sources run: drain the native buffer on a fixed poll, hand each batch
 * to the resampler, and run the source's [check] at most every [checkEveryMs] while idle.
 *
 * Anything [check] throws ends this flow and reaches the caller. The handle is closed whenever the
 * loop ends.
 */
fun captureFrames(
  kind: SourceKind,
  open: () -> Int,
  check: () -> Unit = {},
  checkEveryMs: Long = 1_000,
  native: NativeCapture = MacNativeCapture,
  nanos: () -> Long = System::nanoTime,
  context: CoroutineContext = Dispatchers.IO,
): Flow<AudioFrame> =
  flow {
      native.load()
      // A handle of zero or below is a failure code, and throwing here before the try means close
      // never gets it.
      val handle = open()
      if (handle <= 0) {
        throw AudioSourceException(
          StartErrors.failure(handle),
          "could not start $kind capture ($handle)",
        )
      }
      try {
        val sourceRate = native.rate(handle).roundToInt()
        val resampler = Resampler(sourceRate, 16000)
        // read fills at most this buffer, so one call returns no more than one second of audio.
        val scratch = FloatArray(sourceRate) // one second of samples at the source rate
        val stamp = LongArray(1)
        val idle = IdleSilence(kind)
        var lastCheck = nanos()
        var idleRun = false
        while (true) {
          // After a read that returned nothing, wait one poll before reading again.
          if (idleRun) {
            // Milliseconds to nanoseconds: the default 1,000 ms becomes 1,000,000,000 ns. check
            // only runs on idle passes, so a stream that never goes quiet is never checked.
            if (nanos() - lastCheck > checkEveryMs * 1_000_000) {
              check()
              lastCheck = nanos()
            }
            delay(POLL_MS)
            idleRun = false
            continue
          }
          val read = native.read(handle, scratch, stamp)
          if (read < 0) {
            throw AudioSourceException(
              AudioFailure.DEVICE_LOST,
              "$kind capture stopped ($read)",
            )
          }
          if (read == 0) {
            idle.quiet(nanos())?.let { emit(it) }
            idleRun = true
          } else {
            // Copied because the next read overwrites scratch.
            val samples = scratch.copyOf(read)
            val converted = resampler.process(samples)
            // The resampler can hold samples back and return nothing, so no frame is emitted for
            // that batch.
            if (converted.isNotEmpty()) {
              val startNanos =
                if (stamp[0] == 0L) nanos() else native.jvmNanos(stamp[0])
              // Dropped samples to nanoseconds: 480 samples at 48,000 Hz gives 10,000,000 ns.
              val dropped = native.dropped(handle) * 1_000_000_000L / sourceRate
              emit(
                idle.heard(
                  AudioFrame(
                    kind,
                    converted,
                    startNanos,
                    droppedNanos = dropped,
                  ),
                  nanos(),
                ),
              )
            }
            idleRun = false
          }
        }
      } finally {
        // Runs on cancellation and on any throw, including from check.
        native.close(handle)
      }
    }
    .flowOn(context)
