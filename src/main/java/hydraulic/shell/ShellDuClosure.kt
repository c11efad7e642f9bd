/*
 * Returns how many bytes one path adds to a disk-usage total. Non-regular files, paths the
 * predicate rejects and, depending on the mode, hard links all count zero. The nlink flag and the
 * inode set are shared state that persists across calls.
 */
package hydraulic.shell

import hydraulic.shell.Shell.HardLinkDiskUsageMode
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Function
import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet
import org.tinylog.kotlin.Logger

/**
 * Returns the file size for use in du counting, but with different options for hardlink counting.
 *
 * The decision which bytes to count and which not to count is made here.
 */
internal class ShellDuClosure(
    private val hardLinkMode: HardLinkDiskUsageMode,
    private val nlinkSupported: AtomicReference<Boolean?>,
    private val seenInodes: LongHashSet,
    private val predicate: Function<Path, Boolean>?
) : (Path) -> Long {
    override fun invoke(path: Path): Long {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            return 0L
        }
        if (predicate != null && !predicate.apply(path)) {
            return 0L
        }

        var isAlreadyCountedHardlink = false

        // Link counts are read only when the shared flag is exactly true, so null or false counts
        // every regular file in full.
        if (hardLinkMode != HardLinkDiskUsageMode.INCLUDED && nlinkSupported.get() == true) {
            val nLinks = try {
                Files.getAttribute(path, "unix:nlink") as Int
            } catch (e: Exception) {
                // Setting the flag false stops later calls from trying again, and this file counts
                // as singly linked.
                nlinkSupported.set(false)
                1
            }
            if (nLinks > 1) {
                if (hardLinkMode == HardLinkDiskUsageMode.IGNORED) {
                    isAlreadyCountedHardlink = true
                } else {
                    check(hardLinkMode == HardLinkDiskUsageMode.ONCE)
                    val ino = Files.getAttribute(path, "unix:ino") as Long
                    // add returns false for an inode already in the set, so only the first link
                    // seen for each inode is counted.
                    val seen = !seenInodes.add(ino)
                    Logger.trace("File $path inode=$ino nLinks=$nLinks seen=$seen")
                    if (seen) {
                        isAlreadyCountedHardlink = true
                    }
                }
            }
        }

        return if (isAlreadyCountedHardlink) 0 else Files.size(path)
    }
}
