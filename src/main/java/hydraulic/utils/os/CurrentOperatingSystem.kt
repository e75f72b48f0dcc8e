package hydraulic.utils.os

/**
 * Tells the operating system apart by the `os.name` system property.
 */
object CurrentOperatingSystem {
    private val osName: String get() = System.getProperty("os.name").lowercase()

    @JvmStatic
    fun isRunningOnWindows() = osName.startsWith("windows")

    @JvmStatic
    fun isRunningOnMac() = osName.startsWith("mac")

    @JvmStatic
    fun isRunningOnLinux() = osName.startsWith("linux")
}
