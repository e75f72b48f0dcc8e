package hydraulic.utils.os

import hydraulic.utils.error.UserError

import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Path

import kotlin.jvm.JvmStatic

/**
 * Paths to various locations on the local filesystem based on operating system.
 */
interface OperatingSystemPaths {
    /**
     * A path for storing cached data.
     */
    val localCache: Path
    /**
     * A path for storing local application data that should persist.
     */
    val persistent: Path
    /**
     * A path for storing log and error information.
     */
    val logging: Path
    /**
     * A path for storing user configuration files.
     */
    val configuration: Path

    /**
     * Implementation of the operating system paths.
     */
    companion object {
        /**
         * Every path in this file is built through this filesystem. It is internal and mutable, so
         * code in the same module can swap it, and it must be set before any paths are created.
         */
        internal var fs: FileSystem = FileSystems.getDefault()

        private val acceptablePathChars: Set<Char> = setOf('-', '_', '.')

        @JvmStatic
        fun current(vendor: String?, appName: String): OperatingSystemPaths {
            // The first matching check wins. An OS not matched by any of them throws.
            return when {
                CurrentOperatingSystem.isRunningOnWindows() -> Windows(vendor, appName)
                CurrentOperatingSystem.isRunningOnMac() -> MacOS(vendor, appName)
                CurrentOperatingSystem.isRunningOnLinux() -> Linux(vendor, appName)
                else -> throw UnsupportedOperationException("Unknown OS: " + System.getProperty("os.name"))
            }
        }

        /**
         * The getter runs again on every access, rereading the property and environment each time.
         */
        @JvmStatic
        val home: Path
            get() {
                val home = System.getProperty("user.home")
                // A user.home of "?" or "/" is not usable, so fall back to $HOME and then %USERPROFILE%.
                val usable = (home != "?" && home != "/")
                // Order of precedence: a usable user.home, then $HOME, then %USERPROFILE%. If none
                // is set, error throws IllegalStateException.
                val path = (if (usable) home else null)
                    ?: System.getenv("HOME")
                    ?: System.getenv("USERPROFILE")
                    ?: error("Could not read a home directory, neither \$HOME nor %USERPROFILE% are set.")

                val homePath = fs.getPath(path)
                val errorMessage = "Could not establish the home directory. It is either not supplied by the OS or a root " +
                        "directory. If running inside Docker or a systemd service, try ensuring \$HOME points to a " +
                        "writeable directory under /home."

                // Reject a home directory that is a filesystem root.
                UserError.verify(fs.rootDirectories.none { it == homePath }, errorMessage)

                return homePath
            }

        /**
         * Turns a string into something that is safe for using as a file name.
         * Mostly, this means replacing all non alphanumerics with hyphens.
         *
         * @param name The name to convert to something pathful.
         */
        @JvmStatic
        fun pathify(name: String): String = buildString {
            name.trim().forEach {
                val included = it in acceptablePathChars || it.isLetterOrDigit()
                // Only the first of a run of other characters becomes a hyphen, and nothing is
                // added while the result is empty, so it never starts with a hyphen. A trailing
                // one can stay: "My App!!" gives "my-app-".
                val isNormal = isNotEmpty() && last() != '-'
                if (included) {
                    append(it.lowercaseChar())
                } else if (isNormal) {
                    append('-')  // Convert everything else to a hyphen.
                }
            }
        }

        private fun str(oss: OperatingSystemPaths): String = """
            ${oss::class.java.simpleName} Paths:
            - Cache: ${oss.localCache}
            - Persistent: ${oss.persistent}
            - Logging: ${oss.logging}
            - User settings: ${oss.configuration}
        """.trimIndent()
    }

    /**
     * Paths for Linux environments. Reads data from the common XDG environment variables if set.
     */
    class Linux(vendor: String?, appName: String) : OperatingSystemPaths {
        override val localCache: Path
        override val persistent: Path
        override val logging: Path
        override val configuration: Path

        override fun toString(): String = str(this)

        private fun envPath(env: String): Path? {
            val path = System.getenv(env)
            return if (path != null) fs.getPath(path) else null
        }

        init {
            val appDirName = if (vendor != null) {
                // With a vendor, the app directory is nested one level, as "vendor/app".
                pathify(vendor) + '/' + pathify(appName)
            } else {
                pathify(appName)
            }

            // Default paths if no XDG env vars exist.
            val rootData = (envPath("XDG_DATA_HOME") ?: home.resolve(".local").resolve("share")).resolve(appDirName)
            // Cache and logs share this root as the "cache" and "logs" subdirectories.
            val rootCache = (envPath("XDG_CACHE_HOME") ?: home.resolve(".cache")).resolve(appDirName)
            val caches = rootCache.resolve("cache")
            val logs = rootCache.resolve("logs")
            val userSettings = (envPath("XDG_CONFIG_HOME") ?: home.resolve(".config")).resolve(appDirName)

            // Common paths used by systemd services. Not in the XDG spec, but useful for services.
            val stateDir = envPath("STATE_DIRECTORY") ?: fs.getPath("/var/lib/$appDirName")
            val cacheDir = envPath("CACHE_DIRECTORY") ?: fs.getPath("/var/cache/$appDirName")
            val logDir = envPath("LOGS_DIRECTORY") ?: fs.getPath("/var/log/$appDirName")
            val userSettingsDir = fs.getPath("/etc/$appDirName")

            // A home outside /home/, such as /root, is taken to mean a service account, so the
            // systemd or /var and /etc paths are used instead of the per-user ones.
            val runningAsService = !home.startsWith("/home/")

            // If running as a service, try to use that services standard paths.
            // If running in a home folder, use the XDG env vars instead.
            persistent = if (runningAsService) stateDir else rootData
            localCache = if (runningAsService) cacheDir else caches
            logging = if (runningAsService) logDir else logs
            configuration = if (runningAsService) userSettingsDir else userSettings
        }
    }

    /**
     * Paths on MacOS.
     */
    class MacOS(vendor: String?, appName: String) : OperatingSystemPaths {
        override val localCache: Path
        override val persistent: Path
        override val logging: Path
        override val configuration: Path

        override fun toString(): String = str(this)

        init {
            val library = home.resolve("Library")

            fun lib(subDir: String): Path
                = library
                .resolve(subDir)
                .resolve(vendor ?: ".")
                .resolve(appName)

            localCache = lib("Caches")
            persistent = lib("Application Support")
            logging = lib("Logs")
            configuration = lib("Preferences")
        }
    }

    /**
     * Paths on Windows.
     */
    class Windows(vendor: String?, appName: String) : OperatingSystemPaths {
        override val localCache: Path
        override val persistent: Path
        override val logging: Path
        override val configuration: Path

        override fun toString(): String = str(this)

        init {
            val localAppData =
                fs.getPath(
                    System.getenv("LOCALAPPDATA") ?: error("%LOCALAPPDATA% environment variable not found."))
            val appData =
                fs.getPath(
                    System.getenv("APPDATA") ?: error("%APPDATA% environment variable not found."))

            // "." drops the vendor level once each path below is normalized.
            val vendorDir = vendor ?: "."

            localCache = localAppData.resolve(vendorDir).resolve(appName).resolve("Cache").normalize()
            persistent = appData.resolve(vendorDir).resolve(appName).normalize()
            logging = localAppData.resolve(vendorDir).resolve(appName).resolve("Logs").normalize()
            // Settings go under the home directory, not under %APPDATA%.
            configuration = home.resolve(vendorDir).resolve(appName).normalize()
        }
    }
}
