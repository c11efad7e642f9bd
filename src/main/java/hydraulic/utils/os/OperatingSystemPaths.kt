package hydraulic.utils.os

import java.nio.file.Path
import java.nio.file.Paths

/** Well known locations of the operating system. */
object OperatingSystemPaths {
    /** The user's home directory. */
    val home: Path get() = Paths.get(System.getProperty("user.home"))
}
