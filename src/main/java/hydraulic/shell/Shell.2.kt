package hydraulic.shell

import hydraulic.progress.withProgress
import hydraulic.shell.impl.makeHTTPRequest
import hydraulic.shell.impl.wgetImpl
import hydraulic.types.progress.Progress
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.StringReader
import java.net.URI
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.absolute
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.setAttribute
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.xml.sax.InputSource

// Shell-like file operations: changing directories, making and removing paths,
// listing, downloading and reading XML.
class Shell(
    var dir: Path
) : AutoCloseable,
    Progress.Trackable {

    var progressTracker: Progress.Consumer = Progress.Consumer { /* nop */ }

    /** Automatically call mkdir() when doing a cd anywhere. */
    var autoCreateDirectoriesOnChange: Boolean = false
    private val toDelete = ArrayList<Path>()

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

    @JvmOverloads
    fun cd(directory: String, andCreate: Boolean = autoCreateDirectoriesOnChange): Path = cd0(path(directory), andCreate)

    @JvmOverloads
    fun cd(directory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange): Path = cd0(path(directory), andCreate)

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
        var file = if (location != null) Files.createTempDirectory(location, ".tmp-").absolute()
        else {
            val max = dir.fileSystem.takeIf { it != FileSystems.getDefault() }?.let { dir.root / "tmp" }
            (max?.createDirectories()?.let { Files.createTempDirectory(it, ".tmp-") } ?: Files.createTempDirectory(".tmp-")).absolute()
        }
        if (CurrentOperatingSystem.isRunningOnWindows()) {
            try {
                file.setAttribute("dos:hidden", true)
            } catch (_: UnsupportedOperationException) {
                // Ignore if not supported
            }
        }
        toDelete.add(file)
        log("mktmp -> {}", file)
        return file
    }

    fun mkdir(target: Path): Path {
        val target = path(target)
        log("mkdir -p {}", target)
        target.createDirectories()
        return target
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun mkdir(target: String): Path = mkdir(path(target))

    private fun deleteDirectory(root: Path) {
        try {
            parallelWalk(root) { it.deleteIfExists() }
        } catch (fromForkJoin: ExecutionException) {
            throw fromForkJoin.cause!!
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
        log("rm {}", path)
        if (!path.exists(LinkOption.NOFOLLOW_LINKS)) return
        val fs = path.fileSystem
        val roots = fs.rootDirectories
        require(path !in roots) {
            "Cowardly refusing to recursively delete the root of the filesystem."
        }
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
            if (path.isDirectory()) path.listDirectoryEntries()
            else if (path.exists()) listOf(path)
            else throw FileNotFoundException(pathStr)
        }.map { it.normalize() }.toMutableList()
        if (!includeHidden) entries.removeIf(ShellLsClosure)
        log("ls {} -> {}", pathStr, entries.map { it.fileName.toString() }.joinToString(" ", transform = ShellLsClosure3))
        return entries
    }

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
    var wgetOptions: WgetOptions = WgetOptions()

    @JvmOverloads
    @Suppress("NOTHING_TO_INLINE")
    inline fun wget(url: String, to: String? = null): Path = wget(URI(url), path(to ?: ""))

    fun wget(url: URI, to: Path? = null): Path = wgetImpl(url, to ?: dir, wgetOptions)

    fun wget(url: String, to: Path): Path = wgetImpl(URI(url), to, wgetOptions)

    fun wgetAsStream(url: URI): HttpResponse<InputStream> = makeHTTPRequest(url, wgetOptions, BodyHandlers.ofInputStream())

    fun wgetAsStream(url: String): HttpResponse<InputStream> = wgetAsStream(URI(url))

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

    fun xmlstr(xml: String): Document = documentBuilder().parse(InputSource(StringReader(xml)))

    @Suppress("NOTHING_TO_INLINE")
    inline fun xml(path: String): Document = xml(path(path))

    fun xml(path: Path): Document {
        return path.inputStream().buffered().use {
            documentBuilder().parse(it)
        }
    }

    fun xml(url: URI): Document {
        return wgetAsStream(url).body().withProgress(progressTracker).use {
            documentBuilder().parse(it)
        }
    }

    // endregion

    // region Util
    fun sha256(file: Path): String {
        return hash(file, "SHA-256")
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun sha256(file: String): String = sha256(path(file))

    // endregion
}
