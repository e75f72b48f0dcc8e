package hydraulic.utils.concurrency

import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.time.Instant
import java.util.HashMap
import java.util.Properties
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import kotlin.io.path.isDirectory
import kotlin.math.min

import org.slf4j.LoggerFactory

/**
 * Represents a file lock on a directory, to ensure only one process/task is attempting to use the directory at a time.
 *
 * The methods on this class have the same semantics as [Lock], but they can throw [IOException]s.
 */
class DirectoryLock private constructor(private val absoluteTarget: Path) : Lock, AutoCloseable {
    companion object {
        private val log = LoggerFactory.getLogger(DirectoryLock::class.java)
        private val fileLocks = HashMap<Path, DirectoryLock>()
        const val DEFAULT_LOCK_FILE_NAME = ".lock"

        /**
         * If true, the stack trace of the locking thread is written to the lock file, and will be available
         * via [OwnerData.otherThreadStack] for diagnostics when there is contention.
         */
        var stackTracesInLockFiles = false

        /**
         * Returns a [DirectoryLock] object representing the given lock file (by default [DEFAULT_LOCK_FILE_NAME])
         * in the given directory. One object is shared per directory.
         *
         * @throws IllegalArgumentException if the directory doesn't exist!
         */
        @JvmStatic @JvmOverloads
        fun get(directory: Path, lockFileName: String = DEFAULT_LOCK_FILE_NAME): DirectoryLock {
            // Resolving to an absolute path lets relative and absolute spellings of a directory
            // share one map entry and one instance.
            val path = directory.toAbsolutePath()
            // Throws IllegalArgumentException if the path is not an existing directory.
            require(path.isDirectory())
            return synchronized(fileLocks) {
                // Later calls for the same directory return the existing instance, whatever
                // lockFileName they pass.
                fileLocks.getOrPut(path) {
                    DirectoryLock(path.resolve(lockFileName))
                }
            }
        }

        /** Same as [get], but also takes the lock. */
        @JvmStatic
        fun getAndLock(directory: Path): DirectoryLock {
            return get(directory).apply { lock() }
        }
    }

    init {
        require(absoluteTarget.isAbsolute)
    }

    /**
     * Serialises the threads of this process, so that only one of them at a time contends for the file lock.
     */
    private val semaphore = Semaphore(1)
    private var fileChannel: FileChannel? = null

    override fun tryLock(): Boolean = tryLock(0, TimeUnit.SECONDS)

