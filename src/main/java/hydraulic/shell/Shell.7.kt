package hydraulic.shell

import hydraulic.shell.impl.doesSymlinkPointOutsideRoot
import hydraulic.types.progress.Progress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.allOf
import java.util.concurrent.CompletableFuture.runAsync
import java.util.concurrent.CompletableFuture.supplyAsync
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import kotlin.properties.Delegates
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.relativeTo
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.SshException
import org.apache.sshd.sftp.client.fs.SftpFileSystemProvider

class Shell private constructor(
    initialWorkingDirectory: Path?,
    private val sshClientSession: ClientSession?
) : AutoCloseable, Progress.Trackable {

    private var symLinkFollowing: SymlinkFollowing

    enum class SymlinkFollowing {
        /**
         * Symlinks met during traversal are not followed.
         */
        NEVER_FOLLOW,
        /**
         * Only symlinks given as arguments are followed; symlinks met during
         * traversal are not.
         */
        FOLLOW_ARGUMENTS,
        /**
         * Symlinks met during traversal are followed only when they point
         * outside the root being walked.
         */
        FOLLOW_EXTERNAL,
        /**
         * Symlinks are followed wherever they are met.
         */
        ALWAYS_FOLLOW

    }

    fun interface TreeAnnotator {
        fun annotate(path: Path): String?

        fun or(other: TreeAnnotator): TreeAnnotator {
            return TreeAnnotator { path ->
                var val1 = this.annotate(path)
                if (val1 == null) {
                    val1 = other.annotate(path)
                }
                val1
            }
        }
    }

    // Adds the path to the results if it isn't skipped as hidden or as a directory
    // and its path relative to the start matches.
    private fun findMatch(
        includeHidden: Boolean,
        directoriesToo: Boolean,
        start: Path,
        matcher: PathMatcher,
        results: ConcurrentSkipListSet<Path>,
        path: Path
    ) {
        val isReadableAndHidden = if (includeHidden) {
            false
        } else {
            path.isReadable() && Files.isHidden(path)
        }
        val isDir = if (directoriesToo) {
            false
        } else {
            path.isDirectory()
        }
        if (isReadableAndHidden || isDir) {
            return
        }
        val relativePath = path.relativeTo(start)
        if (relativePath == start) {
            return
        }
        if (matcher.matches(relativePath)) {
            results.add(path)
        }
    }

    // Walks the entries of parent asynchronously, descending into directories, and runs
    // the operation on each non-directory entry and finally on parent itself.
    private fun parallelWalkProcessDir(
        shell: Shell,
        path: Path,
        inFlight: AtomicInteger,
        operation: Consumer<Path>,
        completed: AtomicInteger,
        parent: Path
    ): CompletableFuture<Void> {
        val cfResult: CompletableFuture<Void> = parent.listDirectoryEntries().map { entry ->
            val target = if (Files.isSymbolicLink(entry)) {
                when (shell.symLinkFollowing) {
                    SymlinkFollowing.NEVER_FOLLOW, SymlinkFollowing.FOLLOW_ARGUMENTS -> entry
                    SymlinkFollowing.ALWAYS_FOLLOW -> shell.maybeFollowSymlinks(entry)
                    SymlinkFollowing.FOLLOW_EXTERNAL -> {
                        doesSymlinkPointOutsideRoot(entry, path).let { pair ->
                            if (pair.second) pair.first else entry
                        }
                    }
                }
            } else {
                entry
            }
            if (target.isDirectory() && !Files.isSymbolicLink(target)) {
                supplyAsync {
                    parallelWalkProcessDir(
                        shell, path, inFlight,
                        operation, completed, target
                    )
                }.thenComposeAsync { it }
            } else {
                runAsync {
                    inFlight.incrementAndGet()
                    try {
                        operation.accept(target)
                        completed.incrementAndGet()
                    } finally {
                        inFlight.decrementAndGet()
                    }
                }
            }
        }.toTypedArray<CompletableFuture<*>>().let { tasks ->
            allOf(*tasks).thenRun {
                inFlight.incrementAndGet()
                try {
                    operation.accept(parent)
                    completed.incrementAndGet()
                } finally {
                    inFlight.decrementAndGet()
                }
            }
        }
        return cfResult
    }

    companion object {

        @get:JvmName("getSupportedArchiveExtensions")
        val supportedArchiveExtensions: Array<String>

        private val recognizedSSHProtocols: Array<String>

        private val fileSummaryLength: Int by Delegates.notNull()

        @JvmStatic
        fun at(startingLocation: Path): Shell {
            return Shell(startingLocation, null)
        }

        @JvmStatic
        fun at(startingLocation: String): Shell {
            return if (startingLocation.startsWith("//")
                || recognizedSSHProtocols.any { startingLocation.startsWith("$it://") }
            ) {
                connectOverSSH(startingLocation)
            } else {
                val path = Paths.get(startingLocation)
                at(path)
            }
        }

        private val sshConnectTimeoutProperty: Long by Delegates.notNull()

        private val sshClient by lazy { SshClient.setUpDefaultClient() }

        fun addKnownSSHHostKey(key: String) {
            if (key == "ALL") {
                sshClient.serverKeyVerifier = AcceptAllServerKeyVerifier.INSTANCE
            } else {
                TODO("Adding individual SSH server host keys is not yet implemented, sorry!")
            }
        }

        /**
         * Strips any recognized protocol prefix, connects and authenticates within the
         * connect timeout, and opens an SFTP file system at the URI's path, or at the
         * remote working directory when the URI has no path.
         */
        private fun connectOverSSH(specifiedPath: String): Shell {
            var rawURIStr = specifiedPath
            recognizedSSHProtocols.forEach { protocol ->
                rawURIStr = rawURIStr.removePrefix("$protocol:")

            }
            require(rawURIStr.startsWith("//"))
            val uri = URI("ssh:$rawURIStr")
            val user = uri.userInfo?.substringBefore(':')
            val altPassword = uri.userInfo?.takeIf { ':' in it }?.substringAfter(':')
            val scheme = uri.scheme
            val host = uri.host
            var port = uri.port
            if (port <= -1) {
                port = 22
            }
            val resourcePath = uri.path
            val
            uri1 = URI(scheme, user ?: System.getProperty("user.name"),
            host, port, resourcePath, uri.query, uri.fragment)
            try {
                val sshClientDeadline = Instant.now().plusSeconds(
                    Duration.ofSeconds(sshConnectTimeoutProperty).seconds,
                )
                val session = sshClient.connect("$uri1")
                    .verify(Duration.ofSeconds(sshConnectTimeoutProperty)).session
                val now = Instant.now()
                val timeoutDuration = Duration.between(now, sshClientDeadline)
                if (altPassword != null) {
                    session.addPasswordIdentity(altPassword)
                }
                session.auth().verify(timeoutDuration)
                val sftpFileSystem = SftpFileSystemProvider().newFileSystem(session)
                val path = uri1.path?.let(sftpFileSystem::getPath)
                    ?: session.executeRemoteCommand("pwd").let(sftpFileSystem::getPath)
                return Shell(path, session)
            } catch (e: SshException) {
                throw ShellLoginFailedException(
                    uri1,
                    e
                )
            }


        }
    }
}
