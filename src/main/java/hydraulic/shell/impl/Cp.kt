package hydraulic.shell.impl

import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.progress.ProgressReport
import hydraulic.progress.forEachWithProgress
import hydraulic.progress.inputStreamWithProgress
import hydraulic.progress.parallelForEachWithProgress
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.concurrency.Threading
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentHashMap

import kotlin.io.FileSystemException
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.name
import kotlin.io.path.notExists

import org.tinylog.kotlin.Logger

internal fun Shell.cpImpl(
    source: Path,
    destination: Path,
    prepareMessage: String,
    copyingMessage: String,
    remapSpec: RemapSpec?,
    forceDestDirectory: Boolean
) {
    // isDirectory follows symlinks, so a symlink to a directory counts as a directory source here
    // and is handled by the isSymlink branch below.
    val srcIsDir = source.isDirectory()
    val isSymlink = source.isSymbolicLink()
    // forceDestDirectory makes the destination be treated as a directory even if it does not exist
    // yet or is an existing file.
    val destIsDir = destination.isDirectory() || forceDestDirectory
    val destIsFile = !destIsDir

    // Only file sources get their destination prepared up front; directory sources create their
    // destination later, in the directory branch.
    if (destination.notExists() && !srcIsDir) {
        if (forceDestDirectory)
            destination.createDirectories()
        else {
            if (!destination.parent.exists())
                destination.parent.createDirectories()
        }
    }

    when {
        // File into a directory: the file keeps its own name, which may be renamed or excluded by
        // the remap spec, and is placed inside the destination directory.
        !srcIsDir && destIsDir -> {
            val fileName = source.fileName
            applyRemap(fileName, destination, remapSpec)?.also { actualDestination ->
                log("cp {} {}", source, actualDestination)
                source.possiblyTrackedCopyTo(actualDestination, progressTracker, copyingMessage)
            }
        }

        !srcIsDir && destIsFile -> {
            // Only the destination's last name component is checked against the remap spec; if the
            // spec maps it to null the copy is skipped silently, and a non-null result is not used
            // as a new name.
            if (remapSpec != null && remapSpec.map(destination.name.replace(destination.fileSystem.separator, "/")) == null)
                return
            log("cp {} {}", source, destination)
            source.possiblyTrackedCopyTo(destination, progressTracker, copyingMessage)
        }

        else -> {
            // Copying a directory onto a destination ending in an archive extension or .jar is
            // rejected before any file is touched.
            if (destIsFile) {
                (Shell.supportedArchiveExtensions + ".jar").forEach {
                    if (destination.fileName.toString().endsWith(it)) {
                        throw UnsupportedOperationException("No longer implemented, use zip() instead. ($destination)")
                    }
                }
            }
            when {
                // A symlinked source is recreated as a symlink with the same target text,
                // replacing whatever was at the destination.
                isSymlink -> {
                    val target = Files.readSymbolicLink(source)
                    destination.deleteIfExists()
                    Files.createSymbolicLink(destination, target)
                    log("cp {} {} -> {}", source, destination, target)
                }

                destination.exists() && (destIsFile) -> {
                    // The destination exists and is not a directory here, so this require throws
                    // IllegalArgumentException with the refusal message.
                    require(!destination.exists() || destination.isDirectory()) { "Refusing to copy a directory ($source) onto a pre-existing file ($destination)" }
                    val exists = destination.exists()
                    unreachable("src = $source dest = $destination [$exists/${destination.notExists()}/${destination.isDirectory()}]")
                }

                else -> {
                    // Directory to directory: the destination root is created first, then the tree
                    // is copied entry by entry.
                    progressTracker.accept(ProgressReport(prepareMessage))
                    destination.createDirectories()
                    log("cp {} {}", source, destination)
                    cpDirToDir(source, copyingMessage, destination, remapSpec)
                }
            }
        }
    }
}


private fun Path.possiblyTrackedCopyTo(dest: Path, progress: Progress.Consumer, copyingMessage: String) {
    // On the same filesystem Files.copy is used directly; across filesystems the bytes are
    // streamed with progress reporting, and the message is formatted with a count of 1.
    if (fileSystem == dest.fileSystem) {
        Files.copy(this, dest, StandardCopyOption.REPLACE_EXISTING)
    } else Files.newOutputStream(dest, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE).buffered().use { out ->
        inputStreamWithProgress(
            progress,
            copyingMessage.format(1)
        ).use { inputStream ->
            inputStream.fasterTransferTo(out)
        }
    }
}

