/*
 * A Clock for tests whose time moves only when read or ticked. Each instant call returns the
 * current time, then advances it by tickSize; tick adds an arbitrary amount.
 */
package hydraulic.utils.grabbag

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAmount

/***
 * Implementation of [Clock] that is:
 * - thread-safe
 * - returns a new value every time you call [instant]
 */
class TestClock @JvmOverloads constructor(
	startingAt: Instant = Instant.now(),
	private val tickSize: TemporalAmount = Duration.ofSeconds(1),
	private val zone: ZoneId = ZoneId.systemDefault()
) : Clock() {
	override fun getZone(): ZoneId = zone

	/**
	 * The copy starts at the current time and then advances independently.
	 */
	override fun withZone(zone: ZoneId): Clock = TestClock(time, tickSize, zone)

	private var time = startingAt

	@Synchronized
	fun tick(by: TemporalAmount) {
		time = time.plus(by)
	}

	@Synchronized
	override fun instant(): Instant {
		// Starting at 10:00:00 with 1s ticks, calls return 10:00:00, then 10:00:01.
		return time.also {
			time = time.plus(tickSize)
		}
	}

}
