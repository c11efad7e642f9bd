/*
 * Gives scripts a shell-like API over a java.nio file system, either the local one or an SFTP file
 * system opened over an SSH session. Every path argument goes through path(), which resolves it
 * against the mutable working directory dir, expands a leading ~ and follows symlinks according to
 * symLinkFollowing. Most commands normalize their arguments this way and then hand them to impl
 * functions or to parallelWalk, which fans a directory tree out over CompletableFutures and runs
 * an operation on every entry, a directory's children before the directory itself. Per-shell
 * option objects hold the settings, and subshell() duplicates them into a child that shares the
 * SSH session. Temporary directories from mktmp are recorded so that close() can remove them;
 * close() then shuts the session unless the shell is a subshell.
 */
package hydraulic.shell

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.github.difflib.patch.Patch
import com.github.fge.filesystem.MoreFiles
import com.github.fge.filesystem.MorePaths
import hydraulic.kotlin.utils.intSystemProperty
import hydraulic.kotlin.utils.longSystemProperty
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.truncate
import hydraulic.kotlin.utils.verifyExists
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.withProgress
import hydraulic.shell.impl.archiveImpl
import hydraulic.shell.impl.chmodImpl
import hydraulic.shell.impl.cpImpl
import hydraulic.shell.impl.doesSymlinkPointOutsideRoot
import hydraulic.shell.impl.execProcessor
import hydraulic.shell.impl.extractImpl
import hydraulic.shell.impl.getPosixMode
import hydraulic.shell.impl.getPosixModeOrNull
import hydraulic.shell.impl.hashImpl
import hydraulic.shell.impl.makeHTTPRequest
import hydraulic.shell.impl.setPosixMode
import hydraulic.shell.impl.tarImpl
import hydraulic.shell.impl.treeImpl
import hydraulic.shell.impl.wgetImpl
import hydraulic.shell.impl.zipImpl
import hydraulic.types.progress.Progress
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.grabbag.fingerprint
import hydraulic.utils.os.CurrentOperatingSystem
import hydraulic.utils.os.OperatingSystemPaths
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.net.CookieHandler
import java.net.CookieManager
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileSystem
import java.nio.file.FileSystemException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.LinkedList
import java.util.Random
import java.util.SortedSet
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.allOf
import java.util.concurrent.CompletableFuture.runAsync
import java.util.concurrent.CompletableFuture.supplyAsync
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import java.util.function.Function
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.absolute
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.createLinkPointingTo
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.deleteExisting
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.fileAttributesView
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.isWritable
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.pathString
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlin.io.path.setAttribute
import kotlin.io.path.writeText
import kotlin.jvm.JvmOverloads
import kotlin.math.abs
import kotlin.text.Charsets
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.SshException
import org.apache.sshd.sftp.client.fs.SftpFileSystemProvider
import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet
import org.tinylog.Level
import org.tinylog.configuration.Configuration
import org.tinylog.format.AdvancedMessageFormatter
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry
import org.w3c.dom.Document
import org.xml.sax.InputSource

/**
 * Instances come only from at(), ssh() or subshell(), since the constructor is private; sshSession
 * is null for a local shell, and close() must be called so that temp directories and an owned
 * session are released.
 */
class Shell private constructor (initialWorkingDirectory: Path, internal val sshSession: ClientSession?): AutoCloseable, Progress.Trackable<Shell> {

    /**
     * On the default file system this comes from the local user.home property; on any other file
     * system "/home" is absolute, so resolving it against dir yields /home on that file system's
     * root whatever dir is.
     */
    val home: Path
        get() {
            val dirFs: FileSystem = dir.fileSystem
            return if (dirFs == FileSystems.getDefault())
                Paths.get(System.getProperty("user.home"))
            else
                dir / "/home"
        }

    /**
     * Splits ENV["PATH"] on the local File.pathSeparatorChar, so "/usr/bin:/bin" on Unix gives
     * [/usr/bin, /bin]; a missing variable gives an empty list, while the setter rejects an empty
     * list with IllegalArgumentException and joins the rest back with the same separator.
     */
    var PATH: List<Path>
        get()  = ENV["PATH"]?.split(File.pathSeparatorChar)?.map { Paths.get(it) } ?: emptyList()
        set(value) {
            require(value.isNotEmpty())
            ENV["PATH"] = value.joinToString(File.pathSeparator)
        }

    /**
     * The setters of these option objects are private, so callers tune behaviour by mutating
     * fields in place; only subshell() swaps in whole new objects, each a duplicate of the
     * parent's.
     */
    var runOptions        = RunOptions()
        private set
    var wgetOptions       = WgetOptions()
        private set
    var extractOptions    = ExtractOptions()
        private set
    var copyOptions       = CopyOptions()
        private set
    var tarOptions        = TarOptions()
        private set
    var zipOptions        = ZipOptions()
        private set
    var findOptions       = FindOptions()
        private set
    var diffOptions       = DiffOptions()
        private set

    /**
     * Set to null by WgetOptions whenever its timeout or cookie handler changes, and handed as the
     * same reference to subshells.
     */
    internal var lastHttpClient: HttpClient? = null

    /**
     * Receives each directory that mktmp creates; close() removes them with rm.
     */
    private val toDelete = arrayListOf<Path>()

    // A sub-shell shares its parent's SSH session, which only the parent closes.
    private var closesSession = true

