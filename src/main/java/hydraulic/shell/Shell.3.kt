package hydraulic.shell

import hydraulic.shell.impl.extractImpl
import hydraulic.shell.impl.hashImpl
import hydraulic.shell.impl.zipImpl
import hydraulic.types.progress.Progress
import hydraulic.utils.os.CurrentOperatingSystem
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileSystemException
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.createLinkPointingTo
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.deleteExisting
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.notExists
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo

class Shell internal constructor(internal var dir: Path) : AutoCloseable, Progress.Trackable {

    internal var extractOptions = ExtractOptions()

    fun hash(path: Path, algorithm: String) = hashImpl(algorithm, path)

    fun hash(file: String, algorithm: String) = hash(path(file), algorithm)

    fun zip(source: Path, destination: Path) = zipImpl(source, destination)
    fun zip(source: String, destination: String) = zipImpl(path(source), path(destination))
    fun zip(source: String, destination: Path) = zipImpl(path(source), destination)
    fun zip(source: Path, destination: String) = zipImpl(source, path(destination))

    @JvmOverloads
    fun extract(
        file: Path,
        destinationDirectory: Path? = null,
        options: ExtractOptions = extractOptions
    ) = extractImpl(file, destinationDirectory, options)

    @JvmOverloads
    fun extract(file: String, destinationDirectory: String? = null, options: ExtractOptions = extractOptions) =
        extract(path(file), destinationDirectory?.let { path(it) }, options)

    @JvmOverloads
    fun extract(file: Path, destinationDirectory: String, options: ExtractOptions = extractOptions) =
        extract(path(file), path(destinationDirectory), options)

    fun unzip(file: Path, destinationDirectory: Path? = null) = extract(file, destinationDirectory)
    fun unzip(file: String, destinationDirectory: Path) = extract(path(file), destinationDirectory)
    fun unzip(file: String, destinationDirectory: String? = null) = extract(file, destinationDirectory)
    fun unzip(file: Path, destinationDirectory: String) = extract(file, destinationDirectory)

    /** ln -s */
    fun symLink(linkContent: Path, linkLocation: Path) {
        if (linkLocation.exists()) {
            // replace an existing non-directory entry at the link location
            if (!linkLocation.isDirectory()) {
                linkLocation.deleteExisting()
            }
        }

        log("ln -s $linkContent {}", linkLocation)
        val resolvedLocation = linkLocation.parent.div(linkContent)

        // symbolic links to a missing target are not reliable on Windows
        if (!resolvedLocation.exists() && CurrentOperatingSystem.isRunningOnWindows()) {
            throw UnsupportedOperationException(
                """
                    |Creating symbolic link to non-existent target. This is not reliable on Windows, please see API docs of Shell.symLink for more detail.
                    |$linkLocation -> $linkContent
                """.trimMargin()
            )
        }

        linkLocation.createSymbolicLinkPointingTo(linkContent)
    }

    /** ln -s */
    fun symLink(linkContent: String, linkLocation: String) =
        path(linkLocation).let { symLink(it.fileSystem.getPath(linkContent), it) }

    /** ln -s */
    fun symLink(linkContent: String, linkLocation: Path) =
        linkLocation.let { symLink(it.fileSystem.getPath(linkContent), it) }

    /** ln -s */
    fun symLink(linkContent: Path, linkLocation: String) = symLink(linkContent, path(linkLocation))

    private fun hardLinkOrCopy(linkLocation: Path, linkTarget: Path) {
        linkLocation.deleteIfExists()
        try {
            linkLocation.createLinkPointingTo(linkTarget)
        } catch (e: FileSystemException) {
            log("Could not hard link, falling back to copy: ${e.message}: $linkLocation -> $linkTarget")
            linkTarget.copyTo(linkLocation)
        }
    }

