/*
 * Packs a directory tree into a zip or tar archive and unpacks zip, tar, ar and compressed
 * tarballs into a directory, reporting progress through the shell's tracker. archiveImpl picks the
 * writer from the destination's extension, while extractImpl picks the reader from the file's
 * leading bytes. Extraction sends every entry through extractAnArchiveEntry, which checks the
 * entry's path and remaps it, writes the file or directory, and records each symbolic link in an
 * ArchiveExtractionState. finishArchiveExtraction must run once all entries are done: it creates
 * the recorded links and can then move a single top-level directory up into the destination.
 * tarImpl writes to a temporary file and moves it into place only if every step succeeds.
 */
package hydraulic.shell.impl

import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.progress.ProgressReport
import hydraulic.progress.forEachWithProgress
import hydraulic.progress.inputStreamWithProgress
import hydraulic.progress.withProgress
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.concurrency.safeParallel
import hydraulic.utils.error.UserError
import hydraulic.utils.os.CurrentOperatingSystem

import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.util.Date
import java.util.Random

import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.extension
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.pathString
import kotlin.io.path.readSymbolicLink
import kotlin.io.use
import kotlin.math.abs
import kotlin.use

import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveException
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorInputStream
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.apache.commons.compress.compressors.CompressorStreamFactory.BZIP2
import org.apache.commons.compress.compressors.CompressorStreamFactory.GZIP
import org.apache.commons.compress.compressors.CompressorStreamFactory.XZ
import org.apache.commons.compress.compressors.CompressorStreamFactory.Z
import org.apache.commons.compress.compressors.CompressorStreamFactory.ZSTANDARD
import org.tinylog.Supplier
import org.tinylog.kotlin.Logger

/**
 * Extensions, compared in lower case, that make archiveImpl write a zip instead of a tarball.
 */
val zipExtensions = setOf("zip", "jar")

/**
 * Chooses the format from the destination name alone; for example "out.tar.gz" has the extension
 * "gz", so it goes to the tarball check, while "lib.JAR" goes to zip.
 */
fun Shell.archiveImpl(source: Path, destinationFile: Path) {
    if (destinationFile.extension.lowercase() !in zipExtensions) {
        // A suffix match on the whole name, not just the last extension, so multi-part endings
        // such as ".tar.gz" can be matched.
        if (Shell.supportedArchiveExtensions.any { destinationFile.name.lowercase().endsWith(it.lowercase()) })
            tar(source, destinationFile)
        else
            throw UnsupportedOperationException("Could not determine archive formats from the extension of ${destinationFile.name}. Supported archive formats are ${Shell.supportedArchiveExtensions.joinToString()}")
    } else {
        zip(source, destinationFile)
    }
}

/**
 * A file shorter than four bytes gives a shorter array from readNBytes, so the comparison fails
 * and the caller treats the file as a tarball.
 */
private fun isZip(file: Path): Boolean {
    file.inputStream().buffered().use { s ->
        // Check for the zip magic bytes.
        val header = s.readNBytes(4)
        return header.contentEquals(byteArrayOf(0x50, 0x4B, 0x03, 0x04))
    }
}

/**
 * The format is chosen by content and not by name, so a zip renamed to ".tar" is still unpacked as
 * a zip.
 */
fun Shell.extractImpl(file: Path, destinationDirectory: Path?, options: Shell.ExtractOptions) {
    file.verifyIsExistingFile()
    val name = file.name

    val dest = when {
        // An explicit destination is resolved against the shell's working directory; otherwise
        // "app.zip" unpacks into "app", and any other name unpacks into the working directory
        // itself.
        destinationDirectory != null -> (dir div destinationDirectory).normalize()
        name.endsWith(".zip") -> path(name.substringBeforeLast("."))
        else -> dir
    }

    // The destination is created before anything else, because entry writes only create the
    // parents of each file.
    mkdir(dest)

    log("unzip {} {}", file, dest)

    if (isZip(file))
        extractZipFile(file, dest, name, options)
    else
        extractTarball(file, dest, name, options)
}

/**
 * ZipFile reads the archive through a random-access channel, so every entry is listed before any
 * is extracted, and the progress tracker knows the total count.
 */