    companion object {
        /**
         * Names under which mark data is kept, FINGERPRINT also serving as the algorithm name
         * given to HashAnnotator.
         */
        const val FINGERPRINT_METADATA = "fingerprint-metadata"
        const val FINGERPRINT = "fingerprint"

        /**
         * The tinylog provider and formatter are taken once per class and shared by every shell's
         * logAtLevel.
         */
        private val loggingProvider = ProviderRegistry.getLoggingProvider()
        private val loggingFormatter = AdvancedMessageFormatter(Configuration.getLocale(), Configuration.isEscapingEnabled())

        /**
         * Exposed to Java callers through an explicit getter name, since the property lives on the
         * companion.
         */
        @get:JvmName("getSupportedArchiveExtensions")
        val supportedArchiveExtensions = arrayOf(".zip", ".tar", ".tar.gz", ".tar.bz2", ".tar.Z", ".tar.xz")
        /**
         * Caps how much of the written text write() echoes into the log, read through
         * intSystemProperty with a default of 2048.
         */
        private var fileSummaryLength by intSystemProperty(2048)

        /**
         * Prefixes that make at(String) treat its argument as a remote location, and that
         * connectOverSSH strips before parsing.
         */
        private val recognizedSSHProtocols = arrayOf("ssh", "sshfs", "sftp")

        /**
         * The SSH client is built lazily by ShellCompanionSshClientClosure and shared by every
         * connection made through this companion.
         */
        private val sshClient: SshClient by lazy(ShellCompanionSshClientClosure)
        /**
         * Seconds, default 30, that bound the connect and the authentication together rather than
         * each one separately.
         */
        private var sshConnectTimeoutProperty by longSystemProperty(30)

        /**
         * The shell works on whatever file system the given path belongs to, with no SSH session
         * attached.
         */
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
            // Re-parsing under one fixed scheme lets java.net.URI split user info, host, port and
            // path the same way whichever prefix was used.
            val uri = URI("ssh:$rawURIStr")
            // User info "bob:pw" gives user "bob" and password "pw", while "bob" alone gives no
            // password; the password is then left out of connectURI, so it never appears in the
            // address or in the login exception.
            val user = uri.userInfo?.substringBefore(':')
            val altPassword = uri.userInfo?.takeIf { ':' in it }?.substringAfter(':')
            val scheme = uri.scheme
            val host = uri.host
            // URI.getPort returns -1 when no port was written, so the standard SSH port 22 is used
            // in that case.
            var port = uri.port
            if (port <= -1) {
                port = 22
            }
            val resourcePath = uri.path
            val
            // A URI without a user name connects as the local user.name.
            connectURI = URI(scheme, user ?: System.getProperty("user.name"),
            host, port, resourcePath, uri.query, uri.fragment)
            var session: ClientSession? = null
            try {
                // The deadline is fixed before connecting so authentication only gets what is
                // left: with 30 seconds configured and a 12 second connect, auth().verify waits
                // about 18 seconds.
                val sshClientDeadline = Instant.now().plusSeconds(
                    sshConnectTimeoutProperty,
                )
                session = sshClient.connect("$connectURI")
                    .verify(Duration.ofSeconds(sshConnectTimeoutProperty)).session
                val now = Instant.now()
                val timeoutDuration = Duration.between(now, sshClientDeadline)
                // Without a password in the URI, authentication relies only on the identities the
                // client already carries.
                if (altPassword != null) {
                    session.addPasswordIdentity(altPassword)
                }
                session.auth().verify(timeoutDuration)
                // Files on the far side are then reached through this SFTP file system, so every
                // Path the new shell makes belongs to it.
                val sftpFileSystem = SftpFileSystemProvider().newFileSystem(session)
                // When the URI carries no path, the remote pwd output becomes the starting
                // directory.
                val path = connectURI.path?.let(sftpFileSystem::getPath)
                    ?: session.executeRemoteCommand("pwd").let(sftpFileSystem::getPath)
                return Shell(path, session)
            } catch (e: SshException) {
                session?.close(true)
                throw ShellLoginFailedException(
                    connectURI,
                    e
                )
            }


        }
    }

	/**
	 * The logging level to use for logging certain operations (`execute`, `rm` etc)
	 */
	var loggingLevel = Level.DEBUG

	/**
	 * Whether to auto-create directories for files whose parent directory doesn't exist,
	 * when performing an operation which writes a file.
	 */
	var autoCreateDirectoriesOnChange = false

    /**
     * maybeFollowSymlinks compares this with >=, so the declaration order of SymlinkFollowing
     * decides behaviour: FOLLOW_ARGUMENTS, FOLLOW_EXTERNAL and ALWAYS_FOLLOW all follow links
     * named in arguments.
     */
    var symLinkFollowing     = SymlinkFollowing.FOLLOW_ARGUMENTS

    /**
     * Made absolute once at construction; afterwards only cd0 and the block forms of cd change it,
     * and the block forms put the old value back.
     */
    @get:JvmName("dir")
    var dir: Path = initialWorkingDirectory.toAbsolutePath()
        private set

    /**
     * Starts as IgnoreProgress; xml(URI) feeds download progress to it, and subshell() and ssh()
     * pass it on to the shells they create.
     */
    var progressTracker: Progress.Consumer = IgnoreProgress
        private set

    /**
     * A remote shell logs its user and host as soon as it exists, which includes each subshell
     * built over the same session.
     */
    init {
        sshSession?.let { ch ->
            log("Connected to ${ch.username}@${(ch.remoteAddress as InetSocketAddress).hostName}")
        }
    }

    /**
     * Returns this shell so the call can be chained.
     */
    override fun trackProgressWith(consumer: Progress.Consumer) = apply { progressTracker = consumer }

    /**
     * Path / Path goes through MorePaths.resolve, whereas Path / String uses Path.resolve, where
     * an absolute right side replaces the left one.
     */
    infix operator fun Path.div(other: Path): Path = MorePaths.resolve(this, other)

    infix operator fun Path.div(other: String): Path = resolve(other)

    /**
     * Relative Path arguments are printed resolved against dir so log lines show where an
     * operation really acted; Level.OFF skips formatting entirely.
     */
    private fun logAtLevel(level: Level, msg: String, objs: Array<out Any?>) {
        if (level == Level.OFF) return
        val os: List<Any?> = objs.map {
            when (it) {
                is Path -> if (it.isAbsolute) it.toString() else (dir / it).toString()
                else    -> it
            }
        }
        loggingProvider.log(3, "SHELL", level, null, loggingFormatter, msg, *os.toTypedArray())
    }

    /**
     * Uses the configurable loggingLevel, DEBUG by default, so command-style messages can be
     * raised or silenced together.
     */
    internal fun log(msg: String, vararg objs: Any?) = logAtLevel(loggingLevel, msg, objs)

    // Logs at TRACE level, for info that might be overly detailed.
    internal fun logVerbose(msg: String, vararg objs: Any?) = logAtLevel(Level.TRACE, msg, objs)

    /**
     * With dir /work, "a/../b" becomes /work/b and "~/x" becomes the home directory plus "/x"; a
     * blank string returns dir untouched, and the result passes through maybeFollowSymlinks.
     */
    fun path(relative: String): Path {
        if (relative.isBlank())
            return dir
        // Forward slashes become the file system's separator first, so "a/b" also works on Windows
        // and the ~ test sees a consistent second character.
        val p1 = relative.replace("/", dir.fileSystem.separator)
                          .let { p ->
                              if (p[0] != '~')
                                  p
                              else {
                                  // A remote shell takes /home/<login name> as home, a local one
                                  // the operating system's home directory; "~bob" style input is
                                  // rejected with IllegalArgumentException.
                                  val home: String = sshSession?.let { "/home/${it.username}" } ?: OperatingSystemPaths.home.toString()
                                  when {
                                      p.length == 1                                      -> home
                                      p[1] == '/' || p[1] == '\\' /* just in case */     -> home + p.drop(1)
                                      else -> throw IllegalArgumentException("~username syntax to locate named home directories isn't currently supported, sorry.")
                                  }
                              }
                          }
        return maybeFollowSymlinks((dir / p1).normalize())
    }

    /**
     * Absolute paths are kept as given and relative ones are resolved against dir; unlike
     * path(String), no ~ expansion is done.
     */
    internal fun path(p: Path) = maybeFollowSymlinks((if (!p.isAbsolute) (dir / p) else p).normalize())

    /**
     * Each link's target is resolved against the link's parent, so /a/l pointing at ../b becomes
     * /b; an absolute target replaces the path outright, and the loop repeats until a non-link is
     * reached.
     */
    internal fun maybeFollowSymlinks(p: Path): Path {
        var p2 = p
        if (symLinkFollowing >= SymlinkFollowing.FOLLOW_ARGUMENTS) {
            // Follow the chain of links, resolving each target against the link's parent.
            while (Files.isSymbolicLink(p2)) {
                val parent = p2.parent
                val tmp = Files.readSymbolicLink(p2)
                p2 = (parent / tmp).normalize()
            }
        }
        return p2
    }

    /**
     * The command text and redirect objects go to execProcessor together with this shell's
     * session, and its result is returned unchanged.
     */
    @Throws(SubprocessFailed::class)
    operator fun String.invoke(vararg redirectObjects: Any): Any? =
        this@Shell.execProcessor(sshSession, this, *redirectObjects)

    /**
     * The resolved path is wrapped in double quotes so the command text carries it as one quoted
     * word even when it contains spaces.
     */
    operator fun Path.invoke(vararg redirectObjects: Any): Any? =
        this@Shell.execProcessor(sshSession, "\"${path(this)}\"", *redirectObjects)

    /**
     * The requested type picks a redirect added to the command, so "ls".exec<String>() runs "ls
     * >return:string"; Unit runs the plain command and drops the result, and any other type throws
     * IllegalArgumentException.
     */
    inline fun <reified T : Any> String.exec(vararg redirectObjects: Any): T {
        return when (T::class.java) {
            String::class.java    -> (trimEnd() + " >return:string").invoke(*redirectObjects) as T
            List::class.java      -> (trimEnd() + " >return:lines").invoke(*redirectObjects) as T
            ByteArray::class.java -> (trimEnd() + " >return:bytes").invoke(*redirectObjects) as T
            Unit::class.java      -> {
                this.invoke(*redirectObjects)
                Unit as T
            }
            else -> throw IllegalArgumentException("Type argument T must be String, List, ByteArray or Unit.")
        }
    }

    /**
     * The previous dir is restored in finally, so the block may throw and the shell is still back
     * where it was; if the cd itself fails, dir was never changed.
     */
    fun <T> cd(directory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange, block: Callable<T>): T {
        val dir = this.dir
        cd(directory, andCreate)
        try {
            return block.call()
        } finally {
            this.dir = dir
        }
    }

    /**
     * Same save-and-restore as the Callable form, for Kotlin lambdas.
     */
    fun <T> cd(directory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange, block: () -> T): T {
        val save = dir
        cd(directory, andCreate)
        try {
            return block()
        } finally {
            dir = save
        }
    }

    fun <T> cd(directory: String, andCreate: Boolean = autoCreateDirectoriesOnChange, block: () -> T): T = cd(path(directory), andCreate, block)

    /**
     * Returns the new working directory; andCreate defaults to autoCreateDirectoriesOnChange.
     */
    @JvmOverloads
    fun cd(directory: String, andCreate: Boolean = autoCreateDirectoriesOnChange): Path = cd0(path(directory), andCreate)

    @JvmOverloads
    fun cd(directory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange): Path = cd0(path(directory), andCreate)

    /**
     * A missing directory throws FileNotFoundException unless andCreate is set, in which case it
     * is created with any parents; an existing non-directory fails the require with
     * IllegalArgumentException.
     */
    private fun cd0(p: Path, andCreate: Boolean): Path {
        if (!p.exists()) {
            if (!andCreate) throw FileNotFoundException(p.toString())
            else p.createDirectories()
        } else {
            require(p.isDirectory())
        }
        log("cd {}", p)
        dir = p
        return dir
    }

    @JvmOverloads
    fun mktmp(location: Path? = null): Path {
        // With a location the temp directory goes under it; otherwise a remote shell uses
        // <root>/tmp on its own file system, created if absent, and a local shell uses the JVM's
        // default temp directory.
        val file = if (location != null) Files.createTempDirectory(path(location), ".tmp-").absolute()
        else {
            val remoteTmp = dir.fileSystem.takeIf { it != FileSystems.getDefault() }?.let { dir.root / "tmp" }
            (remoteTmp?.createDirectories()?.let { Files.createTempDirectory(it, ".tmp-") } ?: Files.createTempDirectory(".tmp-")).absolute()
        }
        // The DOS hidden flag matches the ".tmp-" prefix on Windows; file systems without a DOS
        // view just skip it.
        if (CurrentOperatingSystem.isRunningOnWindows()) {
            try {
                file.setAttribute("dos:hidden", true)
            } catch (_: UnsupportedOperationException) {
                // Ignore if not supported
            }
        }
        // Registering the directory here is what lets close() delete it, so temp directories live
        // as long as the shell.
        toDelete.add(file)
        log("mktmp -> {}", file)
        return file
    }

    /**
     * Works like mkdir -p: missing parents are created and an already existing directory is not an
     * error.
     */
    fun mkdir(target: Path): Path {
        val target = path(target)
        log("mkdir -p {}", target)
        target.createDirectories()
        return target
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun mkdir(target: String): Path = mkdir(path(target))

    /**
     * Children are deleted before their directory because parallelWalk runs the operation on a
     * directory only after all its entries are done.
     */
    private fun deleteDirectory(root: Path) {
        // Links inside the tree are deleted as links, whatever the following mode.
        val oldFollowing = symLinkFollowing
        try {
            // With NEVER_FOLLOW the walk treats links as ordinary entries, so only the links are
            // removed and their targets survive; the old mode comes back in finally.
            symLinkFollowing = SymlinkFollowing.NEVER_FOLLOW
            parallelWalk(root) { it.deleteIfExists() }
        } catch (fromForkJoin: ExecutionException) {
            // The walk reports failures wrapped in ExecutionException; rethrowing the cause lets
            // rm see the original AccessDeniedException and retry.
            throw fromForkJoin.cause!!
        } finally {
            symLinkFollowing = oldFollowing
        }
    }

    fun rm(path: String) {
        if (hasGlobChars(path) != null) {
            ls(path).forEach { rm(it) }
        } else {
            rm(dir / path)
        }
    }

    fun rm(path: Path) {
        // The path itself is removed, even when it is a link.
        val path = (dir / path).normalize()
        log("rm {}", path)
        // Checked without following links, so a dangling link still counts as present, and a path
        // that is truly absent returns quietly like rm -f.
        if (!path.exists(LinkOption.NOFOLLOW_LINKS)) return
        val fs = path.fileSystem
        val roots = fs.rootDirectories
        // Refuses to act on any root directory of the path's file system, throwing
        // IllegalArgumentException instead.
        require(path !in roots) {
            "Cowardly refusing to recursively delete the root of the filesystem."
        }
        // Anything that is not a real directory, including a link to one, is removed as a single
        // entry.
        if (!path.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
            try {
                path.deleteExisting()
            } catch (e: AccessDeniedException) {
                // If we encounter a readonly file, set +w on it and try again
                chmod(path, "+w", "")
                path.deleteExisting()
            }
            return
        }
        // On to the hard part
        val p = path(path)
        try {
            deleteDirectory(p)
        } catch (e: AccessDeniedException) {
            // If we encounter a readonly file, set +w on it and try again
            Logger.warn("Setting +w on $path for delete due to AccessDeniedException.")
            // After an access error, +w is applied to the whole tree's files and directories
            // before a second and final attempt.
            chmod(p, "+w", "+w")
            deleteDirectory(p)
        }
    }

    @JvmOverloads
    fun ls(pathStr: String = ".", includeHidden: Boolean = true): List<Path> {
        val globChars = hasGlobChars(pathStr)
        val entries = if (globChars != null) {
            // Glob pattern
            val globPart = pathStr.removeSuffix(globChars)
            val basePath = path(globPart)
            basePath.listDirectoryEntries(globChars)
        } else {
            val path = path(pathStr)
            // A directory lists its entries, an existing file is returned alone, and a missing
            // path throws FileNotFoundException carrying the caller's string.
            if (path.isDirectory()) path.listDirectoryEntries()
            else if (path.exists()) listOf(path)
            else throw FileNotFoundException(pathStr)
        }.map { it.normalize() }.toMutableList()
        // When includeHidden is false, every entry that ShellLsHiddenClosure accepts is dropped.
        if (!includeHidden) entries.removeIf(ShellLsHiddenClosure)
        // Only file names appear in the log, each passed through ShellLsQuoteClosure and joined
        // with spaces.
        log("ls {} -> {}", pathStr, entries.map { it.fileName.toString() }.joinToString(" ", transform = ShellLsQuoteClosure))
        return entries
    }

    /**
     * The path goes through its string form, so glob characters in its last name are still
     * expanded.
     */
    fun ls(path: Path, includeHidden: Boolean = true): List<Path> = ls(path.toString(), includeHidden)

    private fun hasGlobChars(path: String): String? {
        // naive support for glob patterns
        val globChars = listOf('*', '?', '{')
        // split by both slash variant on Windows
        val separator = dir.fileSystem.separator
        val fileName = path.split(separator, "/").last()
        return fileName.takeIf { globChars.any { ch -> ch in it } }
    }

    // endregion

    // region Download

    @JvmOverloads
    @Suppress("NOTHING_TO_INLINE")
    inline fun wget(url: String, to: String? = null): Path = wget(URI(url), path(to ?: ""))

    /**
     * A null destination downloads into dir; the current wgetOptions object is passed to wgetImpl
     * as it stands at call time.
     */
    fun wget(url: URI, to: Path? = null): Path = wgetImpl(url, to?.let { path(it) } ?: dir, wgetOptions)

    fun wget(url: String, to: Path): Path = wgetImpl(URI(url), path(to), wgetOptions)

    /**
     * The response body is returned open, so the caller must close the stream.
     */
    fun wgetAsStream(url: URI): HttpResponse<InputStream> = makeHTTPRequest(url, wgetOptions, BodyHandlers.ofInputStream())

    fun wgetAsStream(url: String): HttpResponse<InputStream> = wgetAsStream(URI(url))

    /**
     * The whole body is read into memory as a string before returning.
     */
    fun wgetAsString(url: URI): HttpResponse<String> = makeHTTPRequest(url, wgetOptions, BodyHandlers.ofString())

    fun wgetAsString(url: String): HttpResponse<String> = wgetAsString(URI(url))

    // endregion

    // region XML
    // Parser that does not resolve external entities or external DTDs.
    private fun documentBuilder(): DocumentBuilder = DocumentBuilderFactory.newDefaultInstance().apply {
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    }.newDocumentBuilder()

    /**
     * Parses in-memory XML text with the same hardened parser as the file and URL forms.
     */
    fun xmlstr(xml: String): Document = documentBuilder().parse(InputSource(StringReader(xml)))

    @Suppress("NOTHING_TO_INLINE")
    inline fun xml(path: String): Document = xml(path(path))

    /**
     * The buffered stream is closed by use once parsing ends, whether or not parsing succeeds.
     */
    fun xml(path: Path): Document {
        return path(path).inputStream().buffered().use {
            documentBuilder().parse(it)
        }
    }

    /**
     * Bytes read from the response body are reported to progressTracker while the parser consumes
     * them, and the stream is closed afterwards.
     */
    fun xml(url: URI): Document {
        return wgetAsStream(url).body().withProgress(progressTracker).use {
            documentBuilder().parse(it)
        }
    }

    // endregion

    // region Util
    fun sha256(file: Path): String {
        // The digest comes from hashImpl, which receives the standard "SHA-256" algorithm name.
        return hash(file, "SHA-256")
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun sha256(file: String): String = sha256(path(file))

    // endregion

    fun hash(path: Path, algorithm: String) = hashImpl(algorithm, path(path))

    /**
     * The string is resolved against dir and then re-resolved by the Path form, which leaves an
     * absolute path as it is apart from symlink following.
     */
    fun hash(file: String, algorithm: String) = hash(path(file), algorithm)

    /**
     * All four overloads resolve both paths against dir and hand them to zipImpl in source,
     * destination order.
     */
    fun zip(source: Path, destination: Path) = zipImpl(path(source), path(destination))
    fun zip(source: String, destination: String) = zipImpl(path(source), path(destination))
    fun zip(source: String, destination: Path) = zipImpl(path(source), path(destination))
    fun zip(source: Path, destination: String) = zipImpl(path(source), path(destination))

    /**
     * A null destination is passed through to extractImpl unchanged; options default to the
     * shell's current extractOptions.
     */
    @JvmOverloads
    fun extract(
        file: Path,
        destinationDirectory: Path? = null,
        options: ExtractOptions = extractOptions
    ) = extractImpl(path(file), destinationDirectory?.let { path(it) }, options)

    /**
     * String paths are resolved here and again by the Path form, which changes nothing for an
     * absolute path apart from symlink following.
     */
    @JvmOverloads
    fun extract(file: String, destinationDirectory: String? = null, options: ExtractOptions = extractOptions) =
        extract(path(file), destinationDirectory?.let { path(it) }, options)

    /**
     * Variant for a Path archive with a String destination, resolved the same way.
     */
    @JvmOverloads
    fun extract(file: Path, destinationDirectory: String, options: ExtractOptions = extractOptions) =
        extract(path(file), path(destinationDirectory), options)

    /**
     * Each unzip overload delegates to extract with the shell's current extractOptions.
     */
    fun unzip(file: Path, destinationDirectory: Path? = null) = extract(file, destinationDirectory)
    fun unzip(file: String, destinationDirectory: Path) = extract(path(file), destinationDirectory)
    fun unzip(file: String, destinationDirectory: String? = null) = extract(file, destinationDirectory)
    fun unzip(file: Path, destinationDirectory: String) = extract(file, destinationDirectory)

    /** ln -s */
    fun symLink(linkContent: Path, linkLocation: Path) {
        // The link location itself, not where an existing link there points.
        val linkLocation = (dir / linkLocation).normalize()
        // A file or link already at the location is replaced, even a link to a directory since
        // NOFOLLOW_LINKS is used; a real directory is left in place, so the link creation below
        // then fails with FileAlreadyExistsException.
        if (linkLocation.exists(LinkOption.NOFOLLOW_LINKS)) {
            // replace an existing non-directory entry at the link location
            if (!linkLocation.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                linkLocation.deleteExisting()
            }
        }

        // The link content is logged as given, since it is stored verbatim and may be relative.
        log("ln -s $linkContent {}", linkLocation)
        // A relative content such as ../b is resolved against the link's parent, as the operating
        // system would resolve it, to see whether the target exists.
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

        // The content is written unchanged, so a relative target stays relative to the link's
        // directory.
        linkLocation.createSymbolicLinkPointingTo(linkContent)
    }

    /** ln -s */
    fun symLink(linkContent: String, linkLocation: String) =
        (dir / linkLocation).let { symLink(it.fileSystem.getPath(linkContent), it) }

    /** ln -s */
    fun symLink(linkContent: String, linkLocation: Path) =
        linkLocation.let { symLink(it.fileSystem.getPath(linkContent), it) }

    /** ln -s */
    fun symLink(linkContent: Path, linkLocation: String) = symLink(linkContent, dir / linkLocation)

    /**
     * Anything already at linkLocation is removed first, so both the hard link and the fallback
     * copy, which uses no replace option, start from an empty slot.
     */
    private fun hardLinkOrCopy(linkLocation: Path, linkTarget: Path) {
        linkLocation.deleteIfExists()
        try {
            // Any FileSystemException from the hard link falls back to copying the content, which
            // takes more disk space but gives the same visible files.
            linkLocation.createLinkPointingTo(linkTarget)
        } catch (e: FileSystemException) {
            log("Could not hard link, falling back to copy: ${e.message}: $linkLocation -> $linkTarget")
            linkTarget.copyTo(linkLocation)
        }
    }

    private fun hardLinkImpl(source: Path, target: Path) {
        log("ln -R {} {}", source, target)

        // A missing source throws IllegalArgumentException, and a directory source gets its target
        // directory created when that does not exist yet.
        require(source.exists())
        when {
            source.isDirectory() && target.notExists() -> target.createDirectories()
        }
        when {
            // Each entry's path relative to source is rebuilt under target, so /s/a/f becomes
            // /t/a/f; symlinks are recreated with their original content, regular files are
            // hard-linked or copied, and directories are recreated.
            source.isDirectory() && target.isDirectory() -> {
                parallelWalk(source) {
                    // The directory test does not follow links, so a link to a directory is
                    // recreated as a link instead of being descended into.
                    val isDir = if (it != source && !it.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                        val newName = target / source.relativize(it)
                        newName.parent.createDirectories()
                        if (it.isSymbolicLink()) {
                            newName.deleteIfExists()
                            try {
                                newName.createSymbolicLinkPointingTo(it.readSymbolicLink())
                            } catch (e: FileSystemException) {
                                if (CurrentOperatingSystem.isRunningOnWindows()) {
                                    // Both branches rethrow with a message naming the link; the
                                    // Windows one points at developer mode and cross-VM mounts as
                                    // the usual causes.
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

                    // The source root relativizes to an empty path and so maps to target itself,
                    // which already exists at this point.
                    if (isDir) {
                        // mirror the directory under the target
                        (target / source.relativize(it)).createDirectories()
                    }
                }
            }

            // A single file linked to a path that is not a directory lands at that exact path.
            source.isRegularFile() && (!target.isDirectory() || target.notExists()) -> hardLinkOrCopy(target, source)
            // A single file linked into a directory keeps its own name there; other pairings, such
            // as a directory onto an existing file, end in error().
            source.isRegularFile() && target.isDirectory() -> hardLinkOrCopy(target / source.fileName, source)
            else -> error("Bad combination of source/dest types: source is ${if (source.isDirectory()) "a directory" else "a file"}, target is ${if (target.isDirectory()) "a directory" else "a file"}")
        }
    }

    /** ln -R */
    fun hardLink(source: Path, destination: Path) = hardLinkImpl(path(source), path(destination))

    /** ln -R */
    fun hardLink(source: String, destination: String) = hardLinkImpl(path(source), path(destination))

    /** ln -R */
    fun hardLink(source: String, destination: Path) = hardLinkImpl(path(source), path(destination))

    /** ln -R */
    fun hardLink(source: Path, destination: String) = hardLinkImpl(path(source), path(destination))

    /** ln -R */
    fun hardLink(source: String) = hardLinkImpl(path(source), dir)

    /** ln -R */
    fun hardLink(source: Path) = hardLinkImpl(path(source), dir)

    /** mv or merge-move (if overwriting an existing dir) to */
    fun mv(from: Path, to: Path) = mv0(path(from), path(to))

    /** mv or merge-move (if overwriting an existing dir) to */
    private fun mv0(from: Path, to: Path) {
        // The first attempt is one move that replaces the target, a regular file going into a
        // directory under its own name; replacing a non-empty directory throws
        // DirectoryNotEmptyException, which starts the merge below.
        try {
            log("mv {} {}", from, to)
            from.moveTo(if (from.isRegularFile() && to.isDirectory()) to / from.fileName else to, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: DirectoryNotEmptyException) {
            // Merging only makes sense when the destination is a directory; otherwise the original
            // exception is rethrown.
            if (to.isDirectory()) {
                if (!from.isRegularFile()) {
                    // Because the walk visits children before their directory, every directory is
                    // empty by the time it is reached; the source root itself, with an empty
                    // relative path, is then simply deleted.
                    parallelWalk(from) {
                        val newName = from.relativize(it)
                        if (newName.toString().isEmpty()) {
                            try {
                                it.deleteExisting()
                            } catch (e: DirectoryNotEmptyException) {
                                throw IllegalStateException("Directory not empty: $it\n${tree(it)}", e)
                            }
                        } else {
                            // Example: moving /a holding x/f onto /b holding x moves f to /b/x/f,
                            // then removes the empty /a/x after copying its mode onto /b/x, then
                            // deletes /a.
                            val dest = to / newName
                            if (it.isDirectory() && !it.isSymbolicLink()) {
                                if (it.listDirectoryEntries().isNotEmpty()) {
                                    error("Path not empty during merge move: $it:\n${tree(it)}")
                                }

                                // The directory stands at the destination with its own mode.
                                if (dest.isDirectory()) {
                                    // The destination directory takes the source directory's mode,
                                    // not following links, so the result looks as if the source
                                    // directory had been moved.
                                    dest.setPosixMode(it.getPosixMode(false))
                                    it.deleteExisting()
                                } else {
                                    dest.parent.createDirectories()
                                    // A directory with no counterpart at the destination is moved
                                    // across whole, which is possible because it is empty by now.
                                    it.moveTo(dest)
                                }
                            } else {
                                dest.parent.createDirectories()
                                // Files and symlinks overwrite whatever has the same relative path
                                // in the destination, parents being created as needed.
                                it.moveTo(dest, StandardCopyOption.REPLACE_EXISTING)
                            }
                        }
                    }
                } else {
                    // A regular-file source is moved into the destination directory under its own
                    // name, replacing an existing entry.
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
    /**
     * Both overloads resolve their String side against dir and then go through mv(Path, Path),
     * which resolves again.
     */
    fun mv(from: Path, to: String) = mv(from, path(to))
    fun mv(from: String, to: Path) = mv(path(from), to)

    /**
     * Path destinations always pass false as the last flag; the two progress strings and
     * copyOptions.remapSpec are passed to cpImpl unchanged.
     */
    fun cp(source: Path, dest: Path) =
        cpImpl(path(source), path(dest),
            "Preparing to copy file tree",
            "Copying %d file(s)",
            copyOptions.remapSpec,
            false
        )
    /**
     * Path parsing drops a trailing separator, so whether the destination string ended in "/" or
     * the file system's separator is passed on separately as the last flag.
     */
    fun cp(source: String, dest: String) =
        cpImpl(path(source), path(dest),
            "Preparing to copy file tree",
            "Copying %d file(s)",
            copyOptions.remapSpec,
            dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
        )
    /**
     * Same trailing-separator flag as above, for a Path source.
     */
    fun cp(source: Path, dest: String) =
        cpImpl(path(source), path(dest),
            "Preparing to copy file tree",
            "Copying %d file(s)",
            copyOptions.remapSpec,
            dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
        )
    /**
     * A Path destination has no trailing separator to report, so the flag is false.
     */
    fun cp(source: String, dest: Path) =
        cpImpl(path(source), path(dest),
            "Preparing to copy file tree",
            "Copying %d file(s)",
            copyOptions.remapSpec,
            false
        )

    /**
     * tarImpl takes the destination first and the source second, together with the shell's current
     * tarOptions.
     */
    fun tar(source: Path, destination: Path) =
        tarImpl(path(destination), path(source), tarOptions)
    /**
     * String paths are resolved here and again in the Path form, which leaves absolute paths as
     * they are apart from symlink following.
     */
    fun tar(source: String, destination: String) = tar(path(source), path(destination))
    fun tar(source: Path, destination: String) = tar(path(source), path(destination))
    fun tar(source: String, destination: Path) = tar(path(source), path(destination))

    /**
     * Both paths are resolved against dir before archiveImpl is called.
     */
    fun archive(source: Path, destinationFile: Path) = archiveImpl(path(source), path(destinationFile))
    fun archive(source: String, destinationFile: String) = archive(path(source), path(destinationFile))
    fun archive(source: Path, destinationFile: String) = archive(source, path(destinationFile))
    fun archive(source: String, destinationFile: Path) = archive(path(source), destinationFile)

    /**
     * readText decodes with UTF-8 by default.
     */
    fun read(path: Path): String = path(path).readText()
    fun read(path: String): String = path(path).readText()
    /**
     * Files.readAllLines also decodes UTF-8 and strips the line terminators.
     */
    fun readLines(path: Path): List<String> = Files.readAllLines(path(path))
    fun readLines(path: String): List<String> = Files.readAllLines(path(path))
    /**
     * A missing final newline is added, so "a" is written as "a\n" and an empty string as "\n";
     * the log shows at most fileSummaryLength characters of the text.
     */
    fun write(to: Path, text: String): Path {
        val path = write(path(to), "$text${if (!text.endsWith("\n")) "\n" else ""}".toByteArray())
        log("Written to $path\n${text.truncate(fileSummaryLength, "… (truncated)")}")
        return path
    }
    fun write(to: String, text: String): Path = write(path(to), text)
    /**
     * Each element is joined into lines by joinToLines and then written through the text form,
     * which adds a final newline if needed.
     */
    fun write(to: Path, lines: Iterable<Any?>): Path = write(path(to), lines.joinToLines())
    fun write(to: String, lines: Iterable<Any?>): Path = write(path(to), lines.joinToLines())
    @Throws(IOException::class)
    fun write(to: String, data: ByteArray): Path = write(path(to), data)
    @Throws(IOException::class)
    fun write(to: Path, data: ByteArray): Path {
        // Missing parent directories are always created here, whatever
        // autoCreateDirectoriesOnChange says.
        val to = path(to)
        if (!to.parent.isDirectory())
            to.parent.createDirectories()
        // An existing read-only target is refused with IOException up front, before any temp file
        // appears.
        if (to.exists() && !to.isWritable())
            throw IOException("$to is not writable.")
        // The old POSIX mode is read before the replacement, following links unless NEVER_FOLLOW
        // is set, so it can be put back on the new file.
        val currentPerms = if (to.exists()) to.getPosixModeOrNull(symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW) else null
        // The temp file lives in the target's own directory, so the final move stays within one
        // directory.
        val tmpFile = to.parent / ".tmp-${abs(Random().nextLong())}"
        try {
            // The target is only replaced once all bytes are in the temp file, so this method
            // never leaves it half-written.
            FileChannel.open(tmpFile, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE).use { channel -> channel.write(ByteBuffer.wrap(data)) }
            tmpFile.moveTo(to, StandardCopyOption.REPLACE_EXISTING)
            if (currentPerms != null)
                // Restores the mode the old file had, since the temp file was created with default
                // permissions; an empty directory mode is passed.
                chmod(to, currentPerms, emptySet())
            // Dot files also get the DOS hidden flag where the file system offers a DOS view;
            // elsewhere the view is null and nothing happens.
            if (to.name[0] == '.') {
                val dosAttributes = Files.getFileAttributeView(to, DosFileAttributeView::class.java)
                dosAttributes?.setHidden(true)
            }
        } finally {
            // If anything above fails, the temp file is removed; after a successful move there is
            // nothing left to delete.
            tmpFile.deleteIfExists()
        }
        return to
    }

    @JvmOverloads
    fun du(path: Path = dir, predicate: Function<Path, Boolean>? = null,
           hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE
    ): Long {
        // A regular file returns its own size directly, ignoring predicate and hardLinkMode.
        val p = path(path)
        if (p.isRegularFile())
            return p.fileSize()
        val isDirectory = p.isDirectory()
        // Anything that is neither a regular file nor a directory fails this check with
        // IllegalStateException.
        check(isDirectory) { "Assertion failed\ncheck(p.isDirectory())\n      | |\n      | $isDirectory\n      $p" }
        log("du {}", p)
        // Files.walk includes the root and does not follow links; the stream is closed by use even
        // when summing throws.
        Files.walk(p).use { paths ->
            val seenInodes = LongHashSet()
            val nlinkSupported = AtomicReference<Boolean?>(true)
            // The inode set and the nlink flag are shared across the whole walk, so ShellDuClosure
            // sees every path of this call and decides each one's contribution with hardLinkMode
            // and predicate.
            val countedSize = ShellDuClosure(hardLinkMode, nlinkSupported, seenInodes, predicate)
            return paths.mapToLong { countedSize(it) }.sum()
        }
    }
    /**
     * Resolves the string against dir, then re-resolves it in the Path form.
     */
    @JvmOverloads
    fun du(path: String, predicate: Function<Path, Boolean>? = null,
           hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE) = du(path(path), predicate, hardLinkMode)

    /**
     * fileMode and dirMode are mode strings passed to chmodImpl with recursive defaulting to true.
     */
    @JvmOverloads
    fun chmod(path: Path, fileMode: String, dirMode: String, recursive: Boolean = true) = chmodImpl(path(path), fileMode, dirMode, recursive)
    /**
     * Same as the Path form, for a String path.
     */
    @JvmOverloads
    fun chmod(path: String, fileMode: String, dirMode: String, recursive: Boolean = true) = chmodImpl(path(path), fileMode, dirMode, recursive)
    /**
     * Permission sets are turned into strings first, so {OWNER_READ, OWNER_WRITE} is passed as
     * "rw-------".
     */
    @JvmOverloads
    fun chmod(
        path: String,
        fileMode: Set<PosixFilePermission>,
        dirMode: Set<PosixFilePermission>,
        recursive: Boolean = true,
    ) = chmodImpl(path(path), PosixFilePermissions.toString(fileMode), PosixFilePermissions.toString(dirMode), recursive)
    /**
     * Path form of the permission-set overload, converted the same way.
     */
    @JvmOverloads
    fun chmod(
        path: Path,
        fileMode: Set<PosixFilePermission>,
        dirMode: Set<PosixFilePermission>,
        recursive: Boolean = true,
    ) = chmodImpl(path(path), PosixFilePermissions.toString(fileMode), PosixFilePermissions.toString(dirMode), recursive)

    /**
     * These extension properties go through permissions(), so a relative Path is read relative to
     * dir, not the JVM's working directory.
     */
    val Path.permissions: Set<PosixFilePermission> get() = permissions(this)
    val Path.permissionsAsString: String get() = permissionsAsString(this)
    /**
     * Follows a link to read its target's mode unless symLinkFollowing is NEVER_FOLLOW.
     */
    fun permissions(path: Path): Set<PosixFilePermission> =
        path(path).getPosixMode(symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW)
    /**
     * Gives the nine-character form such as "rwxr-xr-x".
     */
    fun permissionsAsString(path: Path): String =
        PosixFilePermissions.toString(permissions(path))
    fun permissions(path: String) = permissions(path(path))
    fun permissionsAsString(path: String) = permissionsAsString(path(path))

    /** @return A TreeAnnotator that does nothing
     */
    fun annotateWithNothing(): TreeAnnotator = NothingTreeAnnotator

    /**
     * Each factory returns a shared annotator object, apart from the hash ones, which build a new
     * HashAnnotator per call.
     */
    fun annotateWithPosix(): TreeAnnotator = PosixTreeAnnotator
    fun annotateWithMetadata(): TreeAnnotator = MetadataTreeAnnotator
    /**
     * Uses FINGERPRINT as the algorithm name for the hash annotator.
     */
    fun annotateWithFingerprints(): TreeAnnotator = annotateWithHashes(FINGERPRINT)
    @JvmOverloads
    fun annotateWithHashes(hashAlgorithm: String = "SHA-256"): TreeAnnotator {
        return HashAnnotator(hashAlgorithm)
    }

    /**
     * Annotators that return null are skipped, so results "rw-r--r--", null, "abc" with the
     * default separator give "rw-r--r-- abc"; if every one returns null the combined annotator
     * returns null.
     */
    fun combineAnnotators(annotators: Array<TreeAnnotator>, separator: String = " "): TreeAnnotator {
        return TreeAnnotator { path ->
            annotators.mapNotNull { it.annotate(path) }.takeIf { it.isNotEmpty() }?.joinToString(separator)
        }
    }

    /**
     * treeImpl receives the resolved root, the optional annotator and the color flag.
     */
    @JvmOverloads
    fun tree(root: Path = dir, color: Boolean = false, annotator: TreeAnnotator? = null): String = treeImpl(path(root), annotator, color)
    @JvmOverloads
    fun tree(path: String, color: Boolean = false, annotator: TreeAnnotator? = null): String = tree(path(path), color = color, annotator = annotator)

    /**
     * The mark text is stored in the extended attribute "mark.<name>", so the path's file system
     * must support user-defined attributes.
     */
    fun mark(path: Path, name: String, markType: MarkType) {
        val mark: String = calculateMark(path, markType)
        log("Marking $path: $name = $mark")
        xattr(path, "mark.$name", mark)
    }

    /**
     * The mark is the fingerprint of the whole rendered tree with per-entry annotations, so any
     * changed annotation changes it.
     */
    private fun calculateMark(path: Path, markType: MarkType): String {
        val annotator: TreeAnnotator = when (markType) {
            MarkType.METADATA -> MetadataTreeAnnotator
            MarkType.CONTENT -> HashAnnotator(FINGERPRINT)
        }
        val mark = tree(
            path,
            annotator = TreeAnnotator { p -> // Plain directories carry no annotation of their own
                if (!p.isSymbolicLink() && p.isDirectory()) null else annotator.annotate(p)
            }
        ).fingerprint()
        // Stored as "m;<fingerprint>" or "c;<fingerprint>", the prefix letter recording which kind
        // of mark to recompute later.
        return "${when(markType) { MarkType.METADATA -> 'm'; MarkType.CONTENT -> 'c' }};$mark"
    }
    /**
     * The string path is resolved against dir before marking.
     */
    fun mark(path: String, name: String, markType: MarkType) = mark(path(path), name, markType)

    /**
     * Only the attribute's presence matters, not whether the tree has changed since.
     */
    fun marked(path: Path, name: String): Boolean = xattr(path, "mark.$name") != null
    fun marked(path: String, name: String): Boolean = marked(path(path), name)

    fun modifiedSinceMark(path: Path, name: String, update: Boolean): Boolean {
        val key = "mark.$name"
        // A mark that was never set throws NoSuchMarkException instead of returning true.
        val storedMark = xattr(path, key) ?: throw NoSuchMarkException(name, path)
        // The letter before ';' chooses how to recompute, so the comparison uses the same kind of
        // mark as the stored one; any other prefix throws IllegalStateException.
        val markType = when (storedMark.split(';')[0]) { "m" -> MarkType.METADATA; "c" -> MarkType.CONTENT; else -> throw IllegalStateException("Mark xattr wasn't in a recognized format: $storedMark") }
        val newMark = calculateMark(path, markType)
        // The full strings are compared, so stored "c;X" against a new "c;Y" reports a change.
        val different = newMark != storedMark

        // The stored mark is rewritten only when it differs and update is set, so repeated checks
        // against an unchanged tree write nothing.
        if (different && update) xattr(path, key, newMark)
        return different
    }
    fun modifiedSinceMark(path: String, name: String, update: Boolean): Boolean = modifiedSinceMark(path(path), name, update)

    @JvmOverloads
    fun find(
        pattern: String,
        root: Path = dir,
        includeHidden: Boolean = findOptions.includeHidden,
        includeDirectories: Boolean = findOptions.includeDirectories
    ): SortedSet<Path> {
        // root is resolved against dir, and matching is done on each path relative to it.
        val start = path(root)
        val results = ConcurrentSkipListSet<Path>()
        // Glob patterns need the Windows separator escaped
        val matcher = run {
            // Where the separator is a backslash, each '/' becomes an escaped backslash so the
            // glob still reads it as a separator.
            val fixedPattern = if (dir.fileSystem.separator == "\\") pattern.replace("/", "\\\\") else pattern
            start.fileSystem.getPathMatcher(when {
                fixedPattern.startsWith("glob:") -> fixedPattern
                fixedPattern.startsWith("regex:") -> fixedPattern
                else -> "glob:$fixedPattern"
            })
        }

        // Entries arrive on several pool threads, which is why results is a concurrent set; it
        // also returns the paths in sorted order.
        parallelWalk(start) { path ->
            val relative = start.relativize(path)
            // Hidden means any name component of the relative path starts with '.', so every file
            // under a dot directory is skipped as well.
            if (!includeHidden && relative.any { it.toString().startsWith(".") }) return@parallelWalk
            if (!includeDirectories && path.isDirectory()) return@parallelWalk
            if (matcher.matches(relative)) results.add(path)
        }

        return results
    }

    @JvmOverloads
    fun findAsStringPaths(pattern: String, root: String = "."): List<String> {
        // Each match is made relative to root and its separators are turned into "/", so
        // /p/src/A.kt under /p gives "src/A.kt" on every platform.
        val path = path(root)
        return find(pattern, path).map { path.relativize(it).toString().replace(path.fileSystem.separator, "/") }
    }

    /** Diff two files and output the result */
    @JvmOverloads
    fun diff(old: Path, path: Path, contextSize: Int = diffOptions.contextSize): String {
        // Both files are read in full, and only their file names appear in the diff headers.
        val originalLines = Files.readAllLines(path(old))
        val newLines = Files.readAllLines(path(path))

        // Lines missing from old, added in new or changed become deltas of the patch.
        val patch: Patch<String> = DiffUtils.diff(originalLines, newLines)

        // Each change is shown with contextSize unchanged lines around it, defaulting to
        // diffOptions.contextSize, which is 5.
        val unifiedDiff = UnifiedDiffUtils.generateUnifiedDiff(
            old.fileName.toString(),
            path.fileName.toString(),
            originalLines,
            patch,
            contextSize
        )

        return unifiedDiff.joinToLines()
    }

    /** Diff two files and output the result */
    @JvmOverloads
    fun diff(oldPath: String, newPath: String, contextSize: Int = diffOptions.contextSize): String {
        // Both strings are resolved against dir, then resolved again by the Path form.
        return diff(path(oldPath), path(newPath), contextSize)
    }

    /** Diff two files and output the result */
    @JvmOverloads
    fun diff(oldPath: String, newPath: Path, contextSize: Int = diffOptions.contextSize): String {
        // Only the String side is resolved here, and the Path form resolves both.
        return diff(path(oldPath), newPath, contextSize)
    }

    /** Diff two files and output the result */
    @JvmOverloads
    fun diff(oldPath: Path, newPath: String, contextSize: Int = diffOptions.contextSize): String {
        // Same as above, with the Path side first.
        return diff(oldPath, path(newPath), contextSize)
    }

    /** Diff two strings and output the result */
    @JvmOverloads
    fun diffStrings(old: String, new: String, contextSize: Int = diffOptions.contextSize): String {
        // DiffUtils splits both texts into lines itself, and the headers are fixed to "old" and
        // "new".
        val patch: Patch<String> = DiffUtils.diff(old, new, null)
        val unifiedDiff = UnifiedDiffUtils.generateUnifiedDiff("old", "new", old.splitToLineList(), patch, contextSize)
        return unifiedDiff.joinToLines()
    }

    /** Apply a patch to the old content, and output the result to the [new] path */
    @JvmOverloads
    fun patch(old: Path, patchFile: Path, new: Path = old) {
        // With new left at its default, the old file is overwritten with the patched text; this
        // writes with writeText, not through write(), so no temp file or mode restoring takes
        // place.
        path(new).writeText(patch(old, patchFile))
    }

    fun patch(old: Path, patchFile: Path): String {
        // The patch file must hold a unified diff, parsed line by line.
        val patchLines = Files.readAllLines(path(patchFile))
        val patch = UnifiedDiffUtils.parseUnifiedDiff(patchLines)

        val originalLines = Files.readAllLines(path(old))

        // DiffUtils.patch throws PatchFailedException when the patch's context does not fit the
        // old lines.
        val result = DiffUtils.patch(originalLines, patch)
        return result.joinToLines()
    }

    /** Apply a patch to the old content, and output the result to the [newPath] path */
    @JvmOverloads
    fun patch(oldPath: String, patchFile: String, newPath: String = oldPath) {
        // All three strings are resolved against dir, and newPath defaults to oldPath so the file
        // is patched in place.
        patch(path(oldPath), path(patchFile), path(newPath))
    }

    /**
     * Both forms resolve against dir before touchImpl.
     */
    fun touch(path: Path): Path = touchImpl(path(path))
    fun touch(path: String): Path = touchImpl(path(path))
    private fun touchImpl(path: Path): Path {
        // The parent is created only when the file does not exist yet; MoreFiles.touch then does
        // the work on the resolved path.
        if (!exists(path)) mkdir(path.parent)
        return MoreFiles.touch(path)
    }

    fun xattr(path: Path, name: String, value: String?) {
        val path = path(path)
        // Kotlin's fileAttributesView throws UnsupportedOperationException when the file system
        // has no user-defined attribute view.
        val view = path.fileAttributesView<UserDefinedFileAttributeView>()

        if (value != null) {
            // Values are stored as UTF-8 bytes, which is what the reading form decodes.
            val byteValue = ByteBuffer.wrap(value.toByteArray(Charsets.UTF_8))
            log("xattr {} $name=$value", path, name)
            view.write(name, byteValue)
        } else {
            log("xattr {} delete $name", path, name)
            // A null value deletes the attribute.
            view.delete(name)
        }
    }

	/**
	 * The environment the shell is running in. Used as the default environment for commands.
	 */
	val ENV = System.getenv().toMutableMap()

	/**
	 * Options for tweaking the behaviour of `extract`.
	 */
	inner class ExtractOptions {
		/**
		 * Which entires to remap (extract to a different location).
		 */
		var remapSpec: RemapSpec? = null

		/**
		 * Whether a directory consisting of a single child should be flattened when extracted.
		 */
		var skipSingleRoot = false

		// Only the reference to remapSpec is copied, so both option objects share the same
		// RemapSpec.
		internal fun duplicate(): ExtractOptions {
			val result = ExtractOptions()
			result.remapSpec = remapSpec
			result.skipSingleRoot = skipSingleRoot
			return result
		}
	}

	/**
	 * A mode for controlling how the disk-usage utility (`du`) understands/counts hardlinks to files within a directory.
	 */
	enum class HardLinkDiskUsageMode {
		/**
		 * Include all hard-linked files, counting the size of every occurrence.
		 */
		INCLUDED,
		IGNORED,
		/**
		 * Include hard-linked files only once, ignoring every occurrence after the
		 * first.
		 */
		ONCE
	}

	/**
	 * Read an extended file attribute.
	 */
	fun xattr(path: Path, name: String): String? {
		// The buffer is sized from the attribute's stored length, read, flipped and decoded as
		// UTF-8.
		val view = path(path).fileAttributesView<UserDefinedFileAttributeView>()
		return try {
			val buffer = ByteBuffer.allocate(view.size(name))

			view.read(name, buffer)
			Charsets.UTF_8.decode(buffer.flip()).toString()
		} catch (e: FileSystemException) {
			// A failure is rethrown only when the attribute is listed on the path; otherwise it
			// counts as absent and null is returned.
			if (name in xattrs(path)) throw e
			null  // no such xattr
		} catch (e: IllegalArgumentException) {
			// An IllegalArgumentException mentioning "is not set" also means the attribute is
			// absent; any other one propagates.
			if ("is not set" in (e.message ?: "")) {
				null  // XAttr does not exist
			} else throw e
		}
	}

	/**
	 * Read all the names of extended file attribute.
	 */
	fun xattrs(path: Path): List<String> {
		// Names only; values come from xattr(path, name).
		val view = path(path).fileAttributesView<UserDefinedFileAttributeView>()
		return view.list()
	}

	/**
	 * Extended file attribute access with the path given as a string.
	 */
	fun xattr(path: String, name: String, value: String?): Unit = xattr(path(path), name, value)
	/**
	 * Both String forms resolve the path against dir before delegating.
	 */
	fun xattr(path: String, name: String): String? = xattr(path(path), name)
	fun xattrs(path: String): List<String> = xattrs(path(path))

	/**
	 * Encode the [bytes] as a Base64 string.
	 */
	fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

	/**
	 * Decode the [base64] string as bytes.
	 */
	fun base64(base64: String): ByteArray = Base64.getDecoder().decode(base64)

	/**
	 * Wrap a stream with a Base64 decoder.
	 */
	fun base64(from: Path): InputStream =
		Base64.getMimeDecoder().wrap(path(from).inputStream().buffered())

	/**
	 * Walk the given path in parallel, calling the [operation] with the paths found.
	 * If the path isn't a directory, the [operation] is called with it directly.
	 * While waiting for the walk to finish, the progress is logged at debug level.
	 */
	fun parallelWalk(path: Path, operation: Consumer<Path>) {
		// The path is resolved against dir and must exist; a file or other non-directory gets the
		// operation once on the calling thread.
		val startAt = dir / path
		verifyExists(startAt)

		if (!startAt.isDirectory()) {
			operation.accept(startAt)
			return
		}

		// completed counts operations that finished without error, inProgress those currently
		// running; both feed the progress log.
		val completed = AtomicInteger(0)
		val inProgress = AtomicInteger(0)

		// The start directory serves both as the walk root for FOLLOW_EXTERNAL checks and as the
		// first directory listed.
		val root = parallelWalkProcessDir(this, startAt, inProgress, operation, completed, startAt)
		while (true) {
			try {
				// Waiting a second at a time lets a debug line report progress during long walks;
				// a failing operation ends the wait with ExecutionException.
				root.get(1, TimeUnit.SECONDS)
				break
			} catch (e: TimeoutException) {
				val progressDone = completed.get()
				val remaining = inProgress.get()

				Logger.debug(ShellParallelWalkClosure(progressDone, remaining))
			}
		}
	}

	/**
	 * Check if a path exists.
	 */
	fun exists(path: String): Boolean = Files.exists(path(path))
	/**
	 * Files.exists follows links, so a dangling link counts as missing.
	 */
	fun exists(path: Path): Boolean = Files.exists(path(path))

	/**
	 * Verify that a path/file exists.
	 */
	@Throws(ExtendedNoSuchFileException::class)
	fun assertExists(path: Path, requiredBecause: String? = null) =
		verifyExists(path(path), requiredBecause)
	/**
	 * requiredBecause is passed to verifyExists together with the resolved path.
	 */
	@Throws(ExtendedNoSuchFileException::class)
	fun assertExists(path: String, requiredBecause: String? = null) =
		verifyExists(path(path), requiredBecause)

	/**
	 * Opens a given [what] with the local machine default app,
	 * Like double-clicking it in Finder.
	 */
	fun open(what: String) {
		// On a local shell this runs open, xdg-open or start by platform, with the target in
		// double quotes, through exec<String> so the command's output is captured as a string and
		// not printed.
		sshSession?.let {
			TODO("Opening a remote file isn't currently implemented, sorry.")
		} ?: if (CurrentOperatingSystem.isRunningOnMac()) {
			// Run the command, capturing its output as a string
			"open \"$what\"".exec<String>()
		} else if (CurrentOperatingSystem.isRunningOnLinux()) {
			"xdg-open \"$what\"".exec<String>()
		} else if (CurrentOperatingSystem.isRunningOnWindows()) {
			"start \"$what\"".exec<String>()
		} else {
			TODO("Current OS not implemented.")
		}
	}

	/**
	 * Opens a given [path] with the local machine default app,
	 * Like double-clicking it in Finder.
	 */
	fun open(path: Path) = open(path(path).toUri())
	/**
	 * Paths are turned into URIs first, so a file opens through its file: URI.
	 */
	fun open(url: URI) = open(url.toString())

	/**
	 * SSH into the [target] host and run the [block] with a shell there, closing it afterwards.
	 */
	fun <T>ssh(target: String, block: (shell: Shell) -> T): T =
		ssh(target).use(block)

	fun ssh(target: String): Shell {
		if (sshSession != null) {
			TODO("SSHing to another host whilst already SSH'd into a host isn't supported (we won't build chains of tunnelled sessions right now). Use `Shell.at` if you want a remote shell in this context.")
		}
		
		// The new shell owns its session, so the caller must close it; the block form does that
		// with use.
		val tracker = progressTracker
		return at("ssh://$target").also {
			it.trackProgressWith(tracker)
		}
	}

	/**
	 * Creates a sub-shell, with an identical working directory, progress tracker and command runner configuration.
	 * Invoking lambda or commands in this subshell will never affect the working directory of the parent shell.
	 * The sub-shell needs to be closed; use a `use` block.
	 */
	fun subshell(): Shell {
		// The child starts in the same dir with the same logging, directory creation and symlink
		// settings and progress tracker, while every option object is duplicated so later changes
		// on one side do not reach the other.
		val result = Shell(dir, sshSession)
		result.loggingLevel = this.loggingLevel
		result.autoCreateDirectoriesOnChange = this.autoCreateDirectoriesOnChange
		result.symLinkFollowing = this.symLinkFollowing
		result.progressTracker = this.progressTracker
		result.runOptions = runOptions.duplicate()
		result.copyOptions = copyOptions.duplicate()
		result.diffOptions = diffOptions.duplicate()
		result.extractOptions = extractOptions.duplicate()
		result.findOptions = findOptions.duplicate()
		result.tarOptions = tarOptions.duplicate()
		result.zipOptions = zipOptions.duplicate()
		result.wgetOptions = wgetOptions.duplicate()
		// The HTTP client reference is shared, not copied.
		result.lastHttpClient = lastHttpClient
		// ENV in a new shell starts from the process environment, so clearing first makes the
		// child a true copy, including variables the parent removed.
		result.ENV.clear()
		result.ENV.putAll(ENV)
		// The child must not close the shared session; its own mktmp directories are still removed
		// when it closes.
		result.closesSession = false
		return result
	}
	/**
	 * Creates a sub-shell, with an identical working directory, progress tracker and command runner configuration.
	 * Invoking lambda or commands in this subshell will never affect the working directory of the parent shell.
	 * The sub-shell is closed when the [block] returns.
	 */
	fun <T>subshell(block: Shell.() -> T): T = subshell().use(block)

	override fun close() {
		// Each temp directory is deleted recursively through rm; a session owned by this shell is
		// then closed gracefully rather than immediately.
		toDelete.forEach(::rm)
		if (closesSession) sshSession?.close(false)
	}

    /**
     * The order of the constants matters, because maybeFollowSymlinks tests symLinkFollowing >=
     * FOLLOW_ARGUMENTS.
     */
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
        // Hidden status comes from Files.isHidden and is tested only on readable paths, unlike
        // find's walk, which looks for leading dots in the relative name components.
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
        // Every entry of this directory becomes one future, and the returned future completes when
        // all of them have finished and the directory's own operation has run.
        return parent.listDirectoryEntries().map { entry ->
            val target = if (Files.isSymbolicLink(entry)) {
                // NEVER_FOLLOW and FOLLOW_ARGUMENTS keep the link itself; ALWAYS_FOLLOW resolves
                // the whole link chain; FOLLOW_EXTERNAL takes the pair's first element only when
                // doesSymlinkPointOutsideRoot reports true for the walk root.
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
            // Only real directories are descended into, so a link kept as a link is handed to the
            // operation like a file.
            if (target.isDirectory() && !Files.isSymbolicLink(target)) {
                // The recursive call returns a future of its own, which thenComposeAsync chains
                // through ShellParallelWalkProcessDirTasksClosure so this entry's future follows
                // the subtree.
                supplyAsync {
                    parallelWalkProcessDir(
                        shell, path, inFlight,
                        operation, completed, target
                    )
                }.thenComposeAsync(ShellParallelWalkProcessDirTasksClosure)
            } else {
                // runAsync without an executor uses the common fork-join pool, so operations from
                // different directories run concurrently.
                runAsync {
                    inFlight.incrementAndGet()
                    try {
                        operation.accept(target)
                        // completed only counts operations that returned normally, and inFlight is
                        // decremented in finally either way.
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
    }

    /**
     * Declared inner so the timeout and cookie handler setters can clear the owning shell's cached
     * HTTP client.
     */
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
                lastHttpClient = null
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
                lastHttpClient = null
                field = value
            }

        /**
         * The HTTP headers included in each request.
         *
         * Mutate this map to change the headers used for HTTP requests.
         */
        var headers: MutableMap<String, String> = HashMap()

        /**
         * headers gets a fresh map so edits to one shell's headers do not reach the other, while
         * the cookie handler instance is shared.
         */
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

    /**
     * find uses these as defaults for its own parameters, so changing them affects calls that
     * leave those arguments out.
     */
    inner class FindOptions internal constructor() {
        /** Include files and directories starting with a dot */
        var includeHidden = false

        /** Include directories in the output, rather than just regular files */
        var includeDirectories = false

        /**
         * Both flags are copied by value.
         */
        internal fun duplicate(): FindOptions {
            return FindOptions().also { new ->
                new.includeHidden = this.includeHidden
                new.includeDirectories = this.includeDirectories
            }
        }
    }

    /**
     * cp passes remapSpec straight to cpImpl on every call.
     */
    inner class CopyOptions internal constructor() {
        /** Apply filename remapping when copying */
        var remapSpec: RemapSpec? = null

        internal fun duplicate(): CopyOptions {
            return CopyOptions().also { new ->
                new.remapSpec = this.remapSpec
            }
        }
    }

    /**
     * Every field starts null, and tar hands the whole object to tarImpl.
     */
    inner class TarOptions {
        /** A directory to wrap all files in */
        var rootDirectory : String? = null

        var userID : Long? = null
        var groupID : Long? = null
        var userName : String? = null
        var groupName : String? = null
        var mtime : Instant? = null

        /**
         * Only references are copied, and the values are immutable or boxed, so the copies cannot
         * affect each other.
         */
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

    /**
     * The two levels that ZipOptions can hold.
     */
    enum class CompressionLevel {
        NONE, STANDARD
    }

    inner class ZipOptions {
        /** Compression level to use for zip entries */
        var compressionLevel : CompressionLevel = CompressionLevel.STANDARD

        /**
         * The copy carries only the compression level.
         */
        internal fun duplicate(): ZipOptions =
            ZipOptions().also { new -> new.compressionLevel = this.compressionLevel }
    }

    /**
     * calculateMark stores the first letter of each name, 'm' or 'c', as the mark's prefix.
     */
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

    /**
     * contextSize is the default number of unchanged lines shown around each change by diff and
     * diffStrings.
     */
    inner class DiffOptions {
        var contextSize: Int = 5
        internal fun duplicate(): DiffOptions {
            return DiffOptions().also { new ->
                new.contextSize = this.contextSize
            }
        }
    }

    /**
     * A fun interface, so annotators can be written as lambdas; a null annotation means the entry
     * gets none.
     */
    fun interface TreeAnnotator {
        fun annotate(path: Path): String?

        /**
         * Combines two [TreeAnnotator] instances.
         * The second one is only consulted when the first produces no annotation.
         */
        infix fun or(other: TreeAnnotator): TreeAnnotator {
            // If a returns null and b returns "x", a or b returns "x"; when the first annotates,
            // the second is not called.
            return TreeAnnotator { path ->
                annotate(path) ?: other.annotate(path)
            }
        }
    }
    /**
     * Returns null for every path, so the tree carries no annotations.
     */
    private object NothingTreeAnnotator: TreeAnnotator {
        override fun annotate(path: Path): String? = null
    }

    /**
     * A link is annotated with its stored target text instead of a mode; anything else gets its
     * mode string, or null where POSIX modes are unavailable.
     */
    private object PosixTreeAnnotator: TreeAnnotator {
        override fun annotate(path: Path): String? =
            if (Files.isSymbolicLink(path))
                Files.readSymbolicLink(path).pathString
            else
                path.getPosixModeOrNull(followSymLinks = true)?.let { PosixFilePermissions.toString(it) }
    }

    /**
     * Declared inner because it hashes through the shell's hash(), which resolves the path against
     * dir.
     */
    private inner class HashAnnotator(val hashAlgorithm: String) : TreeAnnotator {
        override fun annotate(path: Path): String? =
            if (Files.isSymbolicLink(path))
                Files.readSymbolicLink(path).pathString
            else if (Files.isRegularFile(path))
                /**
                 * Only regular files are hashed, while links report their target text and
                 * directories get null.
                 */
                hash(path, hashAlgorithm)
            else
                null
    }

    /**
     * Parts are joined with '/', so a regular file gives "rw-r--r--/size:12/time:<last modified>",
     * a directory omits the size, and a link gives only its target text.
     */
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

    /**
     * Declared inner so a runner can be tied to its shell; duplicate() copies every setting.
     */
    inner class RunOptions internal constructor() {
        /** Disables errors from exit code, program not found, or timeout */
        var ignoreExitCodes = false

        /**
         * errorLinesToSave starts from this property-backed value, which defaults to 1000.
         */
        private val errorLinesProperty: Int by intSystemProperty(default = 1000)

        /** The number of lines to save from stderr in commands output. */
        var errorLinesToSave: Int = errorLinesProperty

        /** Maximum duration to wait for command to finish execution. If the duration is exceeded, a
         * [java.util.concurrent.TimeoutException] is thrown. */
        var timeout: Duration = Duration.ofMillis(Long.MAX_VALUE)

        /**
         * Copied by value into subshells like the other settings.
         */
        var runInJVM: Boolean = true

        /** Instead of throwing an exception when a subcommand fails,
         * only log a warning */
        var logWarningOnFailure = false

        /**
         * Each field is copied by value; Duration is immutable, so the timeout can be shared
         * safely between the copies.
         */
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
