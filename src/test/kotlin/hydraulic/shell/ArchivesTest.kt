/*
 * Exercises the Shell's archive creation and extraction against a fixture tree rebuilt before each
 * test in a fresh temp directory: two text files, an executable script, a relative symlink and a
 * fixed modification time. Archives are inspected with the system's tar, unzip and python3 tools,
 * run through the Shell's own command strings, so those tools must be installed. assertExtracted
 * is the shared check that an extracted copy keeps contents, mode bits, link targets and mtime.
 * Options set on the shell, such as zipOptions, tarOptions, extractOptions and symLinkFollowing,
 * persist for later calls in the same test, so the order of steps matters.
 */
package hydraulic.shell

import hydraulic.shell.Shell.CompressionLevel
import hydraulic.utils.error.UserError
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Instant
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ArchivesTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var shell: Shell
    /**
     * Has no sub-second part, which matters because assertExtracted compares times at one-second
     * resolution.
     */
    private val mtime: FileTime = FileTime.from(Instant.parse("2024-01-02T03:04:05Z"))

    @BeforeEach
    fun makeTree() {
        shell = Shell.at(tmp)
        with(shell) {
            write("tree/a.txt", "a")
            write("tree/sub/b.txt", "b")
            write("tree/run.sh", "#!/bin/sh")
            // File mode 755 appears as rwxr-xr-x in listings and in assertExtracted; the empty
            // argument is the directory mode.
            chmod("tree/run.sh", "755", "")
            // The relative target resolves inside the tree wherever the tree is extracted.
            symLink("a.txt", "tree/link")
            Files.setLastModifiedTime(path("tree/a.txt"), mtime)
        }
    }

    /**
     * Runs the listing tool on the archive and returns its stdout as one string through the
     * >return:string redirect; the default is a verbose tar listing.
     */
    private fun Shell.listing(archive: String, tool: String = "tar -tvf") = "$tool $archive >return:string"() as String

    /**
     * Each round trip must preserve these; write appends a newline, so a.txt reads back as a
     * followed by a newline.
     */
    private fun Shell.assertExtracted(dir: String) {
        assertEquals("a\n", read("$dir/a.txt"))
        assertEquals("b\n", read("$dir/sub/b.txt"))
        assertEquals("rwxr-xr-x", permissionsAsString("$dir/run.sh"))
        assertEquals("a.txt", path(dir).resolve("link").readSymbolicLink().toString())
        // Milliseconds are cut to whole seconds before comparing, so only one-second precision is
        // required of the archive.
        assertEquals(mtime.toMillis() / 1000, path("$dir/a.txt").getLastModifiedTime().toMillis() / 1000)
    }

    @Test
    fun `create archives`() = with(shell) {
        // A link whose target doesn't exist must still be stored, and stored as a link.
        symLink("missing", "tree/dangling")
        zip("tree", "tree.zip")
        val zipInfo = listing("tree.zip", "unzip -Z")
        assertTrue(Regex("lrwxrwxrwx .* dangling").containsMatchIn(zipInfo), zipInfo)
        assertTrue(Regex("-rwxr-xr-x .* run.sh").containsMatchIn(zipInfo), zipInfo)
        assertTrue(Regex("lrwxrwxrwx .* link").containsMatchIn(zipInfo), zipInfo)
        assertTrue(Regex("drwxr-xr-x .* sub/").containsMatchIn(zipInfo), zipInfo)
        // NONE stays set for later zip calls in this test; unzip -v must then show Stored entries
        // and no deflated ones.
        zipOptions.compressionLevel = CompressionLevel.NONE
        zip("tree", "stored.zip")
        assertTrue("Stored" in listing("stored.zip", "unzip -v") && "Defl" !in listing("stored.zip", "unzip -v"))

        // tar chooses the compression from the extension; each listing must keep the executable
        // mode, the link and the nested file.
        for (ext in listOf("tar", "tar.gz", "tar.bz2", "tar.xz", "tar.zstd")) {
            tar("tree", "tree.$ext")
            val list = listing("tree.$ext")
            assertTrue(Regex("-rwxr-xr-x .* run.sh").containsMatchIn(list), "$ext: $list")
            assertTrue(Regex("link -> a.txt").containsMatchIn(list), "$ext: $list")
            assertTrue("sub/b.txt" in list, "$ext: $list")
        }
        // tar -tv shows the type flag; the mode field's own file-type bits, as Python's tarfile reads them:
        val modes = "python3 -c 'import tarfile; [print(m.name, oct(m.mode)) for m in tarfile.open(\"tree.tar\")]' >return:lines"() as List<String>
        // The mode field must also carry the POSIX file-type bits: 040000 for the directory sub
        // and 0100000 for the regular file run.sh.
        assertTrue("sub 0o40755" in modes && "run.sh 0o100755" in modes, "$modes")
        // links that the walk follows go in as what they point to; a link inside the tree stays a link
        write("ext/in.txt", "i")
        symLink("in.txt", "ext/in")
        // Absolute link to a file outside ext.
        symLink(path("tree/a.txt").toString(), "ext/out")
        // With ALWAYS_FOLLOW no zip entry may be a link (an unzip -Z line starting with l), so
        // both links go in as the files they point to.
        symLinkFollowing = Shell.SymlinkFollowing.ALWAYS_FOLLOW
        zip("ext", "followed.zip")
        val followed = listing("followed.zip", "unzip -Z")
        assertTrue(followed.lines().none { it.startsWith("l") }, followed)
        // FOLLOW_EXTERNAL keeps in, which points inside ext, as a link, but stores out, which
        // points outside, as a regular file.
        symLinkFollowing = Shell.SymlinkFollowing.FOLLOW_EXTERNAL
        tar("ext", "external.tar")
        val external = listing("external.tar")
        assertTrue("in -> in.txt" in external && Regex("(?m)^-rw-r--r-- .* out$").containsMatchIn(external), external)
        symLinkFollowing = Shell.SymlinkFollowing.FOLLOW_ARGUMENTS
        // These tarOptions apply to the archive call below: entries go under root/ with the given
        // numeric ids, owner names and mtime.
        tarOptions.rootDirectory = "root"
        tarOptions.userID = 1234
        tarOptions.groupID = 5678
        tarOptions.userName = "alice"
        tarOptions.groupName = "staff"
        tarOptions.mtime = Instant.parse("2020-05-06T07:08:09Z")
        archive("tree", "opts.tar.gz")
        // --numeric-owner makes tar show 1234/5678 instead of alice/staff, so both forms are
        // checked.
        val list = "tar --numeric-owner -tvzf opts.tar.gz >return:string"() as String
        assertTrue(Regex("1234/5678 .* 2020-05-06 .* root/sub/b.txt").containsMatchIn(list), list)
        assertTrue("alice/staff" in listing("opts.tar.gz"))
        // archive chooses the format from the extension; a .jar is written as a zip that unzip can
        // list.
        archive("tree", "by-ext.jar")
        assertTrue("sub/b.txt" in listing("by-ext.jar", "unzip -l"))
        // .rar is an extension archive does not handle.
        assertThrows<UnsupportedOperationException> { archive("tree", "tree.rar") }
        Unit
    }

    @Test
    fun `extract archives`() = with(shell) {
        zip("tree", "copy.zip")
        // With no destination, copy.zip is extracted into a directory named after the archive
        // without its extension, copy.
        extract("copy.zip")
        assertExtracted("copy")
        tar("tree", "tree.tar.xz")
        // unzip is handed a .tar.xz, and the test expects it to unpack that too.
        unzip("tree.tar.xz", "from-tar")
        assertExtracted("from-tar")
        "sh -c 'cd tree && zip -qry ../sys.zip . && tar -czf ../sys.tar.gz .'"()
        // Archives built by the system zip (with -y, which stores symlinks as links) and tar must
        // extract just as well.
        extract("sys.zip", "from-sys-zip")
        assertExtracted("from-sys-zip")
        extract("sys.tar.gz", "from-sys-tar")
        assertExtracted("from-sys-tar")

        // Every entry of rooted.tar sits under the single top directory only-root.
        tarOptions.rootDirectory = "only-root"
        tar("tree", "rooted.tar")
        // skipSingleRoot drops the only-root level, so the tree lands straight in skipped.
        extractOptions.skipSingleRoot = true
        extract("rooted.tar", "skipped")
        assertExtracted("skipped")
        extractOptions.skipSingleRoot = false
        // The first rule excludes everything under any sub directory; the second moves
        // only-root/a.txt to renamed.txt at the top.
        extractOptions.remapSpec = RemapSpec("-**/sub/**\nonly-root/a.txt -> renamed.txt")
        extract("rooted.tar", "remapped")
        assertEquals(listOf("only-root", "renamed.txt"), ls("remapped").map { it.fileName.toString() }.sorted())
        // sub/b.txt is gone, while the link, matched by neither rule, keeps its place and stays a
        // link.
        assertTrue(!exists("remapped/only-root/sub/b.txt") && path("remapped/only-root").resolve("link").isSymbolicLink())
        extractOptions.remapSpec = null

        // tar -P below keeps the ../x member name, which would land outside the extraction
        // directory.
        write("evil/x", "x")
        "sh -c 'cd evil && mkdir in && cd in && tar -cPf ../../evil.tar ../x'"()
        // Extraction refuses that member, and the IOException must wrap a UserError.
        val e = assertThrows<IOException> { extract("evil.tar", "evil-out") }
        assertTrue(e.cause is UserError, e.toString())
        Unit
    }
}
