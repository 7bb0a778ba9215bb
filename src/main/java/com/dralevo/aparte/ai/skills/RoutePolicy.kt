package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.WallClock

/** What one session is still allowed to spend on deciding when to call. */
class RoutePolicy(
  private val clock: WallClock,
  val minIntervalMs: Long = MIN_INTERVAL_MS,
  val maxCalls: Int = MAX_CALLS,
  val maxRoutes: Int = MAX_ROUTES,
) {
  @Volatile
  var calls = 0
    private set

  @Volatile
  var routes = 0
    private set

  @Volatile
  private var lastCallAt: Long? = null

  /**
   * Once either cap is hit this stays true until reset; the cooldown plays no part.
   */
  val limited: Boolean
    get() = calls >= maxCalls || routes >= maxRoutes

  /** Time left before the next call is allowed; zero when a call may go out now. */
  fun remainingMs(): Long {
    // No call yet means no cooldown.
    val last = lastCallAt ?: return 0L
    // With a 30 000 ms interval and a call 12 000 ms ago, 18 000 ms remain.
    return (minIntervalMs - (clock.epochMillis() - last)).coerceAtLeast(0L)
  }

  fun waiting(): Boolean = remainingMs() > 0L

  /** True when a call can be made right now: under cap and past the cooldown. */
  fun canCall(): Boolean = calls < maxCalls && !waiting()

  /** True when a call can be made and the routed-sentence cap is not reached. */
  fun canRoute(): Boolean = canCall() && routes < maxRoutes

  /**
   * Counts only; it does not check the cap.
   */
  fun routed() {
    routes += 1
  }

  fun called() {
    calls += 1
    lastCallAt = clock.epochMillis()
  }

  /**
   * Also clears the cooldown, so a call may go out at once.
   */
  fun reset() {
    calls = 0
    routes = 0
    lastCallAt = null
  }

  companion object {
    /** At most one call per 30 s per session. */
    const val MIN_INTERVAL_MS = 30_000L

    /** And at most ten per session. */
    const val MAX_CALLS = 10

    /** How many sentences may be routed per session. */
    const val MAX_ROUTES = 60
  }
}
