package hydraulic.utils.concurrency

import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinWorkerThread
import java.util.concurrent.atomic.AtomicInteger

/**
 * Names workers "$name 1", "$name 2" and so on, as [threadFactory] names its threads.
 */
class NamedFJPFactory(private val name: String) : ForkJoinPool.ForkJoinWorkerThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(pool: ForkJoinPool): ForkJoinWorkerThread =
        ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool).apply {
            name = "${this@NamedFJPFactory.name} ${count.incrementAndGet()}"
        }
}
