package hydraulic.shell

import com.github.fge.filesystem.MorePaths
import hydraulic.kotlin.utils.intSystemProperty
import hydraulic.kotlin.utils.longSystemProperty
import hydraulic.progress.IgnoreProgress
import hydraulic.shell.impl.execProcessor
import hydraulic.types.progress.Progress
import hydraulic.utils.os.OperatingSystemPaths
import java.io.File
import java.net.InetSocketAddress
import java.net.http.HttpClient
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.Callable
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.session.ClientSession
import org.tinylog.Level
import org.tinylog.configuration.Configuration
import org.tinylog.format.AdvancedMessageFormatter
import org.tinylog.provider.ProviderRegistry

class Shell private constructor (initialWorkingDirectory: Path, internal val sshClient: ClientSession?): AutoCloseable, Progress.Trackable<Shell> {

    val home: Path
        get() {
            val dirFs: FileSystem = dir.fileSystem
            return if (dirFs == FileSystems.getDefault())
                Paths.get(System.getProperty("user.home"))
            else
                dir / "/home"
        }

    val ENV: MutableMap<String, String> = HashMap(System.getenv())

    var PATH: List<Path>
        get()  = ENV["PATH"]?.split(File.pathSeparatorChar)?.map { Paths.get(it) } ?: emptyList()
        set(value) {
            require(value.isNotEmpty())
            ENV["PATH"] = value.joinToString(File.pathSeparator)
        }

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

    internal var lastHttpClient: HttpClient? = null

    private val toDelete = arrayListOf<Path>()

    inner class ExtractOptions {
        var remapSpec: RemapSpec? = null
        var skipSingleRoot = false

        internal fun duplicate()= ExtractOptions().also {
            it.remapSpec = remapSpec
            it.skipSingleRoot = skipSingleRoot
        }
    }

    inner class CopyOptions {
        var remapSpec: RemapSpec? = null

        internal fun duplicate() = CopyOptions().also {
            it.remapSpec = remapSpec
        }
    }

    inner class ZipOptions {
        var compressionLevel: CompressionLevel = CompressionLevel.STANDARD

        internal fun duplicate() = ZipOptions().also {
            it.compressionLevel = compressionLevel
        }
    }

    inner class FindOptions {
        var includeHidden      = false
        var includeDirectories = false

        internal fun duplicate() = FindOptions().also {
            it.includeHidden = includeHidden
            it.includeDirectories = includeDirectories
        }
    }

    inner class DiffOptions {
        var contextSize = 5

        internal fun duplicate() = DiffOptions().also {
            it.contextSize = contextSize
        }
    }

    enum class SymlinkFollowing {
        NEVER_FOLLOW,
        FOLLOW_ARGUMENTS,
        FOLLOW_EXTERNAL,
        ALWAYS_FOLLOW
    }

    companion object {
        const val FINGERPRINT_METADATA = "fingerprint-metadata"
        const val FINGERPRINT = "fingerprint"

        private val loggingProvider = ProviderRegistry.getLoggingProvider()
        private val loggingFormatter = AdvancedMessageFormatter(Configuration.getLocale(), Configuration.isEscapingEnabled())

        private val supportedArchiveExtensions = arrayOf(".zip", ".tar", ".tar.gz", ".tar.bz2", ".tar.Z", ".tar.xz")
        private var fileSummaryLength by intSystemProperty(2048)

        private val recognizedSSHProtocols = arrayOf("ssh", "sshfs", "sftp")

        private val sshClient: SshClient by lazy(ShellCompanionSshClientClosure2)
        private var sshConnectTimeoutProperty by longSystemProperty(30)
    }

    var loggingLevel = Level.TRACE
    var autoCreateDirectoriesOnChange = true

    var symLinkFollowing     = SymlinkFollowing.FOLLOW_ARGUMENTS

    @get:JvmName("dir")
    var dir: Path = initialWorkingDirectory.toAbsolutePath()
        private set

    var progressTracker: Progress.Consumer = IgnoreProgress
        private set

    init {
        sshClient?.let { ch ->
            log("Connected to ${ch.username}@${(ch.remoteAddress as InetSocketAddress).hostName}")
        }
    }

    override fun trackProgressWith(consumer: Progress.Consumer) = apply { progressTracker = consumer }

    operator fun Path.div(other: Path): Path = MorePaths.resolve(this, other)

    operator fun Path.div(other: String): Path = resolve(other)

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

    internal fun log(msg: String, vararg objs: Any?) = logAtLevel(loggingLevel, msg, objs)

    // Logs at TRACE level, for info that might be overly detailed.
    internal fun logVerbose(msg: String, vararg objs: Any?) = logAtLevel(Level.TRACE, msg, objs)

    fun path(relative: String): Path {
        if (relative.isBlank())
            return dir
        val p1 = relative.replace("/", dir.fileSystem.separator)
                          .let { p ->
                              if (p[0] != '~')
                                  p
                              else {
                                  val home: String = sshClient?.let { "/home/${it.username}" } ?: OperatingSystemPaths.home.toString()
                                  when {
                                      p.length == 1                                      -> home
                                      p[1] == '/' || p[1] == '\\' /* just in case */     -> home + p.drop(1)
                                      else -> throw IllegalArgumentException("~username syntax to locate named home directories isn't currently supported, sorry.")
                                  }
                              }
                          }
        return maybeFollowSymlinks((dir / p1).normalize())
    }

    private fun path(p: Path) = maybeFollowSymlinks((if (!p.isAbsolute) (dir / p) else p).normalize())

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

    @Throws(SubprocessFailed::class)
    operator fun String.invoke(vararg redirectObjects: Any): Any? =
        execProcessor(this@Shell, sshClient, this, *redirectObjects)

    operator fun Path.invoke(vararg redirectObjects: Any): Any? =
        execProcessor(this@Shell, sshClient, toAbsolutePath().toString(), *redirectObjects)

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

    fun <T> cd(directory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange, block: Callable<T>): T {
        val dir = this.dir
        cd(directory, andCreate)
        try {
            return block.call()
        } finally {
            this.dir = dir
        }
    }

}
