package hydraulic.shell

import hydraulic.kotlin.utils.intSystemProperty
import hydraulic.shell.impl.getPosixModeOrNull
import hydraulic.types.progress.Progress
import java.net.CookieHandler
import java.net.CookieManager
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration
import java.time.Instant
import java.util.LinkedList
import kotlin.io.path.fileSize
import kotlin.io.path.pathString

class Shell(
    /**
     * The [Progress] instance to report directory copy and extract progress to
     */
    progress: Progress,
) : AutoCloseable, Progress.Trackable by progress {

    inner class WgetOptions internal constructor() {
        /** Save error pages instead of throwing an exception. */
        var saveErrors = false

        /** Adds a `User-Agent` header to every request. */
        var userAgent: String = System.getProperty("sun.java.command").split(' ').firstOrNull() ?: "HShell"
        /** Specifies how much disk space to keep free when downloads are in progress */
        var diskSpacePaddingBytes = 10L shl 20 // 10 MiB

        /**
         * Connect and read timeout in seconds to use for HTTP connections.
         *
         * Set this to 0 to disable HTTP timeouts.
         */
        var connectTimeoutSeconds = 10
            set(value) {
                // invalidate last client since it will not set this field
                setLastHttpClient(null)
                field = value
            }

        /**
         * [CookieHandler] instance that should be used for HTTP requests.
         *
         * Defaults to the JavaRuntime default cookie handler.
         */
        var cookieHandler: CookieHandler = CookieManager.getDefault() ?: CookieManager()
            set(value) {
                // invalidate last client since it will not set this field
                setLastHttpClient(null)
                field = value
            }

        /**
         * The HTTP headers included in each request.
         *
         * Mutate this map to change the headers used for HTTP requests.
         */
        var headers: MutableMap<String, String> = HashMap()

        internal fun duplicate(): WgetOptions {
            return WgetOptions().also { new ->
                new.saveErrors = this.saveErrors
                new.userAgent = this.userAgent
                new.diskSpacePaddingBytes = this.diskSpacePaddingBytes
                new.connectTimeoutSeconds = this.connectTimeoutSeconds
                new.cookieHandler = this.cookieHandler
                new.headers = HashMap(this.headers)
            }
        }
    }

    inner class FindOptions internal constructor() {
        /** Include files and directories starting with a dot */
        var includeHidden = false

        /** Include directories in the output, rather than just regular files */
        var includeDirectories = false

        internal fun duplicate(): FindOptions {
            return FindOptions().also { new ->
                new.includeHidden = this.includeHidden
                new.includeDirectories = this.includeDirectories
            }
        }
    }

    inner class CopyOptions internal constructor() {
        /** Apply filename remapping when copying */
        var remapSpec: RemapSpec? = null

        internal fun duplicate(): CopyOptions {
            return CopyOptions().also { new ->
                new.remapSpec = this.remapSpec
            }
        }
    }

    inner class ExtractOptions internal constructor() {
        /** Apply filename remapping when extracting */
        var remapSpec: RemapSpec? = null

        var skipSingleRoot = false

        internal fun duplicate(): ExtractOptions {
            return ExtractOptions().also { new ->
                new.remapSpec = this.remapSpec
                new.skipSingleRoot = this.skipSingleRoot
            }
        }
    }

    /** Specifies how to handle symlinks */
    enum class SymlinkFollowing {
        NEVER_FOLLOW, // Never follow any symlinks. Treat all symlinks as regular files.
        FOLLOW_ARGUMENTS, // Only follow symlinks provided as root files or directories.
        FOLLOW_EXTERNAL, // Follow symlinks except for symlinks pointing inside the root directory.
        ALWAYS_FOLLOW, // Always attempt to follow symlinks, even when they recurse inside the root.
    }

    inner class TarOptions {
        /** A directory to wrap all files in */
        var rootDirectory : String? = null

        var userID : Long? = null
        var groupID : Long? = null
        var userName : String? = null
        var groupName : String? = null
        var mtime : Instant? = null

        internal fun duplicate(): TarOptions {
            return TarOptions().also { new ->
                new.rootDirectory = this.rootDirectory
                new.userID = this.userID
                new.groupID = this.groupID
                new.userName = this.userName
                new.groupName = this.groupName
                new.mtime = this.mtime
            }
        }
    }

    enum class CompressionLevel {
        NONE, STANDARD
    }

    inner class ZipOptions {
        /** Compression level to use for zip entries */
        var compressionLevel : CompressionLevel = CompressionLevel.STANDARD

        internal fun duplicate(): ZipOptions =
            ZipOptions().also { new -> new.compressionLevel = this.compressionLevel }
    }

    enum class MarkType {
        METADATA, CONTENT
    }

    /**
     * Exception thrown when trying to restore a mark that wasn't set.
     */
    class NoSuchMarkException(
    /** The name of the marked file */
        val name: String,
    /** The path of the file tree in which the mark was sought */
        val path: Path,
    ) : RuntimeException("No mark with the name '$name' was found on $path")

    /** Exception thrown when the server returns a non-200 HTTP status code */
    class HttpException(
    /** The HTTP status code returned from the server */
        val statusCode: Int,
    /** The url of the offending HTTP request */
        val url: URI,
    ) : RuntimeException("HTTP server returned $statusCode for $url")

    enum class HardLinkDiskUsageMode {
        INCLUDED, // Always include disk usage from hard links when they aren't found in a previous diskUsage call
        IGNORED, // Always ignore disk usage from hard links
        ONCE, // Only include the disk usage from the first appearance of each hard link
    }

    inner class DiffOptions {
        var contextSize: Int = 5
        internal fun duplicate(): DiffOptions {
            return DiffOptions().also { new ->
                new.contextSize = this.contextSize
            }
        }
    }

    fun interface TreeAnnotator {
        fun annotate(path: Path): String?

        /**
         * Combines two [TreeAnnotator] instances.
         * The second one is only consulted when the first produces no annotation.
         */
        fun or(other: TreeAnnotator): TreeAnnotator {
            val self = this
            return TreeAnnotator { path ->
                self.annotate(path) ?: other.annotate(path)
            }
        }
    }
    private object NothingTreeAnnotator: TreeAnnotator {
        override fun annotate(path: Path): String? = null
    }

    private object PosixTreeAnnotator: TreeAnnotator {
        override fun annotate(path: Path): String? =
            if (Files.isSymbolicLink(path))
                Files.readSymbolicLink(path).pathString
            else
                path.getPosixModeOrNull(followLinks = true)?.let { PosixFilePermissions.toString(it) }
    }

    private inner class HashAnnotator(val hashAlgorithm: String) : TreeAnnotator {
        override fun annotate(path: Path): String? =
            if (Files.isSymbolicLink(path))
                Files.readSymbolicLink(path).pathString
            else if (Files.isRegularFile(path))
                hash(path, hashAlgorithm)
            else
                null
    }

    private object MetadataTreeAnnotator: TreeAnnotator {
        override fun annotate(path: Path): String {
            val components = LinkedList<String>()
            PosixTreeAnnotator.annotate(path)?.let { components.add(it) }
            if (!Files.isSymbolicLink(path)) {
                if (Files.isRegularFile(path))
                    components.add("size:${path.fileSize()}")

                components.add("time:${Files.getLastModifiedTime(path)}")
            }
            return components.joinToString("/")
        }
    }

    inner class RunOptions internal constructor() {
        /** Disables errors from exit code, program not found, or timeout */
        var ignoreExitCodes = false

        private val errorLinesProperty: Int by intSystemProperty(default = 1000)

        /** The number of lines to save from stderr in commands output. */
        var errorLinesToSave: Int = errorLinesProperty

        /** Maximum duration to wait for command to finish execution. If the duration is exceeded, a
         * [java.util.concurrent.TimeoutException] is thrown. */
        var timeout: Duration = Duration.ofMillis(Long.MAX_VALUE)

        var runInJVM: Boolean = true

        /** Instead of throwing an exception when a subcommand fails,
         * only log a warning */
        var logWarningOnFailure = false

        internal fun duplicate(): RunOptions {
            return RunOptions().also { new ->
                new.ignoreExitCodes = this.ignoreExitCodes
                new.errorLinesToSave = this.errorLinesToSave
                new.timeout = this.timeout
                new.runInJVM = this.runInJVM
                new.logWarningOnFailure = this.logWarningOnFailure
            }
        }
    }
}
