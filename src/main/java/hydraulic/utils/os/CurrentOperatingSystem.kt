package hydraulic.utils.os

/** The operating system this JVM runs on. */
object CurrentOperatingSystem {
    private val name = System.getProperty("os.name").lowercase()

    fun isRunningOnWindows() = name.startsWith("windows")

    fun isRunningOnMac() = name.startsWith("mac")

    fun isRunningOnLinux() = name.startsWith("linux")
}
