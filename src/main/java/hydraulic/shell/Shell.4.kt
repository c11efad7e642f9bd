package hydraulic.shell

import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.truncate
import hydraulic.shell.impl.archiveImpl
import hydraulic.shell.impl.chmodImpl
import hydraulic.shell.impl.cpImpl
import hydraulic.shell.impl.getPosixMode
import hydraulic.shell.impl.getPosixModeOrNull
import hydraulic.shell.impl.tarImpl
import hydraulic.types.progress.Progress
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.Random
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Function
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isWritable
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.math.abs
import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet

class Shell(
    private var dir: Path,
    private var symLinkFollowing: SymlinkFollowing,
    private var copyOptions: CopyOptions,
    private var tarOptions: TarOptions
) : AutoCloseable, Progress.Trackable {
    private object NothingTreeAnnotator: TreeAnnotator {
        override fun annotate(path: Path): String? = null
    }

    enum class SymlinkFollowing {
        NEVER_FOLLOW,
        FOLLOW_ARGUMENTS,
        FOLLOW_EXTERNAL,
        ALWAYS_FOLLOW
    }

    fun interface TreeAnnotator {
        fun annotate(path: Path): String?
        infix fun or(other: TreeAnnotator) = TreeAnnotator {
            annotate(it) ?: other.annotate(it)
        }
    }

    fun mv(from: Path, to: String) = mv(from, path(to))
    fun mv(from: String, to: Path) = mv(path(from), to)

    fun cp(source: Path, dest: Path) =
        cpImpl(this, path(source), path(dest),
            "Preparing to copy file tree",
            "Copying %d file(s)",
            copyOptions.remapSpec,
            false
        )
    fun cp(source: String, dest: String) =
        cpImpl(this, path(source), path(dest),
            "Preparing to copy file tree",
            "Copying %d file(s)",
            copyOptions.remapSpec,
            dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
        )
    fun cp(source: Path, dest: String) =
        cpImpl(this, source, path(dest),
            "Preparing to copy file tree",
            "Copying %d file(s)",
            copyOptions.remapSpec,
            dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
        )
    fun cp(source: String, dest: Path) =
        cpImpl(this, path(source), dest,
            "Preparing to copy file tree",
            "Copying %d file(s)",
            copyOptions.remapSpec,
            false
        )

    fun tar(source: Path, destination: Path) =
        tarImpl(this, destination, source, tarOptions)
    fun tar(source: String, destination: String) = tar(path(source), path(destination))
    fun tar(source: Path, destination: String) = tar(path(source), path(destination))
    fun tar(source: String, destination: Path) = tar(path(source), path(destination))

    fun archive(source: Path, destinationFile: Path) = archiveImpl(this, source, destinationFile)
    fun archive(source: String, destinationFile: String) = archive(path(source), path(destinationFile))
    fun archive(source: Path, destinationFile: String) = archive(source, path(destinationFile))
    fun archive(source: String, destinationFile: Path) = archive(path(source), destinationFile)

    fun read(path: Path): String = path(path).readText()
    fun read(path: String): String = path(path).readText()
    fun readLines(path: Path): List<String> = Files.readAllLines(path(path))
    fun readLines(path: String): List<String> = Files.readAllLines(path(path))
    fun write(to: Path, text: String): Path {
        val path = write(path(to), "$text${if (!text.endsWith("\n")) "\n" else ""}".toByteArray())
        log("Written to $path\n${text.truncate(fileSummaryLength, "… (truncated)")}")
        return path
    }
    fun write(to: String, text: String): Path = write(path(to), text)
    fun write(to: Path, lines: Iterable<Any?>): Path = write(path(to), lines.joinToLines())
    fun write(to: String, lines: Iterable<Any?>): Path = write(path(to), lines.joinToLines())
    @Throws(IOException::class)
    fun write(to: String, data: ByteArray): Path = write(path(to), data)
    @Throws(IOException::class)
    fun write(to: Path, data: ByteArray): Path {
        if (!to.parent.isDirectory())
            to.parent.createDirectories()
        if (to.exists() && !to.isWritable())
            throw IOException("$to is not writable.")
        val currentPerms = if (to.exists()) getPosixModeOrNull(to, symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW) else null
        val tmpFile = to.parent / ".tmp-${abs(Random().nextLong())}"
        try {
            FileChannel.open(tmpFile, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE).use { channel -> channel.write(ByteBuffer.wrap(data)) }
            tmpFile.moveTo(to, StandardCopyOption.REPLACE_EXISTING)
            if (currentPerms != null)
                chmod(to, currentPerms, emptySet())
            if (to.name[0] == '.') {
                val dosAttributes = Files.getFileAttributeView(to, DosFileAttributeView::class.java)
                dosAttributes?.setHidden(true)
            }
        } finally {
            tmpFile.deleteIfExists()
        }
        return to
    }

    enum class HardLinkDiskUsageMode {
        INCLUDED,
        IGNORED,
        ONCE
    }

    @JvmOverloads
    fun du(path: Path = dir, predicate: Function<Path, Boolean>? = null,
           hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE
    ): Long {
        val p = path(path)
        if (p.isRegularFile())
            return p.fileSize()
        val isDirectory = p.isDirectory()
        check(isDirectory) { "Assertion failed\ncheck(p.isDirectory())\n      | |\n      | $isDirectory\n      $p" }
        log("du {}", p)
        Files.walk(p).use { paths ->
            val hardlinks = LongHashSet()
            val first = AtomicReference<Boolean?>(true)
            val filter = ShellDuClosure2x1(hardLinkMode, first, hardlinks, predicate)
            return paths.mapToLong { filter(it).toLong() }.sum()
        }
    }
    @JvmOverloads
    fun du(path: String, predicate: Function<Path, Boolean>? = null,
           hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE) = du(path(path), predicate, hardLinkMode)

    @JvmOverloads
    fun chmod(path: Path, fileMode: String, dirMode: String, recursive: Boolean = true) = chmodImpl(this, path, fileMode, dirMode, recursive)
    @JvmOverloads
    fun chmod(path: String, fileMode: String, dirMode: String, recursive: Boolean = true) = chmodImpl(this, path(path), fileMode, dirMode, recursive)
    @JvmOverloads
    fun chmod(
        path: String,
        fileMode: Set<PosixFilePermission>,
        dirMode: Set<PosixFilePermission>,
        recursive: Boolean = true,
    ) = chmodImpl(this, path(path), PosixFilePermissions.toString(fileMode), PosixFilePermissions.toString(dirMode), recursive)
    @JvmOverloads
    fun chmod(
        path: Path,
        fileMode: Set<PosixFilePermission>,
        dirMode: Set<PosixFilePermission>,
        recursive: Boolean = true,
    ) = chmodImpl(this, path, PosixFilePermissions.toString(fileMode), PosixFilePermissions.toString(dirMode), recursive)

    val Path.permissions: Set<PosixFilePermission> get() = permissions(this)
    val Path.permissionsAsString: String get() = permissionsAsString(this)
    fun permissions(path: Path): Set<PosixFilePermission> =
        getPosixMode(path, symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW)
    fun permissionsAsString(path: Path): String =
        PosixFilePermissions.toString(permissions(path))
    fun permissions(path: String) = permissions(path(path))
    fun permissionsAsString(path: String) = permissionsAsString(path(path))

    /** @return A TreeAnnotator that does nothing
     */
    fun annotateWithNothing(): TreeAnnotator = NothingTreeAnnotator
}