    private fun hardLinkImpl(source: Path, target: Path) {
        log("ln -R {} {}", source, target)

        require(source.exists())
        when {
            source.isDirectory() && target.notExists() -> target.createDirectories()
        }
        when {
            source.isDirectory() && target.isDirectory() -> {
                parallelWalk(source) {
                    val isDir = if (it != source && !it.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                        val newName = target / it.relativeTo(source)
                        newName.parent.createDirectories()
                        if (it.isSymbolicLink()) {
                            newName.deleteIfExists()
                            try {
                                newName.createSymbolicLinkPointingTo(it.readSymbolicLink())
                            } catch (e: FileSystemException) {
                                if (CurrentOperatingSystem.isRunningOnWindows()) {
                                    throw FileSystemException(
                                        newName.toString(),
                                        newName.toString(),
                                        "Couldn't create symlink: make sure you enabled Windows developer mode from the Settings app, " +
                                                "and aren't targeting an unusual filing system like a cross-VM mount."
                                    )
                                } else {
                                    throw FileSystemException(
                                        newName.toString(),
                                        newName.toString(),
                                        "Couldn't create symlink: are you targeting an unusual filing system that doesn't support symlinks?"
                                    )
                                }
                            }
                        } else {
                            hardLinkOrCopy(newName, it)
                        }
                        false
                    } else {
                        check(it.isDirectory())
                        true
                    }

                    if (isDir) {
                        // mirror the directory under the target
                        (target / it.relativeTo(source)).createDirectories()
                    }
                }
            }

            source.isRegularFile() && (!target.isDirectory() || target.notExists()) -> hardLinkOrCopy(target, source)
            source.isRegularFile() && target.isDirectory() -> hardLinkOrCopy(target / source.fileName, source)
            else -> error("Bad combination of source/dest types: source is ${if (source.isDirectory()) "a directory" else "a file"}, target is ${if (target.isDirectory()) "a directory" else "a file"}")
        }
    }

    /** ln -R */
    fun hardLink(source: Path, destination: Path) = hardLinkImpl(path(source), path(destination))

    /** ln -R */
    fun hardLink(source: String, destination: String) = hardLinkImpl(path(source), path(destination))

    /** ln -R */
    fun hardLink(source: String, destination: Path) = hardLinkImpl(path(source), destination)

    /** ln -R */
    fun hardLink(source: Path, destination: String) = hardLinkImpl(source, path(destination))

    /** ln -R */
    fun hardLink(source: String) = hardLinkImpl(path(source), dir)

    /** ln -R */
    fun hardLink(source: Path) = hardLinkImpl(path(source), dir)

    /** mv or merge-move (if overwriting an existing dir) to */
    fun mv(from: Path, to: Path) = mv0(path(from), path(to))

    /** mv or merge-move (if overwriting an existing dir) to */
    private fun mv0(from: Path, to: Path) {
        try {
            log("mv {} {}", from, to)
            from.moveTo(to, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: DirectoryNotEmptyException) {
            if (to.isDirectory()) {
                if (!from.isRegularFile()) {
                    parallelWalk(from) {
                        val newName = it.relativeTo(from)
                        if (newName.toString().isEmpty()) {
                            try {
                                it.deleteExisting()
                            } catch (e: DirectoryNotEmptyException) {
                                throw IllegalStateException("Directory not empty: $it\n${tree(it)}", e)
                            }
                        } else {
                            val dest = to / newName
                            if (it.isDirectory() && !it.isSymbolicLink()) {
                                if (it.listDirectoryEntries().isNotEmpty()) {
                                    error("Path not empty during merge move: $it:\n${tree(it)}")
                                }

                                it.deleteExisting()
                            } else {
                                dest.parent.createDirectories()
                                it.moveTo(dest, StandardCopyOption.REPLACE_EXISTING)
                            }
                        }
                    }
                } else {
                    val dest = to / from.fileName
                    from.moveTo(dest, StandardCopyOption.REPLACE_EXISTING)
                }
            } else {
                throw e
            }
        }
    }

    /** mv or merge-move (if overwriting an existing dir) to */
    fun mv(from: String, to: String) = mv(path(from), path(to))

    inner class ExtractOptions {
        /** if an archive has a single root directory, should we remove it when expanding the archive? */
        var skipSingleRoot: Boolean = false

        var remapSpec: RemapSpec? = null

        internal fun duplicate(): ExtractOptions {
            return ExtractOptions().also {
                it.remapSpec = this.remapSpec
                it.skipSingleRoot = this.skipSingleRoot
            }
        }
    }
}
