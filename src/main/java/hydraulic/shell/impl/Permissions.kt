/*
 * Reads and writes POSIX permission sets for paths. On file systems without POSIX attributes, it
 * falls back to a four-byte integer stored in a user-defined extended attribute, clearing the DOS
 * read-only flag around the write. getPosixMode supplies defaults when neither source yields a
 * mode. chmodImpl turns the file and directory mode strings into actions once, then applies them
 * to one path or to every non-symlink entry of a tree walk.
 */
package hydraulic.shell.impl

import com.github.fge.filesystem.posix.ModeParser
import hydraulic.shell.Shell
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.util.EnumSet
import kotlin.io.path.fileAttributesView

private const val POSIXMODE_EXTENDED_ATTRIBUTE = "posixmode"

fun Path.getPosixModeOrNull(followSymLinks: Boolean): Set<PosixFilePermission>? {
    // An empty array keeps the default link-following behaviour; the same options are passed to
    // both the POSIX read and the extended attribute view.
    val followLink = if (followSymLinks) arrayOf() else arrayOf(LinkOption.NOFOLLOW_LINKS)
    try {
        return Files.getPosixFilePermissions(this, *followLink)
    } catch (e: UnsupportedOperationException) {
        // try using the user defined xattribute view on Windows and other exotic file systems
        val buffer = ByteBuffer.allocate(4)

        // Any failure to get or read the view, such as a missing attribute, yields null instead of
        // an exception.
        val read =
            runCatching { fileAttributesView<UserDefinedFileAttributeView>(*followLink).read(POSIXMODE_EXTENDED_ATTRIBUTE, buffer) }
                .getOrNull() ?: return null

        // Anything other than exactly four bytes cannot be the integer setPosixMode writes, so the
        // mode is treated as unknown.
        if (read != 4) {
            return null
        }

        // Flipping limits the buffer to the bytes read, so the int is decoded big-endian from
        // position 0, matching putInt in setPosixMode.
        val permissions = buffer.flip().asIntBuffer().get()

        return convertOctalPermissions(permissions)
    }
}


private val defaultDirectoryPermissions = PosixFilePermissions.fromString("rwxr-xr-x")
private val defaultFilePermissions = PosixFilePermissions.fromString("rw-r--r--")

/**
 * With no stored mode, directories get rwxr-xr-x and files rw-r--r--, minus owner write when the
 * path is not writable; for example, a read-only file yields r--r--r--.
 */
fun Path.getPosixMode(followSymLinks: Boolean): Set<PosixFilePermission> {
    return this.getPosixModeOrNull(followSymLinks) ?: run {
        val isDir = Files.isDirectory(this)
        val defaultModes = if (isDir) defaultDirectoryPermissions else defaultFilePermissions
        if (Files.isWritable(this)) {
            defaultModes
        } else {
            // Copy first, because the default sets are shared by every call.
            val buff = HashSet<PosixFilePermission>(defaultModes)
            buff.remove(PosixFilePermission.OWNER_WRITE)
            buff
        }
    }
}

fun Path.setPosixMode(mode: Set<PosixFilePermission>) {
    // Checked up front so that POSIX file systems never receive the extended attribute.
    val supportPosix = Files.getFileAttributeView(this, PosixFileAttributeView::class.java) != null

    if (supportPosix)
        Files.setPosixFilePermissions(this, mode)
    else {
        // we always have to set the permission to writeable to set POSIX attributes on a windows system

        val buffer = ByteBuffer.allocate(4)
        val octalPermissions = mode.mode
        buffer.putInt(octalPermissions)
        buffer.flip()

        val dosView = Files.getFileAttributeView(normalize(), DosFileAttributeView::class.java)
        dosView?.setReadOnly(false)
        Files.getFileAttributeView(normalize(), UserDefinedFileAttributeView::class.java)
            ?.write(POSIXMODE_EXTENDED_ATTRIBUTE, buffer)
        // The DOS read-only flag ends up mirroring owner write: 644 leaves the file writable,
        // while 444 marks it read-only.
        val disableWriteBitAgain = !mode.contains(PosixFilePermission.OWNER_WRITE)
        dosView?.setReadOnly(disableWriteBitAgain)
    }
}

/**
 * A blank mode yields a null action, so entries of that kind are left untouched.
 */
fun Shell.chmodImpl(path: Path, fileMode: String, dirMode: String, recursive: Boolean) {
    val fileAction = actionFromString(fileMode)
    val dirAction = actionFromString(dirMode)

    if (recursive) {
        log("chmod -R {}:{} {}", fileMode, dirMode, path)
        parallelWalk(path) { entry ->
            // noFollow
            if (!Files.isSymbolicLink(entry)) {
                when {
                    Files.isDirectory(entry) -> {
                        dirAction?.invoke(entry)
                    }

                    else -> {
                        fileAction?.invoke(entry)
                    }
                }
            }
        }
    } else {
        // Logs the mode string that matches the action about to run.
        val mode = if (Files.isDirectory(path)) dirMode else fileMode
        log("chmod {} {}", mode, path)

        when {
            Files.isDirectory(path) -> dirAction?.invoke(path)
            else -> fileAction?.invoke(path)
        }
    }
}

/**
 * Three digits such as "755" are treated as octal. Nine characters of r, w, x or -, such as
 * "rwxr-x---", are treated as symbolic. Any other non-blank text, such as "u+x", goes to
 * ModeParser as an adjustment. A blank string gives null.
 */
private fun actionFromString(mode: String): ((Path) -> Unit)? {
    val octal = mode.length == 3 && mode.all { it.isDigit() }
    val symbolic = mode.length == 9 && mode.all { it == 'r' || it == 'w' || it == 'x' || it == '-' }

    if (octal) {
        // The set is built once and reused for every path the action is invoked on.
        val set = convertOctalPermissions(mode)
        return { path -> path.setPosixMode(set) }
    }

    if (symbolic) {
        val set = PosixFilePermissions.fromString(mode)
        return { path -> path.setPosixMode(set) }
    }

    if (!mode.isBlank()) {
        val adj = ModeParser.buildPermissionsSet(mode)
        return { path ->
            val oldPermissions = EnumSet.noneOf(PosixFilePermission::class.java).apply { addAll(path.getPosixMode(false)) }
            val newPermissions = adj.modify(oldPermissions)
            path.setPosixMode(newPermissions)
        }
    } else {
        return null
    }

}