private fun Shell.extractZipFile(file: Path, dest: Path, name: String, options: Shell.ExtractOptions?) {
    val state = ArchiveExtractionState()

    // Each entry gets its own input stream, which is closed before the next entry begins.
    ZipFile(FileChannel.open(file, StandardOpenOption.READ)).use { zf ->
        zf.entries.toList().forEachWithProgress(progressTracker, "Extracting ${file.fileName}") { entry ->
            zf.getInputStream(entry).use { input ->
                extractAnArchiveEntry(entry, name, state, dest, options?.remapSpec, input)
            }
        }
    }

    finishArchiveExtraction(state, options, dest)
}

private fun Shell.extractTarball(file: Path, dest: Path, name: String, options: Shell.ExtractOptions?) {

    val state = ArchiveExtractionState()

    // The 2 MiB buffer supports mark and reset, which the compressor probe needs so it can look at
    // the magic bytes and then rewind.
    file.inputStreamWithProgress(progressTracker, "Extracting ${file.fileName}").buffered(2*1024*1024).use { ins ->
        val input: ArchiveInputStream = try {
            // Figure out which compressor we're dealing with by probing the magic bytes.
            val compressed: CompressorInputStream = CompressorStreamFactory().createCompressorInputStream(ins)
            // A compressed stream is probed a second time, in openArchive, to find out which
            // archive format it holds.
            openArchive(file, dest, name, compressed)
        } catch (e: CompressorException) {
            // Not compressed.
            openArchive(file, dest, name, ins)
        }

        // Tar, ar and other stream formats are read strictly in order, and each entry's data is
        // read from the shared archive stream right after nextEntry.
        val remapSpec = options?.remapSpec

        // Unzip files and directories
        var entry: ArchiveEntry? = null
        try {
            // The loop keeps the latest entry in a variable so that a failure can name the entry
            // being read.
            while (input.nextEntry.also { entry = it } != null) {
                if (input.canReadEntryData(entry)) {
                    extractAnArchiveEntry(entry!!, name, state, dest, remapSpec, input)
                } else {
                    // An entry whose data the library reports it cannot read stops the whole
                    // extraction rather than skipping that entry.
                    throw UserError(
                        "Unable to read ${entry!!.name} from $name, check for corrupted archive or exotic features."
                    )
                }
            }
        } catch (e: Exception) {
            // Every failure, including the UserError above and an interruption, reaches the caller
            // as the cause of an IOException that names the entry.
            throw IOException("Extraction failed whilst reading ${entry?.name ?: "first entry [unknown name]"}", e)
        } finally {
            // Closing the archive stream also closes the buffered file stream beneath it.
            input.close()
        }
    }

    finishArchiveExtraction(state, options, dest)
}

private fun Shell.finishArchiveExtraction(
    state: ArchiveExtractionState,
    options: Shell.ExtractOptions?,
    dest: Path
) {
    // Links are created only after every regular file and directory has been written.
    createSymlinkFarm(state.symlinks)

    // This runs only when every entry shared the same first path segment and the caller asked to
    // skip that segment.
    if (state.singleRoot && options?.skipSingleRoot == true) {
        // The root is given a random name inside dest before mv moves it to dest.
        val temp = dest div "tmp-${abs(Random().nextLong())}"
        val root = state.lastRoot!!
        val realRoot = dest div root
        // A lone "Contents" directory that holds "Home" is left where it is, because it matches
        // the layout of a macOS bundle.
        if (realRoot.fileName.toString() == "Contents") {
            if ((realRoot div "Home").isDirectory()) {
                log("Not renaming single root because it looks like the root of a macOS bundle.")
                return
            }
        }
        // The root may be missing when every entry under it was excluded by the remap spec, so the
        // exclusion count is logged to explain this.
        if (realRoot.notExists()) {
            log("No files were left in the single root directory, probably an empty archive or remap rules are the cause " +
                    "(there were ${state.numExclusions} remap exclusions)")
            return
        }
        if (realRoot.isDirectory()) {
            Files.move(realRoot, temp)
            mv(temp, dest)
        }
    }
}

