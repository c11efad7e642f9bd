package hydraulic.shell.kotlin

import hydraulic.shell.Shell
import java.nio.file.Path

/**
 * A more "Kotliny" way of getting a Shell.
 */
inline fun <T> Shell(startingLocation: Path = Path.of("."), body: Shell.() -> T): T = Shell.at(startingLocation).use(body)

/**
 * A more "Kotliny" way of getting a Shell.
 */
inline fun <T> Shell(startingLocation: String, body: Shell.() -> T): T = Shell.at(startingLocation).use(body)
