/*
 * Tests, against a small tree built in a fresh temporary directory, how Shell hashes files and
 * directories, renders trees with annotators, and records and compares marks and extended
 * attributes. Each test builds the tree with tree(), runs inside use so the shell is closed at the
 * end, and calls the shell's members through with(sh). Digests are checked against the sha256sum,
 * sha1sum and md5sum commands, run through the string invocation whose >return:string redirect
 * returns the output as a String. Later assertions depend on the state left by earlier steps in
 * the same test, so their order matters.
 */
package hydraulic.shell

import hydraulic.shell.Shell.MarkType
import hydraulic.shell.Shell.NoSuchMarkException
import java.nio.file.Path
import java.nio.file.Paths
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class HashTreeMarkTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * The tree has two files one level apart and a relative symlink t/link pointing at a.txt, so
     * rendering and tree hashing meet a nested directory and a link.
     */
    private fun tree(): Shell = Shell.at(tmp).apply {
        write("t/a.txt", "a")
        write("t/sub/b.txt", "b")
        symLink("a.txt", "t/link")
    }

    @Test
    fun `hash files and trees`() = tree().use { sh -> with(sh) {
        // The sum command prints the digest, a space and the file name, so substringBefore(' ')
        // keeps only the hex digest.
        val sum = ("sha256sum t/a.txt >return:string"() as String).substringBefore(' ')
        assertEquals(sum, hash("t/a.txt", "SHA-256"))
        assertEquals(sum, sha256(Paths.get("t/a.txt")))
        assertEquals(("sha1sum t/a.txt >return:string"() as String).substringBefore(' '), hash("t/a.txt", "sha1"))
        assertEquals(("md5sum t/a.txt >return:string"() as String).substringBefore(' '), hash("t/a.txt", "MD5"))
        write("t/copy.txt", "a")
        // FINGERPRINT matches for two files with the same bytes and differs for different bytes,
        // while FINGERPRINT_METADATA differs even for the identical copy, so it takes more than
        // content into account.
        assertEquals(hash("t/a.txt", Shell.FINGERPRINT), hash("t/copy.txt", Shell.FINGERPRINT))
        assertNotEquals(hash("t/a.txt", Shell.FINGERPRINT), hash("t/sub/b.txt", Shell.FINGERPRINT))
        assertNotEquals(hash("t/a.txt", Shell.FINGERPRINT_METADATA), hash("t/copy.txt", Shell.FINGERPRINT_METADATA))

        val algorithms = listOf("SHA-256", Shell.FINGERPRINT, Shell.FINGERPRINT_METADATA)
        // hashes() recomputes the directory hash for the three kinds in a fixed order, so index 2
        // is always the metadata kind.
        fun hashes() = algorithms.map { hash("t", it) }
        val before = hashes()
        assertEquals(before, hashes())
        write("t/sub/b.txt", "changed")
        val changed = hashes()
        // Changing one nested file's content changes every kind, and the rename below does too, so
        // entry names are part of each tree hash.
        assertTrue(before.indices.all { before[it] != changed[it] })
        mv("t/copy.txt", "t/renamed.txt")
        val renamed = hashes()
        assertTrue(changed.indices.all { changed[it] != renamed[it] })
        chmod("t/renamed.txt", "600", "")
        val chmodded = hashes()
        // A permission change leaves SHA-256 and FINGERPRINT unchanged and alters only
        // FINGERPRINT_METADATA.
        assertEquals(renamed.take(2), chmodded.take(2))
        assertNotEquals(renamed[2], chmodded[2])
    } }

    @Test
    fun `render a tree`() = tree().use { sh -> with(sh) {
        // The second mode applies to files and the third to directories, as the rw-r--r-- on a.txt
        // and rwxr-xr-x on sub show later.
        chmod("t", "644", "755")
        val posix = annotateWithPosix()
        // Lines are trimmed at the end before comparing, and the rendering ends with a newline,
        // which gives the final empty element.
        assertEquals(
            listOf(".", "├─── a.txt", "├─── link", "╰─── sub", "     ╰─── b.txt", ""),
            tree("t").lines().map { it.trimEnd() })
        val annotated = tree("t", annotator = posix)
        // Annotations go on the line after their entry behind the same │ guide, and the symlink is
        // annotated with its target a.txt instead of permissions.
        assertTrue("a.txt\n│    rw-r--r--\n" in annotated && "link\n│    a.txt\n" in annotated, annotated)
        assertTrue("a.txt\n│    rw-r--r--/size:2/time:" in tree("t", annotator = annotateWithMetadata()))
        assertTrue(hash("t/a.txt", "SHA-256") in tree("t", annotator = annotateWithHashes()))
        assertTrue(hash("t/a.txt", Shell.FINGERPRINT) in tree("t", annotator = annotateWithFingerprints()))
        assertEquals(tree("t"), tree("t", annotator = annotateWithNothing()))
        // combineAnnotators joins each annotator's text with the separator; sub is the last entry,
        // so its annotation line is indented with spaces rather than │.
        val both = tree("t", annotator = combineAnnotators(arrayOf(posix, annotateWithHashes("MD5")), "|"))
        assertTrue("a.txt\n│    rw-r--r--|${hash("t/a.txt", "MD5")}\n" in both && "sub\n     rwxr-xr-x\n" in both, both)
        assertEquals(tree("t"), tree("t", annotator = combineAnnotators(arrayOf(annotateWithNothing()))))
        // dirsOnly yields null except for sub; with or, posix fills the null cases while sub shows
        // only "dir".
        val dirsOnly = Shell.TreeAnnotator { if (it.fileName.toString() == "sub") "dir" else null }
        val either = tree("t", annotator = dirsOnly or posix)
        assertTrue("sub\n     dir\n" in either && "a.txt\n│    rw-r--r--\n" in either, either)
        // Colour output contains ANSI escape sequences, which begin with ESC followed by [.
        assertTrue("\u001b[" in tree("t", color = true))
    } }

    @Test
    fun `mark a tree and find changes`() = tree().use { sh -> with(sh) {
        // Querying a mark that was never made throws NoSuchMarkException instead of returning a
        // boolean.
        assertThrows<NoSuchMarkException> { modifiedSinceMark("t", "never", false) }
        mark("t", "content", MarkType.CONTENT)
        mark("t", "meta", MarkType.METADATA)
        assertTrue(marked("t", "content"))
        assertFalse(marked("t", "other"))
        assertFalse(modifiedSinceMark("t", "content", false))
        assertFalse(modifiedSinceMark("t", "meta", false))
        // A permission change is invisible to the content mark but reported by the metadata mark.
        chmod("t/a.txt", "600", "")
        assertFalse(modifiedSinceMark("t", "content", false))
        // Passing true reports the change and re-records the mark, so the next check with false
        // finds nothing new.
        assertTrue(modifiedSinceMark("t", "meta", true))
        assertFalse(modifiedSinceMark("t", "meta", false))
        write("t/sub/b.txt", "new")
        // Passing false leaves the mark as it was, so the same change is reported again.
        assertTrue(modifiedSinceMark("t", "content", false))
        assertTrue(modifiedSinceMark("t", "content", false))

        // Giving a value sets the attribute and giving null removes it; xattrs lists the names
        // present.
        xattr("t/a.txt", "colour", "blue")
        assertEquals("blue", xattr("t/a.txt", "colour"))
        assertEquals(listOf("colour"), xattrs("t/a.txt"))
        xattr("t/a.txt", "colour", null)
        assertNull(xattr("t/a.txt", "colour"))
        assertEquals(emptyList<String>(), xattrs("t/a.txt"))
    } }
}
