package hydraulic.utils.os

/**
 * Tells the operating system apart by the `os.name` system property.
 */
object CurrentOperatingSystem {
    private val osName: String get() = System.getProperty("os.name").lowercase()

    fun isRunningOnWindows() = osName.startsWith("windows")

    fun isRunningOnMac() = osName.startsWith("mac")

    fun isRunningOnLinux() = osName.startsWith("linux")
}
