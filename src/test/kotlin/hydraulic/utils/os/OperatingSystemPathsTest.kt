/*
 * Tests OperatingSystemPaths: detection of the current system, name pathifying, home lookup, and
 * the cache, persistent, logging and configuration paths on Linux and macOS. A child JVM supplies
 * the XDG variables that the running JVM cannot set.
 */
package hydraulic.utils.os

import hydraulic.utils.os.OperatingSystemPaths.Companion.home
import hydraulic.utils.os.OperatingSystemPaths.Companion.pathify
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Run in a child JVM, whose environment the test sets: prints the Linux paths of the app named. */
object LinuxPathsPrinter {
    @JvmStatic
    fun main(args: Array<String>) {
        val paths = OperatingSystemPaths.Linux(args[0], args[1])
        listOf(paths.localCache, paths.persistent, paths.logging, paths.configuration).forEach(::println)
    }
}

class OperatingSystemPathsTest {
    /**
     * Tests overwrite user.home, so the original is kept here and restored after each test.
     */
    private val userHome = System.getProperty("user.home")

    @AfterEach
    fun restoreHome() {
        System.setProperty("user.home", userHome)
    }

    private fun assertPaths(paths: OperatingSystemPaths, cache: String, persistent: String, logging: String, configuration: String) =
        assertEquals(
            listOf(cache, persistent, logging, configuration).map { Path.of(it) },
            listOf(paths.localCache, paths.persistent, paths.logging, paths.configuration)
        )

    @Test
    fun `current gives the Linux paths here`() {
        // Passes only when run on Linux.
        assertTrue(OperatingSystemPaths.current("Acme Corp", "My App") is OperatingSystemPaths.Linux)
    }

    @Test
    fun `pathify and home`() {
        // Runs of spaces and punctuation become one hyphen, leading ones are dropped and trailing
        // ones kept, so " !My  App!! " gives "my-app-".
        assertEquals("my-app-", pathify(" !My  App!! "))
        System.setProperty("user.home", "/home/alice")
        assertEquals(Path.of("/home/alice"), home)
        System.setProperty("user.home", "/")
        // A home of "/" is replaced by the HOME environment variable.
        assertEquals(Path.of(System.getenv("HOME")), home)
    }

    @Test
    fun `Linux paths for a user and for a service`() {
        System.setProperty("user.home", "/home/alice")
        // Logs sit beside the cache under .cache, and the vendor and app names are pathified.
        assertPaths(
            OperatingSystemPaths.Linux("Acme Corp", "My App"),
            "/home/alice/.cache/acme-corp/my-app/cache", "/home/alice/.local/share/acme-corp/my-app",
            "/home/alice/.cache/acme-corp/my-app/logs", "/home/alice/.config/acme-corp/my-app"
        )
        System.setProperty("user.home", "/srv/app")
        // With no vendor and this home, the test expects system locations under /var and /etc,
        // with no vendor directory.
        assertPaths(OperatingSystemPaths.Linux(null, "My App"), "/var/cache/my-app", "/var/lib/my-app", "/var/log/my-app", "/etc/my-app")
    }

    @Test
    fun `Linux paths go under the XDG base directories`() {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val builder = ProcessBuilder(java, "-Duser.home=/home/alice", "-cp", System.getProperty("java.class.path"),
            LinuxPathsPrinter::class.java.name, "Acme Corp", "My App")
        builder.environment() += mapOf("XDG_DATA_HOME" to "/xdg/data", "XDG_CACHE_HOME" to "/xdg/cache", "XDG_CONFIG_HOME" to "/xdg/config")
        // Each XDG base replaces the matching directory under home, and logs follow the cache
        // base.
        assertEquals(
            listOf("/xdg/cache/acme-corp/my-app/cache", "/xdg/data/acme-corp/my-app", "/xdg/cache/acme-corp/my-app/logs", "/xdg/config/acme-corp/my-app"),
            builder.redirectError(ProcessBuilder.Redirect.DISCARD).start().inputStream.bufferedReader().readLines()
        )
    }

    @Test
    fun `MacOS paths`() {
        System.setProperty("user.home", "/Users/alice")
        // macOS paths keep the names' capitals and spaces, with no pathifying.
        val library = "/Users/alice/Library"
        assertPaths(
            OperatingSystemPaths.MacOS("Acme Corp", "My App"),
            "$library/Caches/Acme Corp/My App", "$library/Application Support/Acme Corp/My App",
            "$library/Logs/Acme Corp/My App", "$library/Preferences/Acme Corp/My App"
        )
    }
}