// Maps a path relative to the copy source onto the destination, or returns null if the remap spec excludes it.
private fun applyRemap(relativeSource: Path, destination: Path, remapSpec: RemapSpec?): Path? {
    // The relative path is moved onto the destination filesystem before resolving, because
    // resolving a path from a different provider fails.
    val switched = relativeSource.switchFileSystem(destination.fileSystem)
    return if (remapSpec != null) {
        // Remap specs work on '/'-separated strings, so a Windows path like b\c.txt is looked up
        // as b/c.txt; a null result means the entry is excluded.
        remapSpec.map(switched.toString().replace(destination.fileSystem.separator, "/"))
            ?.let { destination.resolve(it.toString()) }
    } else {
        destination.resolve(switched)
    }
}


private fun Shell.cpDirToDir(
    source: Path,
    copyingMessage: String,
    destination: Path,
    remapSpec: RemapSpec?
) {
    // The walk is materialised into a list so its size can go into the progress message before
    // copying starts.
    val sourceContents = walkImpl(source).toList()

    // Symlinks are collected while copying and created together at the end.
    val symlinks = ConcurrentHashMap<Path, Path>()
    // Directories are made rwxr-xr-x while their contents are written; their original modes are
    // kept here and applied only after every entry is copied, so a read-only directory cannot
    // block writes into it.
    val dirPermissions = ConcurrentHashMap<Path, Set<PosixFilePermission>>()
    val loggingScope = Threading.currentLoggingScopeName
    // With an SSH session entries are copied one at a time; otherwise they are copied in parallel,
    // which is why both maps are concurrent.
    if (sshSession != null) {
        sourceContents.forEachWithProgress(
            progressTracker,
            copyingMessage.format(sourceContents.size)

        ) { f ->
            Threading.runWithLoggingScope(loggingScope) {
                copyFile(source, destination, remapSpec, symlinks, dirPermissions, f)
            }
        }
        // Directory permissions are restored only after all files have been copied.
        dirPermissions.entries.forEachWithProgress(progressTracker, "Copying directory permissions") {
            // Failures to restore a mode, such as on non-POSIX filesystems, are ignored.
            runCatching { it.key.setPosixMode(it.value) }
        }
    } else {
        sourceContents.parallelForEachWithProgress(
            progressTracker,
            copyingMessage.format(sourceContents.size)
        ) { f ->
            Threading.runWithLoggingScope(loggingScope) {
                copyFile(source, destination, remapSpec, symlinks, dirPermissions, f)
            }
        }

        dirPermissions.entries.parallelForEachWithProgress(progressTracker, "Copying directory permissions") {
            runCatching { it.key.setPosixMode(it.value) }
        }
    }

    try {
        createSymlinkFarm(symlinks)
    } catch (e: FileSystemException) {
        // Only this specific privilege error becomes a UserError with setup hints; other
        // FileSystemExceptions from symlink creation are caught here and not rethrown.
        if ("A required privilege is not held by the client" == e.message) {
            throw UserError(
                "Could not create a symlink in $destination - check that:\n\u2022 The target filing system supports symlinks (watch out for cross VM mounts)\n\u2022 Windows developer mode is enabled, or you have the \"Create Symbolic Links\" user privilege.",
                e
            )
        }
    }

}

internal fun Shell.createSymlinkFarm(symlinks: Map<Path, Path>) {
    // Works on a private copy so the caller's map is not modified.
    val copy = HashMap(symlinks)
    while (copy.isNotEmpty()) {
        var removed = 0
        // Iterates over a snapshot of the entries so entries can be removed from copy inside the
        // loop. Each pass creates every link whose target already resolves, so chains are built in
        // order: with a -> b, b -> c and c existing, b is created before a's target can resolve.
        copy.entries.toHashSet().forEach { (key, value) ->
            key.parent.createDirectories()
            // The target can be "alias/../", and depending on if the intermediate directory has
            // already been created/resolved or not, the path "exists" or not, so we construct and check
            // the path relative to the symlink.
            if ((key.parent / value).notExists()) {
                return@forEach
            }
            logVerbose("ln -s {} {}", value, key)
            Files.createSymbolicLink(key, value)
            copy.remove(key)
            removed++
        }
        // A pass that creates nothing means the remaining targets never resolve, so they are
        // created as dangling links in one go and the loop stops.
        if (removed == 0 && copy.isNotEmpty()) {
            // We haven't managed to resolve any new symlinks, which means
            // that we're now dealing with _dangling_ symlinks. They are created anyway.
            Logger.debug {
                "Extracted an archive with dangling symlinks, this may be unsafe on Windows:" + System.lineSeparator() + copy.entries.bulletedList {
                    "→ ${it.key} points to ${it.value}"
                }
            }
            copy.forEach { (key, value) ->
                Files.createSymbolicLink(key, value)
            }
            break
        }
    }
}

