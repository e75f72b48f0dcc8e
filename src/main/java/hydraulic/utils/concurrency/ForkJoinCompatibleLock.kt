/*
 * Makes a ReentrantLock cooperate with ForkJoinPool by running each blocking acquire inside
 * ForkJoinPool.managedBlock through Action, so a pool worker that waits lets the pool compensate
 * with another thread. Action first tries a non-blocking acquire and only falls back to the
 * superclass's blocking call when that fails. Conditions from newCondition are wrapped in
 * ManagedCondition, and the wait-queue queries unwrap them again.
 */
package hydraulic.utils.concurrency

import java.util.Date
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinPool.ManagedBlocker
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

class ForkJoinCompatibleLock @JvmOverloads constructor(fair: Boolean = true) : ReentrantLock(fair) {

    /** Executes the given block, retrying if [InterruptedException] is thrown.
     * At the end, if the current thread was interrupted its interrupt status is re-set. */
    private fun retryAndInterruptAfter(body: () -> Unit) {
        // Reading and clearing the flag first stops an interrupt that is already pending from
        // making every retry of body throw at once; finally sets it again.
        var interrupted = Thread.interrupted()
        try {
            while (true) {
                try {
                    body()
                    return
                } catch (e: InterruptedException) {
                    interrupted = true
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
    }

    private inner class Action(private val body: () -> Unit) : ManagedBlocker {
        private var hasLock = false

        override fun isReleasable(): Boolean {
            // Caching the result stops repeated isReleasable() calls from raising the reentrant
            // hold count more than once.
            // The untimed tryLock() barges, so a fair lock with queued threads leaves it to body.
            if (!hasLock)
                hasLock = !(isFair && hasQueuedThreads()) && tryLock()
            return hasLock
        }

        override fun block(): Boolean {
            // When isReleasable has already taken the lock, body is skipped; returning true in
            // both cases tells managedBlock that no further blocking is needed.
            if (isReleasable())
                return true
            body()
            return true
        }
    }

    // Blocking lock methods run as ForkJoinPool managed blocks.
    @Throws(InterruptedException::class)
    override fun lockInterruptibly() {
        ForkJoinPool.managedBlock(Action { super.lockInterruptibly() })
    }

    override fun lock() {
        ForkJoinPool.managedBlock(Action { super.lock() })
    }

    override fun tryLock(timeout: Long, unit: TimeUnit): Boolean {
        // The Boolean from super.tryLock is dropped because block returns true either way, so
        // whether the lock was won is read back from isHeldByCurrentThread.
        ForkJoinPool.managedBlock(Action { super.tryLock(timeout, unit) })
        return isHeldByCurrentThread
    }

    override fun newCondition(): Condition = ManagedCondition(super.newCondition())

    private inner class ManagedCondition(val condition: Condition) : Condition {
        override fun signal() = condition.signal()

        override fun signalAll() = condition.signalAll()

        override fun await() = signalBlocking { condition.await() }

        override fun await(time: Long, unit: TimeUnit?): Boolean = signalBlocking { condition.await(time, unit) }

        override fun awaitUninterruptibly() {
            // Any InterruptedException from the wrapped wait is caught and the wait retried, so
            // the call stays uninterruptible while the interrupt status is restored afterwards.
            retryAndInterruptAfter {
                signalBlocking { condition.awaitUninterruptibly() }
            }
        }

        override fun awaitNanos(nanosTimeout: Long): Long = signalBlocking { condition.awaitNanos(nanosTimeout) }

        override fun awaitUntil(deadline: Date): Boolean = signalBlocking { condition.awaitUntil(deadline) }
    }

    /**
     * The cast throws ClassCastException for any condition that did not come from this class's
     * newCondition.
     */
    override fun hasWaiters(condition: Condition) = super.hasWaiters((condition as ManagedCondition).condition)

    override fun getWaitQueueLength(condition: Condition?) = super.getWaitQueueLength((condition as ManagedCondition).condition)

    override fun getWaitingThreads(condition: Condition?): Collection<Thread> = super.getWaitingThreads((condition as ManagedCondition).condition)
}
