/*
 * Mutable tally kept during archive extraction: root tracking, exclusion count, symlinks.
 */
package hydraulic.shell.impl

import java.nio.file.Path

internal class ArchiveExtractionState(
    var singleRoot: Boolean = true,
    var lastRoot: Path? = null,
    var numExclusions: Int = 0,
    val symlinks: HashMap<Path, Path> = HashMap()
)
