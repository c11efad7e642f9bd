/*
 * Path helpers for re-creating a path on another file system and for resolving symlink chains to
 * test whether they escape a root.
 */
package hydraulic.shell.impl

import java.nio.file.FileSystem
import java.nio.file.Files
import java.nio.file.Path

/**
 * Rebuilds the path by name, e.g. absolute /a/b becomes the target root separator, then a, then b;
 * relative paths start from an empty path.
 */
fun Path.switchFileSystem(targetFS: FileSystem): Path {
    var ret = targetFS.getPath(if (this.isAbsolute) targetFS.separator else "")
    for (node in this) {
        if (node.toString().isNotBlank()) {
            ret = ret.resolve(node.fileName.toString())
        }
    }
    return ret
}

/**
 * Follows links until reaching a non-link, resolving each target against the link's parent.
 * Returns the final target, plus true when it lies outside root or can't be relativized against
 * it.
 */
fun doesSymlinkPointOutsideRoot(entry: Path, root: Path): Pair<Path, Boolean> {
    var dest = entry
    while (Files.isSymbolicLink(dest)) {
        dest = dest.parent.resolve(Files.readSymbolicLink(dest)).normalize()
    }

    // check for symlinks that redirect paths outside the expected root directory
    val relative = try { root.normalize().relativize(dest.normalize()) } catch (e: IllegalArgumentException) { null }
    return dest to (relative == null || relative.startsWith(".."))
}
