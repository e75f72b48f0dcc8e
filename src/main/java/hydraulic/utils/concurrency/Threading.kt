/*
 * Builds thread factories that give threads numbered names and a logging uncaught-error handler,
 * and renames a thread temporarily while a block runs.
 */
@file:JvmName("Threading")

package hydraulic.utils.concurrency

import java.lang.Thread.UncaughtExceptionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

import org.slf4j.LoggerFactory

/**
 * Default handler: logs the uncaught error through the "thread" logger, with the thread's name in
 * the message.
 */
private val logThreadError = UncaughtExceptionHandler { thread, e -> LoggerFactory.getLogger("thread").error("Error in background thread " + thread.name, e)}

fun threadFactory(
        name: String,
        isDaemon: Boolean = true,
        priority: Int = Thread.NORM_PRIORITY,
        onError: UncaughtExceptionHandler = logThreadError
): ThreadFactory {
    return object : ThreadFactory {
        private val count = AtomicInteger()
        override fun newThread(r: Runnable): Thread {
            // The counter starts at 1, so a factory named "io" yields threads "io 1", "io 2", and
            // so on.
            return thread(start = false, isDaemon = isDaemon, name = "$name ${count.incrementAndGet()}", priority = priority) {
                r.run()
            }.apply {
                uncaughtExceptionHandler = onError
            }
        }
    }
}

inline fun <T> Thread.renameForScope(name: String, body: () -> T): T {
    val oldName = this.name
    this.name = name
    try {
        return body()
    } finally {
        // Runs even if body throws, so the old name is always restored.
        this.name = oldName
    }
}
