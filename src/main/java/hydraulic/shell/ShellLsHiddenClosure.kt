/*
 * Tells whether a path is hidden, by the platform's own definition.
 */
package hydraulic.shell

import java.nio.file.Files
import java.nio.file.Path

internal object ShellLsHiddenClosure : (Path) -> Boolean {
    override fun invoke(path: Path): Boolean {
        return Files.isHidden(path)
    }
}
