package hydraulic.utils.concurrency

import java.util.concurrent.Callable
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Function

/**
 * Execute a blocking operation while signaling to the ForkJoinPool that it may have to create a new thread.
 */
fun <T> signalBlocking(function: Callable<T>): T {
    val result = AtomicReference<T>()
    // managedBlock lets the pool add a compensating thread while the call blocks; the result goes
    // through an AtomicReference because the block cannot return a value.
    ForkJoinPool.managedBlock(AlwaysBlocked {
        result.set(function.call())
    })
    return result.get()
}

fun <T> scopedForkJoinPool(maxParallelism: Int, name: String, function: Function<ForkJoinPool, T>): T {
    // The lesser of the core count and the cap, e.g. 8 cores with maxParallelism 4 gives 4.
    val parallelism = Runtime.getRuntime()
            .availableProcessors()
            .coerceAtMost(maxParallelism)

    val fjp = ForkJoinPool(parallelism,
            NamedFJPFactory(name),
            Thread.getDefaultUncaughtExceptionHandler(),
            /* asyncMode =*/ true,
            /* corePoolSize =*/ 0,
            /* maximumPoolSize =*/ maxParallelism,
            /* minimumRunnable =*/ 1,
            /* saturate =*/ { true },
            /* keepAliveTime =*/ 1,
            /* unit =*/ SECONDS
    )

    try {
        return fjp.submit(Callable { function.apply(fjp) }).get()
    } finally {
        fjp.shutdown()
        // Waits for every task so no pool thread outlives the call.
        fjp.awaitTermination(Long.MAX_VALUE, SECONDS)
    }
}
