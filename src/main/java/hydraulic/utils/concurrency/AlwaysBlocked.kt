package hydraulic.utils.concurrency

import java.util.concurrent.ForkJoinPool.ManagedBlocker

/**
 * A [ManagedBlocker] that is never releasable, so the pool always treats [body] as blocking; [block] runs it once.
 */
class AlwaysBlocked(private val body: () -> Unit) : ManagedBlocker {
    override fun isReleasable() = false

    override fun block(): Boolean {
        body()
        return true
    }
}