    override fun tryLock(time: Long, unit: TimeUnit): Boolean {
        if (log.isTraceEnabled) {
            log.trace("Attempting to lock $absoluteTarget")
        }
        if (Thread.interrupted())
            throw InterruptedException()
        // Only one thread of this process gets past here at a time. The timeout covers only this
        // wait; the file-lock loop below has its own budget.
        if (!semaphore.tryAcquire(time, unit))
            return false
        if (fileChannel != null) {
            // We already hold the lock, return.
            return true
        }
        var duration = Duration.ofMillis(unit.toMillis(time))
        // Backoff sleeps 10, 20, 40, 80 ms and so on, doubling up to a cap of 1000 ms per retry.
        var sleepTime = 10L    // 10ms
        val maxSleepTime = 1000L
        lateinit var channel: FileChannel
        try {
            while (true) {
                // Create the lock file if needed and open it for writing.
                channel = FileChannel.open(absoluteTarget, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
                // Locks bytes 0 to 1023 exclusively and does not block. It returns null when
                // another process holds an overlapping lock.
                val lock = channel.tryLock(0, 1024, false)
                if (lock == null) {
                    // Another process holds the lock.
                    channel.close()
                    if (log.isTraceEnabled)
                        log.trace("Directory lock is contended. Will retry in $sleepTime msec: ${absoluteTarget.parent}")
                    Thread.sleep(sleepTime)
                    duration -= Duration.ofMillis(sleepTime)
                    sleepTime = min(maxSleepTime, sleepTime * 2)
                    // With tryLock() the duration starts at zero, so one contended attempt sleeps
                    // 10 ms and then returns false.
                    if (duration <= Duration.ZERO) {
                        // Timed out!
                        semaphore.release()
                        return false
                    }
                    // Try again ...
                    continue
                }
                // The previous owner may have deleted the lock file after we opened it; if so, open it again.
                if (Files.exists(absoluteTarget))
                    // unlock() deletes the file after releasing it. A lock won on a file that was
                    // already deleted guards nothing, so the loop reopens by path until the locked
                    // file is still present.
                    break
                channel.close()
            }
        } catch (e: OverlappingFileLockException) {
            // This JVM already holds a lock on the file, e.g. because this class was loaded by several class loaders
            // using the same directory, or because the file was locked outside of this class.
            semaphore.release()
            throw IllegalStateException(
                    "Illegal usage of the file locking library. " +
                    "Have you loaded this code into isolated classloaders and then used it with the same cache directory? " +
                    "Or did you take a lock on the $absoluteTarget file in some other way? " +
                    "If so please don't do those things, as it prevents us from handling locks taken by different " +
                    "threads properly.", e
            )
        }

        try {
            // Write owner data; the channel stays open until unlock.
            val props = Properties().apply {
                put("pid", ProcessHandle.current().pid().toString())
                put("since", Instant.now().toString())
                put("thread", Thread.currentThread().name)
                if (stackTracesInLockFiles) {
                    put("thread-stack", Throwable("Directory lock taken at:").stackTraceToString())
                }
            }
            // Owner data is written through the locked channel. getOwnerData() reads it back as
            // Properties keys pid, since, thread and thread-stack.
            val sink = Channels.newOutputStream(channel)
            props.store(sink, null)
        } catch (e: Exception) {
            channel.close()
            semaphore.release()
            throw e
        }

        // A non-null fileChannel marks this instance as locked; unlock() requires it.
        this.fileChannel = channel
        if (log.isTraceEnabled) {
            log.trace("Successfully locked $absoluteTarget")
        }
        return true
    }

    override fun unlock() {
        // Throws IllegalStateException before touching the semaphore if nothing is held.
        val fileChannel = checkNotNull(fileChannel) { "unlock without matching lock call" }
        try {
            // Closing the channel releases the file lock.
            fileChannel.close()
            Files.delete(absoluteTarget)
            this.fileChannel = null
            if (log.isTraceEnabled)
                log.trace("Successfully unlocked $absoluteTarget")
        } finally {
            semaphore.release()
        }
    }

    override fun lock() {
        // TimeUnit.toMillis saturates at Long.MAX_VALUE, so the loop effectively never times out.
        tryLock(Long.MAX_VALUE, TimeUnit.SECONDS)
    }

    /**
     * Interruption is still noticed when tryLock starts and while it sleeps between retries.
     */
    override fun lockInterruptibly() = lock()
    override fun newCondition(): Condition = throw UnsupportedOperationException("Not implemented")

    /** Same as [unlock] - exists so the class can be used with Java try-with-resources techniques. */
    override fun close() {
        unlock()
    }

    sealed class OwnerData(
            val since: Instant,
            val otherThreadStack: String?
    ) {
        /**
         * Represents a file lock held by a thread within the same process.
         */
        class ThisProcessOwnerData(val threadName: String,
                                   since: Instant,
                                   otherThreadStack: String?) : OwnerData(since, otherThreadStack) {
            operator fun component1() = threadName

            operator fun component2() = since

            override fun toString(): String {
                return "thread '$threadName' locked for ${Duration.between(since, Instant.now()).seconds} seconds"
            }
        }

        /**
         * Represents a file lock held by a different process.
         */
        class OtherProcessOwnerData(val processID: Long,
                                    since: Instant,
                                    otherThreadStack: String?) : OwnerData(since, otherThreadStack) {
            operator fun component1() = processID

            operator fun component2() = since

            override fun toString(): String {
                return "pid $processID locked for ${Duration.between(since, Instant.now()).seconds} seconds"
            }
        }
    }

    /**
     * Returns the owner PID and creation time, if any. If not used previously or not locked, this returns null.
     * This really only works if run inside a lock, as otherwise a race can result in a PID that no longer
     * exists being returned.
     */
    fun getOwnerData(): OwnerData? {
        return try {
            FileChannel.open(absoluteTarget, StandardOpenOption.READ).use { channel ->
                val props = Properties()
                props.load(Channels.newInputStream(channel))
                // A file without pid or since fails with IllegalStateException; one with a
                // malformed value fails when parsed.
                val pid = (props.getProperty("pid") ?: error("Owner data of lock missing PID field.")).toLong()
                val time = (props.getProperty("since") ?: error("Owner data of lock missing 'since' timestamp.")).let { Instant.parse(it) }
                val otherThreadStack: String? = props.getProperty("thread-stack")
                // A matching pid means another thread of this same process, or this thread, holds
                // the lock.
                if (pid == ProcessHandle.current().pid()) {
                    OwnerData.ThisProcessOwnerData(props.getProperty("thread"), time, otherThreadStack)
                } else {
                    OwnerData.OtherProcessOwnerData(pid, time, otherThreadStack)
                }
            }
        } catch (e: NoSuchFileException) {
            // Not locked by anyone.
            null
        }
    }
}
