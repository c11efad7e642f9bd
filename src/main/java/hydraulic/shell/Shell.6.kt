package hydraulic.shell

import hydraulic.kotlin.utils.verifyExists
import hydraulic.types.progress.Progress
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.os.CurrentOperatingSystem
import org.apache.sshd.client.session.ClientSession
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.nio.ByteBuffer
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import kotlin.io.path.fileAttributesView
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory

class Shell private constructor(initialWorkingDirectory: Path, sshClient1: ClientSession?) : AutoCloseable, Progress.Trackable {
	/**
	 * The logging level to use for logging certain operations (`execute`, `rm` etc)
	 */
	var loggingLevel = Level.DEBUG

	/**
	 * Whether to auto-create directories for files whose parent directory doesn't exist,
	 * when performing an operation which writes a file.
	 */
	var autoCreateDirectoriesOnChange = false

	private var dir: Path = initialWorkingDirectory
	private var symLinkFollowing = SymlinkFollowing.ALWAYS_FOLLOW_ALL
	private var progressTracker = Progress.Consumer {}

	/**
	 * The environment the shell is running in. Used as the default environment for commands.
	 */
	val ENV = System.getenv().toMutableMap()
	private var runOptions = RunOptions(this)

	private var wgetOptions = WgetOptions()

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

		internal fun duplicate(): ExtractOptions {
			val result = ExtractOptions()
			result.remapSpec = remapSpec
			result.skipSingleRoot = skipSingleRoot
			return result
		}
	}

	private var extractOptions = ExtractOptions()

	private var copyOptions = CopyOptions()

	private var tarOptions = TarOptions()

	private var findOptions = FindOptions()

	private var diffOptions = DiffOptions()

	private var lastHttpClient: HttpClient? = null
	private val toDelete = arrayListOf<Path>()
	private val sshClient = sshClient1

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
		val view = path.fileAttributesView<UserDefinedFileAttributeView>()
		return try {
			val buffer = ByteBuffer.allocate(view.size(name))

			view.read(name, buffer)
			Charsets.UTF_8.decode(buffer.flip()).toString()
		} catch (e: FileSystemException) {
			if (name in xattrs(path)) throw e
			null  // no such xattr
		} catch (e: IllegalArgumentException) {
			if ("is not set" in (e.message ?: "")) {
				null  // XAttr does not exist
			} else throw e
		}
	}

	/**
	 * Read all the names of extended file attribute.
	 */
	fun xattrs(path: Path): List<String> {
		val view = path.fileAttributesView<UserDefinedFileAttributeView>()
		return view.list()
	}

	/**
	 * Extended file attribute access with the path given as a string.
	 */
	fun xattr(path: String, name: String, value: String?): Unit = xattr(path(path), name, value)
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
		Base64.getDecoder().wrap(path(from).inputStream().buffered())

	/**
	 * Walk the given path in parallel, calling the [operation] with the paths found.
	 * If the path isn't a directory, the [operation] is called with it directly.
	 * While waiting for the walk to finish, the progress is logged at debug level.
	 */
	fun parallelWalk(path: Path, operation: Consumer<Path>) {
		verifyExists(path)
		val startAt = dir / path

		if (!startAt.isDirectory()) {
			operation.accept(startAt)
			return
		}

		val toProcess = AtomicInteger(0)
		val inProgress = AtomicInteger(0)

		val root = parallelWalkProcessDir(this, startAt, inProgress, operation, toProcess, startAt)
		while (true) {
			try {
				root.get(1, TimeUnit.SECONDS)
				break
			} catch (e: TimeoutException) {
				val progressDone = toProcess.get()
				val remaining = inProgress.get()

				Logger.debug(ShellParallelWalkClosure(progressDone, remaining))
			}
		}
	}

	/**
	 * Check if a path exists.
	 */
	fun exists(path: String): Boolean = Files.exists(path(path))
	fun exists(path: Path): Boolean = Files.exists(path(path))

	/**
	 * Verify that a path/file exists.
	 */
	@Throws(ExtendedNoSuchFileException::class)
	fun assertExists(path: Path, requiredBecause: String? = null) =
		verifyExists(path(path), requiredBecause)
	@Throws(ExtendedNoSuchFileException::class)
	fun assertExists(path: String, requiredBecause: String? = null) =
		verifyExists(path(path), requiredBecause)

	/**
	 * Opens a given [what] with the local machine default app,
	 * Like double-clicking it in Finder.
	 */
	fun open(what: String) {
		sshClient?.let {
			TODO("Opening a remote file isn't currently implemented, sorry.")
		} ?: if (CurrentOperatingSystem.isRunningOnMac()) {
			// Run the command, capturing its output as a string
			("open \"$what\"".trimEnd() + " >return:string").invoke() as String
		} else if (CurrentOperatingSystem.isRunningOnLinux()) {
			("xdg-open \"$what\"".trimEnd() + " >return:string").invoke() as String
		} else if (CurrentOperatingSystem.isRunningOnWindows()) {
			("start \"$what\"".trimEnd() + " >return:string").invoke() as String
		} else {
			TODO("Current OS not implemented.")
		}
	}

	/**
	 * Opens a given [path] with the local machine default app,
	 * Like double-clicking it in Finder.
	 */
	fun open(path: Path) = open(path.toUri())
	fun open(url: URI) = open(url.toString())

	/**
	 * SSH into the [target] host and run the [block] with a shell there, closing it afterwards.
	 */
	fun <T>ssh(target: String, block: (shell: Shell) -> T): T =
		ssh(target).use(block)

	fun ssh(target: String): Shell {
		if (sshClient != null) {
			TODO("SSHing to another host whilst already SSH'd into a host isn't supported (we won't build chains of tunnelled sessions right now). Use `Shell.at` if you want a remote shell in this context.")
		}
		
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
		val result = Shell(dir, sshClient)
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
		result.wgetOptions = wgetOptions.duplicate()
		result.lastHttpClient = lastHttpClient
		result.ENV.clear()
		result.ENV.putAll(ENV)
		return result
	}
	/**
	 * Creates a sub-shell, with an identical working directory, progress tracker and command runner configuration.
	 * Invoking lambda or commands in this subshell will never affect the working directory of the parent shell.
	 * The sub-shell is closed when the [block] returns.
	 */
	fun <T>subshell(block: Shell.() -> T): T = subshell().use(block)

	override fun close() {
		sshClient?.close(false)
		toDelete.forEach(::rm)
	}

}
