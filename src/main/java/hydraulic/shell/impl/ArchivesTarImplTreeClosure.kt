/*
 * Pairs a path with its byte size, using zero for directories, missing paths and anything else
 * that isn't a regular file.
 */
package hydraulic.shell.impl

import java.nio.file.Files
import java.nio.file.Path

internal object ArchivesTarImplTreeClosure : (Path) -> Pair<Path, Long> {
    override fun invoke(path: Path): Pair<Path, Long> {
        val size = if (Files.isRegularFile(path))
            Files.size(path)
        else
            0L

        return Pair(path, size)
    }
}
