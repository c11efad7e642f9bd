/*
 * Tests opening a file through the desktop handler and the progress reports of long-running shell
 * operations. The open test puts its own xdg-open script ahead of the rest of PATH and checks the
 * URI it was handed. The progress test registers a Progress.Consumer and, after each operation,
 * checks and clears the reports collected so far.
 */
package hydraulic.shell

import hydraulic.types.progress.Progress
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Collections
import kotlin.io.path.setPosixFilePermissions
import java.nio.file.attribute.PosixFilePermissions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OpenAndProgressTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `open with the desktop's app`() = Shell.at(tmp).use { sh -> with(sh) {
        // No desktop here: a stand-in xdg-open first on the shell's PATH records what it was asked to open.
        write("bin/xdg-open", "#!/bin/sh\necho \"\$1\" > \"${path("opened.txt")}\"")
        // The script must be executable for the shell to run it; rwx------ grants that to the
        // owner only.
        path("bin/xdg-open").setPosixFilePermissions(PosixFilePermissions.fromString("rwx------"))
        PATH = listOf(path("bin")) + PATH
        val doc = write("my doc.txt", "x")
        open(Paths.get("my doc.txt"))
        // open hands over the file's URI, with the space percent-encoded by toUri, and echo adds
        // the trailing newline.
        assertEquals(doc.toUri().toString() + "\n", read("opened.txt"))
    } }

    @Test
    fun `follow progress`() {
        // The list is synchronized so that appends from whatever thread delivers reports are
        // serialised.
        val reports = Collections.synchronizedList(ArrayList<Progress>())
        val tracker = Progress.Consumer { reports += it }
        val shell = Shell.at(tmp)
        // trackProgressWith returns the same shell, which allows chained calls.
        assertSame(shell, shell.trackProgressWith(tracker))
        // finished() keeps the reports whose label contains labelPart, requires the last to have
        // expected > 0 and completed == expected, then clears the list so the next operation
        // starts empty.
        fun finished(labelPart: String) {
            val mine = reports.filter { labelPart in it.label }
            assertTrue(mine.isNotEmpty(), "no report for $labelPart in $reports")
            assertTrue(mine.last().expected > 0 && mine.last().completed == mine.last().expected, "$labelPart: $mine")
            reports.clear()
        }
        shell.use { sh -> with(sh) {
            // big.bin holds 300,000 bytes, each the low byte of its index, giving the operations
            // below a nonzero byte total.
            write("t/big.bin", ByteArray(300_000) { it.toByte() })
            write("t/sub/small.txt", "s")
            cp("t", "copy")
            finished("Copying 4 file(s)")
            zip("t", "t.zip")
            finished("Zip: Compressing files")
            tar("t", "t.tar.gz")
            finished("Creating t.tar.gz")
            extract("t.tar.gz", "x")
            finished("Extracting t.tar.gz")
            extract("t.zip", "y")
            finished("Extracting t.zip")
            hash("t/big.bin", "SHA-256")
            finished("Hashing big.bin")
            // also runs the SHA-1 hash before last() is read, so the checked report comes from
            // that hash and counts bytes.
            assertEquals(Progress.Units.BYTES, reports.also { hash("t/big.bin", "SHA-1") }.last().units)
            // A subshell inherits its parent's progress tracker.
            subshell { assertSame(tracker, progressTracker) }
        } }
    }
}