private fun Shell.extractAnArchiveEntry(
    entry: ArchiveEntry,
    name: String,
    state: ArchiveExtractionState,
    dest: Path,
    remapSpec: RemapSpec?,
    archiveStream: InputStream
) {
    // Checking on each entry lets a long extraction be cancelled; Thread.interrupted also clears
    // the thread's interrupt flag.
    if (Thread.interrupted()) {
        throw InterruptedException()
    }

    // Archive file names should always use / regardless of the platform.
    // Ensure we never allow a path like ../../../Whatever in a malicious
    // archive to write outside the destination directory!
    val pathOrig: Path = try {
        // Names such as "./bin/x" lose their leading "./" before checking, so tarballs made from
        // "." pass.
        val pathStr = entry.name.removePrefix("./")
        Paths.get(pathStr).also { path ->
            if (path.isAbsolute) throw Exception("Absolute path but archives should only contain relative paths: $path")
            // Any name that normalization changes is rejected; for example "a/../b" becomes "b"
            // and fails, while "../x" stays the same and is caught by the ".." check below.
            val normalized = path.normalize().toString()
            if (normalized != path.toString() && !normalized.isBlank())
                throw Exception("Path changed during normalization, possible attack? $path became $normalized")
            // The ".." check compares path segments, so a name like "..foo/x" is not rejected.
            if (path.normalize().startsWith(".."))
                throw Exception("Path points outside the destination directory: $path")
        }
    } catch (e: Exception) {
        // Every rejection becomes a UserError that names the archive and the raw entry name.
        throw UserError("Entry in $name has a bad file name: ${entry.name}, check for wrong operating system?", e)
    }

    // An entry such as "./" is empty once its prefix is removed, so it creates nothing and does
    // not count toward the root tracking.
    if (pathOrig.toString().isBlank())
        return

    // Compute the name of the single root directory if present and track whether there appears to be more than one.
    if (state.lastRoot == null) {
        // The first entry's first segment becomes the candidate single root, converted to the
        // destination's file system.
        state.lastRoot = pathOrig.first().switchFileSystem(dest.fileSystem)
    } else if (state.singleRoot) {
        // Is this sometimes different on Windows ..?! Possibly needs path comparison.
        if (state.lastRoot.toString() != pathOrig.first().toString()) {
            // Once a different first segment has been seen, singleRoot stays false for the rest of
            // the archive.
            state.singleRoot = false
        }
    }

    val path =
        if (remapSpec != null) {
            // The remap spec always sees "/"-joined names, whatever the platform separator is.
            val orig = pathOrig.joinToString("/")
            val remapped = remapSpec.map(orig)
            // A null result means the spec excludes the entry; the count is kept for the message
            // in finishArchiveExtraction.
            if (remapped == null) {
                logVerbose("unzip: skipping due to remap spec exclusion: {}", pathOrig)
                state.numExclusions++
                return
            } else {
                logVerbose("Remapped $orig to $remapped")
                dest.div(remapped)
            }
        } else {
            dest.div(pathOrig)
        }

    val tarEntry = entry as? TarArchiveEntry
    val zipEntry = entry as? ZipArchiveEntry

    val unsupported = when {
        // Hard links, sparse files, devices and FIFOs are skipped with a warning; in each case
        // nothing is created and no permissions are set.
        tarEntry?.isLink == true -> "Hard link"
        tarEntry?.isSparse == true -> "Sparse file"
        tarEntry?.isBlockDevice == true || tarEntry?.isCharacterDevice == true -> "Device file"
        tarEntry?.isFIFO == true -> "FIFO"
        else -> null
    }
    if (unsupported != null) {
        Logger.warn {
            "Skipping archive entry as this type of file is not yet supported: $pathOrig: $unsupported"
        }
        return
    }

    // Tar links are marked in the entry header, while zip links are marked only by Unix mode bits.
    val isSymbolicLink = tarEntry?.isSymbolicLink == true || zipEntry?.isUnixSymlink == true
    if (entry.isDirectory) {
        // Parents are created for files as well, because an entry can come before the entry for
        // its directory.
        path.createDirectories()
    } else {
        // Tar files can be out of order as well.
        path.parent.createDirectories()

        if (isSymbolicLink) {
            // Links are only recorded here and created once the whole archive has been extracted.
            if (tarEntry != null) {
                // Absolute POSIX link targets get the drive letter of the working directory on Windows.
                val linkTarget: Path =
                    if (tarEntry.linkName.startsWith('/') && CurrentOperatingSystem.isRunningOnWindows()) {
                        val driveLetter = dir.root.toString().first()
                        Paths.get("$driveLetter:" + tarEntry.linkName.replace('/', '\\'))
                    } else {
                        Paths.get(tarEntry.linkName).switchFileSystem(dir.fileSystem)
                    }
                // A later entry with the same path replaces the link target recorded earlier.
                state.symlinks[path] = linkTarget
            } else {
                // ZIP: the link target is stored as the entry's content.
                state.symlinks[path] = Paths.get(String(archiveStream.readAllBytes())).switchFileSystem(dir.fileSystem)
            }
        } else {
            // Write output.
            val message = "Extracting ${path.fileName}"
            val start = System.nanoTime()
            try {
                // An existing file is truncated and overwritten, so repeated extraction into the
                // same place replaces content without an error.
                val ostream = Files.newOutputStream(path, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
                ostream.buffered().use { out ->
                    archiveStream.fasterTransferTo(out)
                }
            } finally {
                // Timing is logged in the finally block, so a failed copy is still traced with its
                // duration.
                val elapsed = (System.nanoTime() - start) / 1_000_000
                org.tinylog.Logger.trace(Supplier { "$message [finished, took $elapsed msec]" })
            }
            // The timestamp is set after the output stream has closed, so the write cannot
            // overwrite it.
            val instant = FileTime.fromMillis(entry.lastModifiedDate.time)
            Files.setLastModifiedTime(path, instant)
        }
    }

    // Links are skipped here because they do not exist on disk until createSymlinkFarm runs.
    if (!isSymbolicLink) {
        if (tarEntry != null) {
            // The uid/gid can also be set but not sure we need those yet.
            path.setPosixMode(convertOctalPermissions(tarEntry.mode))
        } else if (entry is ArArchiveEntry) {
            path.setPosixMode(convertOctalPermissions(entry.mode))
        } else if (entry is ZipArchiveEntry) {
            // A zip unixMode of 0 means the entry carries no Unix permissions, so the file keeps
            // whatever mode it was created with.
            if (entry.unixMode != 0)
                path.setPosixMode(convertOctalPermissions(entry.unixMode))
        }
    }
}

fun Shell.tarImpl(
    destination: Path,
    source: Path,
    options: Shell.TarOptions
): Path {
    // The temporary file sits next to the destination, so the final move stays in the same
    // directory, and the name keeps the destination's suffix for codec detection.
    val tmpFile = destination.parent div ".tmp-${destination.fileName}"
    try {
        // An unsupported suffix throws here, inside the try, so the temporary file is deleted
        // before the exception is rethrown.
        val compress =
            getTarCodecFromExtension(
                tmpFile.fileName.toString(),
                tmpFile
            )

        val compressedOut = tmpFile.outputStream().buffered().let { s ->
            if (compress != null)
                CompressorStreamFactory().createCompressorOutputStream(compress, s)
            else
                s
        }
        TarArchiveOutputStream(compressedOut).use { tarOut ->

            tarOut.setAddPaxHeadersForNonAsciiNames(true)
            tarOut.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU)

            // Progress starts with a total of zero and is sent again once the walk has summed the
            // file sizes.
            val tarProgress = ProgressReport("Creating ${destination.fileName}", 0L, 0L, Progress.Units.BYTES)
            progressTracker.accept(tarProgress)

            // Walk the tree in parallel and read in all paths first.
            val allDirsAndSizes = walkImpl(source).use { str ->
                str.safeParallel().map(ArchivesTarImplTreeClosure).toList()
            }

            // Write out the data.
            val totalBytes = allDirsAndSizes.sumOf { it.second }
            // A tree made only of directories or empty files would sum to 0, so 1 is used as the
            // expected total instead.
            var expected = tarProgress.withExpectedTotal(if (totalBytes == 0L) 1L else totalBytes)
            progressTracker.accept(expected)

            for ((file, size) in allDirsAndSizes) {

                // Prefix the entry name with the desired root directory, if present
                val root = (options.rootDirectory?.let { "$it/" } ?: "")
                // The source itself relativizes to an empty name and is skipped, unless a root
                // directory is set, in which case it becomes the entry "root/".
                val entryName = root + source.relativize(file)
                if (entryName.isBlank())
                    continue

                val isDirectory = file.isDirectory()
                // a link that the walk followed goes in as what it points to
                val isSymlink = file.isSymbolicLink() && when (symLinkFollowing) {
                    Shell.SymlinkFollowing.ALWAYS_FOLLOW -> false
                    Shell.SymlinkFollowing.FOLLOW_EXTERNAL -> !doesSymlinkPointOutsideRoot(file, source).second
                    else -> true
                }

                // Make a new entry for this file to go in the archive.
                val entry = if (isSymlink) {
                    TarArchiveEntry(entryName, TarConstants.LF_SYMLINK).apply {
                        // Windows targets are rewritten to POSIX form; for example "C:\opt\x"
                        // becomes "/opt/x".
                        linkName = file.readSymbolicLink().pathString.replace('\\', '/').replace(Regex("^[A-Za-z]:"), "")
                    }
                } else {
                    // This constructor reads the file's own metadata; the fields set below then
                    // override the time, owner and mode.
                    TarArchiveEntry(file, entryName)
                }

                // Use the supplied data as a default if present, else pull it from the file.
                entry.modTime = Date.from(
                    options.mtime
                        ?: file.getLastModifiedTime(LinkOption.NOFOLLOW_LINKS).toInstant()
                )

                // Each owner field from the options is applied only when it is set, so any that
                // are left unset keep the values taken from the file.
                options.userID?.run { entry.setUserId(this) }
                options.groupID?.run { entry.setGroupId(this) }
                options.userName?.run { entry.userName = this }
                options.groupName?.run { entry.groupName = this }

                if (isDirectory)
                    // Links are read without following them, while regular files and directories
                    // follow them; the type bits are then combined with the permission bits.
                    entry.mode = file.getPosixMode(!isSymlink).mode or UnixStat.DIR_FLAG
                else
                    entry.mode = file.getPosixMode(!isSymlink).mode or UnixStat.FILE_FLAG

                tarOut.putArchiveEntry(entry)

                if (isDirectory || isSymlink) {
                    // no-op
                } else {
                    // add file contents
                    file.inputStream().withProgress(progressTracker, expected).use { fis ->
                        fis.fasterTransferTo(tarOut)
                        // The progress base moves forward by the size that the walk recorded, so
                        // the next file's progress wrapper starts from this file's end.
                        expected = expected.withIncremented(size)
                    }
                }

                tarOut.closeArchiveEntry()   // Must come after wrapping with the progress wrapper
            }

            // finish writes the tar trailer and, through it, flushes any compressor output before
            // the stream is closed.
            tarOut.finish()
        }
        // Replacing any existing destination makes the new archive appear only once it is
        // complete.
        return tmpFile.moveTo(destination, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: Exception) {
        tmpFile.deleteIfExists()
        // The exception is rethrown unchanged once the partial temporary file has been removed.
        throw e
    }
}

private fun getTarCodecFromExtension(
    tmpFileStr: String,
    tmpFile: Path
): String? {
    // Matching ignores case, so ".TAR.GZ" maps to gzip, while an ending such as ".tgz" throws.
    return when {
        // ".tar" is tested first, which is safe because none of the compressed suffixes end in
        // ".tar".
        tmpFileStr.endsWith(".tar", true) -> null    // uncompressed
        tmpFileStr.endsWith(".tar.gz", true) -> GZIP
        tmpFileStr.endsWith(".tar.bz2", true) -> BZIP2
        tmpFileStr.endsWith(".tar.Z", true) -> Z
        tmpFileStr.endsWith(".tar.xz", true) -> XZ
        tmpFileStr.endsWith(".tar.zstd", true) -> ZSTANDARD
        else -> throw UnsupportedOperationException("Unknown tarball archive extension: $tmpFile")
    }
}

private fun Shell.openArchive(
    file: Path,
    dest: Path,
    name: String,
    compressed: InputStream
): ArchiveInputStream {
    val input: ArchiveInputStream
    try {
        val ins = compressed.buffered()
        // detect needs a stream that supports mark, which the buffered wrapper provides, so it can
        // read the header and rewind.
        val type = ArchiveStreamFactory.detect(ins)
        log("unzip {} {} (detected {} format)", file, dest, type)
        input = ArchiveStreamFactory().createArchiveInputStream(type, ins)
    } catch (e: ArchiveException) {
        // Probably an uncompressed file type we don't support. zstd maybe.
        // Not TAR compressed or .tar file, or compressed with some other unsupported codec.
        throw UserError("Don't know how to unpack file " + name + "\n" +
                "Supported formats are: " + (ArchiveStreamFactory.findAvailableArchiveInputStreamProviders().keys +
                CompressorStreamFactory.findAvailableCompressorInputStreamProviders().keys))
    }
    return input
}
