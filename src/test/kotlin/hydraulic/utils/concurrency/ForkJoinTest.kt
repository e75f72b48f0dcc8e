/*
 * Tests ForkJoinCompatibleLock's exclusion, timed tryLock and conditions, and signalBlocking in
 * and out of a pool. It also covers worker naming by scopedForkJoinPool and threadFactory, and
 * renameForScope restoring a name. The class timeout of 30 seconds turns a deadlock into a
 * failure.
 */
package hydraulic.utils.concurrency

import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows

@Timeout(30)
class ForkJoinTest {
    @Test
    fun `ForkJoinCompatibleLock excludes pool tasks from each other`() {
        val lock = ForkJoinCompatibleLock()
        // count is not synchronized, so reaching 200 shows the lock let no two tasks increment it
        // at once.
        var count = 0
        (1..200).toList().parallelStream().forEach {
            lock.lock()
            try {
                assertEquals(1, lock.holdCount)
                count++
            } finally {
                lock.unlock()
            }
        }
        assertEquals(200, count)
    }

    @Test
    fun `ForkJoinCompatibleLock tryLock times out while another thread holds it`() {
        val lock = ForkJoinCompatibleLock()
        // held makes the main thread wait until the holder owns the lock, and release keeps the
        // lock owned through the failed tryLock.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        val holder = thread {
            lock.lock()
            held.countDown()
            release.await()
            lock.unlock()
        }
        held.await()
        assertFalse(lock.tryLock(50, MILLISECONDS))
        release.countDown()
        holder.join()
        assertTrue(lock.tryLock(1, SECONDS))
        lock.unlock()
    }

    @Test
    fun `ForkJoinCompatibleLock conditions wait and signal`() {
        val lock = ForkJoinCompatibleLock()
        val ready = lock.newCondition()
        var signalled = false
        // Locking first makes the signaller block until await releases the lock, so the signal
        // cannot come before the wait.
        lock.lock()
        val signaller = thread {
            lock.lock()
            signalled = true
            ready.signal()
            lock.unlock()
        }
        // The loop checks the flag again after spurious wakeups.
        while (!signalled) ready.await()
        lock.unlock()
        signaller.join()
    }

    @Test
    fun `signalBlocking returns its result and scopedForkJoinPool names its workers`() {
        assertEquals(42, signalBlocking { 42 })
        // Makes the same call from a common-pool worker thread.
        assertEquals(42, ForkJoinPool.commonPool().submit(Callable { signalBlocking { 42 } }).get())
        // The expected "work 1" shows that workers are numbered from 1 after the given name.
        assertEquals("work 1", scopedForkJoinPool(2, "work") { Thread.currentThread().name })
    }

    @Test
    fun `threadFactory counts names per factory and hands errors to onError`() {
        val errors = mutableListOf<Throwable>()
        val factory = threadFactory("io", onError = { _, e -> errors += e })
        val first = factory.newThread { error("boom") }
        assertEquals("io 1", first.name)
        assertTrue(first.isDaemon)
        assertEquals("io 2", factory.newThread {}.name)
        // A new factory starts again at 1, so each factory keeps its own counter.
        assertEquals("io 1", threadFactory("io").newThread {}.name)
        first.start()
        first.join()
        // The uncaught error from the first thread reaches onError instead of escaping.
        assertEquals("boom", errors.single().message)
    }

    @Test
    fun `renameForScope restores the name after a throw`() {
        val thread = Thread.currentThread()
        val name = thread.name
        assertThrows<IllegalStateException> {
            thread.renameForScope("scoped") {
                assertEquals("scoped", thread.name)
                error("boom")
            }
        }
        assertEquals(name, thread.name)
    }
}
