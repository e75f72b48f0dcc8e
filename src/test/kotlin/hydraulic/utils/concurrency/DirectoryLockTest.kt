/*
 * Tests DirectoryLock in one process and against a child JVM that holds the same directory. It
 * checks for one shared instance per directory and the owner data in each case. It also checks
 * that unlock removes the lock file and that a failed timed tryLock leaks no file descriptors.
 */
package hydraulic.utils.concurrency

import hydraulic.utils.concurrency.DirectoryLock.OwnerData.OtherProcessOwnerData
import hydraulic.utils.concurrency.DirectoryLock.OwnerData.ThisProcessOwnerData
import com.sun.management.UnixOperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Run in a child JVM: holds the lock on the directory given until its standard input closes. */
object LockHolder {
    @JvmStatic
    fun main(args: Array<String>) {
        DirectoryLock.getAndLock(Path.of(args[0]))
        // The parent reads this line to know the lock is held before it tries for it.
        println("locked")
        // Blocks until the parent closes standard input, and keeps the lock until then.
        readLine()
    }
}

class DirectoryLockTest {
    @Test
    fun `lock, owner data while held, unlock`(@TempDir dir: Path) {
        val lock = DirectoryLock.get(dir)
        assertSame(lock, DirectoryLock.get(dir))
        lock.lock()
        assertEquals(Thread.currentThread().name, (lock.getOwnerData() as ThisProcessOwnerData).threadName)
        lock.unlock()
        assertFalse(Files.exists(dir.resolve(DirectoryLock.DEFAULT_LOCK_FILE_NAME)))
        assertNull(lock.getOwnerData())
    }

    @Test
    fun `another process holding the directory blocks tryLock`(@TempDir dir: Path) {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val child = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), LockHolder::class.java.name, dir.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        try {
            assertEquals("locked", child.inputStream.bufferedReader().readLine())
            val lock = DirectoryLock.get(dir)
            // This cast to the Unix bean fails on other systems.
            val openFiles = { (ManagementFactory.getOperatingSystemMXBean() as UnixOperatingSystemMXBean).openFileDescriptorCount }
            val before = openFiles()
            assertFalse(lock.tryLock(200, TimeUnit.MILLISECONDS))
            assertEquals(before, openFiles())
            assertEquals(child.pid(), (lock.getOwnerData() as OtherProcessOwnerData).processID)
        } finally {
            // Closing standard input ends the child's readLine, so the child exits and frees the
            // directory.
            child.outputStream.close()
            child.waitFor()
        }
    }
}
