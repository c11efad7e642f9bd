/*
 * Formats a path map entry as the text "key -> value".
 */
package hydraulic.shell.impl

import java.nio.file.Path

internal object CpCreateSymlinkFarmClosure : (Map.Entry<Path, Path>) -> String {
    override fun invoke(entry: Map.Entry<Path, Path>): String = "${entry.key} -> ${entry.value}"
}