private fun Shell.copyFile(
    source: Path,
    destination: Path,
    remapSpec: RemapSpec?,
    symlinks: ConcurrentHashMap<Path, Path>,
    dirPermissions: ConcurrentHashMap<Path, Set<PosixFilePermission>>,
    f: Path
) {
    // For example source /a and f /a/b/c.txt give b/c.txt, which is then remapped under
    // destination.
    val relativeSource = source.relativize(f)
    val destinationFile = applyRemap(relativeSource, destination, remapSpec)
    if (destinationFile == null) {
        logVerbose("cp: skipped due to remap exclusion: {}", relativeSource)
        return
    }
    val isSymlink = Files.isSymbolicLink(f)
    if (isSymlink) {
        // Check the state of the symlink -- are we following it or not?
        val (target, outsideRoot) = doesSymlinkPointOutsideRoot(f, source)
        // true means recreate the entry as a symlink, false means copy what it points to.
        // FOLLOW_EXTERNAL keeps links that stay inside the source root and copies the content of
        // links leading outside it.
        val decision = when (symLinkFollowing) {
            Shell.SymlinkFollowing.FOLLOW_ARGUMENTS,
            Shell.SymlinkFollowing.NEVER_FOLLOW -> true

            Shell.SymlinkFollowing.ALWAYS_FOLLOW -> false
            Shell.SymlinkFollowing.FOLLOW_EXTERNAL -> !outsideRoot
        }
        if (decision) {
            // Any existing entry is removed now so the deferred createSymbolicLink in
            // createSymlinkFarm does not find the path occupied.
            destinationFile.deleteIfExists()
            // The link is not created yet; its target text is rebuilt on the destination
            // filesystem so relative targets stay relative, and createSymlinkFarm creates it after
            // all files exist.
            symlinks[destinationFile] = destination.fileSystem.getPath(Files.readSymbolicLink(f).toString())
        } else {
            // We're well outside the jurisdiction of the source root for this copy, *or* we're always following the
            // links, so make a direct copy of the file contents.
            logVerbose("Copying symlink target: {} -> {} -> {}", f, target, destinationFile)
            // A directory target yields only an empty directory at destinationFile; this branch
            // does not copy its entries.
            if (target.isDirectory()) {
                destinationFile.createDirectories()

            } else {
                Files.copy(
                    target,
                    destinationFile,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES
                )
            }
        }

    } else {
        if (Files.isDirectory(f)) {
            destinationFile.createDirectories()
            // Remember the original mode and give the directory general read/traverse permissions meanwhile.
            runCatching {
                // Both calls sit in runCatching, so on filesystems without POSIX permissions the
                // directory is still created but no mode is recorded or changed.
                dirPermissions[destinationFile] = f.getPosixMode(false)
                destinationFile.setPosixMode(PosixFilePermissions.fromString("rwxr-xr-x"))
            }
        } else if (Files.isReadable(f)) {
            logVerbose("cp {} {}", f, destinationFile)
            destinationFile.parent.createDirectories()
            // The parent is created first because the parallel walk may reach a file before its
            // directory entry.
            Files.copy(f, destinationFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
            // The POSIX mode is set again after the copy; Files.getPosixFilePermissions throws
            // UnsupportedOperationException on non-POSIX filesystems, which runCatching swallows.
            runCatching {
                val originalMode = Files.getPosixFilePermissions(f)
                destinationFile.setPosixMode(originalMode)
            }
        } else {
            // An unreadable non-directory entry aborts the whole copy with this exception.
            throw IOException("Could not read $f during copy.")
        }
    }
}
