/*
 * Zips a directory tree into a file, using commons-compress ParallelScatterZipCreator so file
 * contents are compressed on a thread pool. The tree is walked into a list first. Each path then
 * becomes a ZipArchiveEntry with Unix mode, timestamp, size and compression method. Directory
 * entries go straight to the output stream, while file and symlink entries are queued for parallel
 * compression into backing stores from NIOScatterGatherBackingStoreSupplier. writeTo then appends
 * them. Progress is reported in three labelled phases: preparing, compressing and combining.
 */
package hydraulic.shell.impl

import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.shell.Shell

import java.io.ByteArrayInputStream
import java.nio.channels.FileChannel
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.Executors
import java.util.zip.ZipEntry

import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readAttributes
import kotlin.io.path.readSymbolicLink

import org.apache.commons.compress.archivers.zip.ParallelScatterZipCreator
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream

internal fun Shell.zipImpl(source: Path, destination: Path) {
    // Throws IllegalArgumentException when the source is not a directory.
    require(source.isDirectory())

    val executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
    val threadLocalStreams =
        NIOScatterGatherBackingStoreSupplier(destination)
    // writeTo shuts the pool down; the finally does so when zipping fails before it
    try { threadLocalStreams.use { scatterGatherBackingStoreSupplier: NIOScatterGatherBackingStoreSupplier ->
        val scatterZipOutputStream =
            ParallelScatterZipCreator(executor, scatterGatherBackingStoreSupplier)
        // An existing destination is truncated.
        val channel = FileChannel.open(destination, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)
        channel.use { channel ->
            ZipArchiveOutputStream(channel).use { zipArchiveOutputStream ->
                val preparingLabel = "Preparing to zip file tree"
                val files = try {
                    progressTracker.accept(ProgressReport(preparingLabel))
                    val visitOptions = if (symLinkFollowing == Shell.SymlinkFollowing.ALWAYS_FOLLOW) arrayOf(FileVisitOption.FOLLOW_LINKS) else emptyArray<FileVisitOption>()
                    // With ALWAYS_FOLLOW the walk descends into linked directories; use closes the
                    // walk stream once it is listed.
                    Files.walk(source, *visitOptions).use { it.toList() }
                } finally {
                    // Sent in finally so the phase is reported again even when walking throws.
                    progressTracker.accept(ProgressReport(preparingLabel, 0L, 1L))
                }
                files
                    .withProgress(progressTracker, ProgressReport("Zip: Compressing files"))
                    .onEach { file ->
                        if (file == source) return@onEach
                        // Zip names use '/' on every platform, e.g. a\b.txt becomes a/b.txt.
                        var name = source.relativize(file).toString().replace('\\', '/')
                        // Links are stored as links unless every link is followed, in which case
                        // the target's content and type are used.
                        val isSymlink = file.isSymbolicLink() && symLinkFollowing != Shell.SymlinkFollowing.ALWAYS_FOLLOW
                        // The trailing slash is what makes ZipArchiveEntry.isDirectory true.
                        if (!isSymlink && file.isDirectory()) {
                            if (!name.endsWith('/')) name += '/'
                        }
                        val zipArchiveEntry = ZipArchiveEntry(name)
                        zipArchiveEntry.unixMode = file.getPosixMode(!isSymlink).mode
                        if (isSymlink) {
                            // LINK_FLAG is what isUnixSymlink checks below.
                            zipArchiveEntry.unixMode = zipArchiveEntry.unixMode or UnixStat.LINK_FLAG
                        } else {
                            // directory or regular-file flag in the Unix mode half of the external attributes
                            zipArchiveEntry.externalAttributes = zipArchiveEntry.externalAttributes or if (zipArchiveEntry.isDirectory) 0x40000000L else 0x80000000L
                        }
                        // a link stored as a link is described by itself, and may dangle
                        val attributes = file.readAttributes<BasicFileAttributes>(*if (isSymlink) arrayOf(LinkOption.NOFOLLOW_LINKS) else emptyArray())
                        zipArchiveEntry.lastModifiedTime = attributes.lastModifiedTime()
                        zipArchiveEntry.size = attributes.size()
                        zipArchiveEntry.method = when (zipOptions.compressionLevel) {
                            Shell.CompressionLevel.STANDARD -> ZipEntry.DEFLATED
                            Shell.CompressionLevel.NONE -> ZipEntry.STORED
                        }
                        // Directories are written now, so in the archive all directory entries
                        // come before any file, which writeTo appends later.
                        if (zipArchiveEntry.isDirectory && !zipArchiveEntry.isUnixSymlink) {
                            zipArchiveOutputStream.putArchiveEntry(zipArchiveEntry)
                            zipArchiveOutputStream.closeArchiveEntry()
                        } else {
                            // The lambda runs later on a pool thread, so each stream is opened
                            // only when its entry is compressed.
                            scatterZipOutputStream.addArchiveEntry(zipArchiveEntry) {
                                if (zipArchiveEntry.isUnixSymlink) {
                                    // A link's stored content is its target path as UTF-8 bytes.
                                    val symlinkTarget = file.readSymbolicLink().toString().replace('\\', '/')
                                    ByteArrayInputStream(symlinkTarget.toByteArray())
                                } else {
                                    file.inputStream()
                                        .buffered()
                                }
                            }
                        }
                    }
                val combiningLabel = "Zip: Combining files"
                try {
                    progressTracker.accept(ProgressReport(combiningLabel))
                    scatterZipOutputStream.writeTo(zipArchiveOutputStream)
                } finally {
                    progressTracker.accept(ProgressReport(combiningLabel, 0L, 1L))
                }
            }
        }
    } } finally { executor.shutdownNow() }
}
