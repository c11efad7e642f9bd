/*
 * Checks the Shell's file-system helpers through the Kotlin Shell(dir) { … } entry point, which
 * runs the block with a Shell rooted at the temp directory and returns the block's result. The
 * tests cover navigation, subshells and ENV, reading and writing, globbing, deletion, moves,
 * links, permissions, disk usage, copying with remap rules, finding, walking, and diff and patch.
 * write appends a newline to text, so n characters read back as n + 1, and the du figures rely on
 * that. Options such as symLinkFollowing, copyOptions and findOptions stay set for the rest of a
 * test.
 */
package hydraulic.shell

import hydraulic.shell.Shell.HardLinkDiskUsageMode
import hydraulic.shell.Shell.SymlinkFollowing
import hydraulic.shell.kotlin.Shell
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.exists
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FilesTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Only file names, sorted, so assertions don't depend on directory listing order.
     */
    private val List<Path>.names get() = map { it.fileName.toString() }.sorted()

    @Test
    fun `open a shell and move around`() {
        // The block's last value, the mktmp directory, becomes tmpDir.
        val tmpDir = Shell(tmp) {
            // With true, cd creates the directory and returns the new current directory.
            assertEquals(tmp.resolve("a"), cd("a", true))
            assertThrows<FileNotFoundException> { cd("missing", false) }
            // The path is relative to the current directory a, so this lands in tmp/b.
            cd("../b", andCreate = true)
            assertEquals(tmp.resolve("b"), dir)
            // The block form changes directory only for the block; the next two lines show it is
            // restored even when the block throws.
            cd(tmp.resolve("a")) { assertEquals(tmp.resolve("a"), dir) }
            assertThrows<IllegalStateException> { cd(tmp.resolve("a")) { error("boom") } }
            assertEquals(tmp.resolve("b"), dir)
            // ~ expands to user.home, while ~user forms are rejected.
            assertEquals(Paths.get(System.getProperty("user.home"), "x"), path("~/x"))
            assertThrows<IllegalArgumentException> { path("~other/x") }
            ENV["GREETING"] = "hi"
            // Directory and ENV changes inside a subshell don't leak: afterwards the shell is back
            // in tmp/b and GREETING is hi again.
            subshell {
                cd(tmp)
                ENV["GREETING"] = "bye"
                assertEquals("bye", "sh -c 'echo \$GREETING' >return:string"())
            }
            assertEquals(tmp.resolve("b"), dir)
            assertEquals("hi", "sh -c 'echo \$GREETING' >return:string"())
            assertTrue(PATH.isNotEmpty())
            mktmp().also { assertTrue(it.exists()) }
        }
        // Temporary directories made with mktmp are removed when the Shell block ends.
        assertFalse(tmpDir.exists())
    }

    @Test
    fun `work with files`() = Shell(tmp) {
        write("d/a.txt", "A")
        write("d/.hidden", "h")
        // A list is written one element per line.
        write("d/b.md", listOf(1, 2))
        mkdir("d/e")
        // ls accepts a glob; given a directory it lists it, hidden files included unless
        // includeHidden is false.
        assertEquals(listOf("a.txt"), ls("d/*.txt").names)
        assertEquals(listOf(".hidden", "a.txt", "b.md", "e"), ls("d").names)
        assertEquals(listOf("a.txt", "b.md", "e"), ls("d", includeHidden = false).names)
        assertEquals("A\n", read("d/a.txt"))
        assertEquals(listOf("1", "2"), readLines("d/b.md"))
        // File mode 600, with the directory mode left empty.
        chmod("d/a.txt", "600", "")
        write(Paths.get("d/a.txt"), byteArrayOf(1, 2))
        // Overwriting the file with bytes keeps its mode.
        assertEquals("rw-------", permissionsAsString("d/a.txt"))
        assertEquals(listOf<Byte>(1, 2), Files.readAllBytes(path("d/a.txt")).toList())
        assertTrue(touch("x/y/z.txt").exists())
        // assertExists throws with the given reason in its message.
        val e = assertThrows<ExtendedNoSuchFileException> { assertExists("nope", "the test needs it") }
        assertTrue("the test needs it" in e.message!!, e.message)
        // base64 encodes bytes to a string, decodes a string to bytes, and for a Path gives a
        // stream of the decoded file contents.
        assertEquals("aGk=", base64("hi".toByteArray()))
        assertEquals("hi", String(base64("aGk=")))
        write("b64", "aGVsbG8h")
        assertEquals("hello!", base64(path("b64")).readAllBytes().decodeToString())
        // rm takes globs, Paths and directories, and deletes directories with their contents.
        rm("d/*.md")
        assertFalse(exists("d/b.md"))
        rm(Paths.get("d/a.txt"))
        assertEquals(listOf(".hidden", "e"), ls("d").names)
        rm("d")
        assertFalse(exists("d"))
        write("keep/k.txt", "k")
        mkdir("old")
        symLink("../keep", "old/keep")
        // Even with ALWAYS_FOLLOW, removing old deletes the link old/keep but not keep/k.txt that
        // it points to.
        symLinkFollowing = SymlinkFollowing.ALWAYS_FOLLOW
        rm("old")
        assertTrue(exists("keep/k.txt") && !exists("old"))
    }

    @Test
    fun `move and link`() = Shell(tmp) {
        write("src/one.txt", "1")
        write("src/sub/two.txt", "2")
        write("dst/old.txt", "old")
        mkdir("src/emptydir")
        // Directory mode 700 goes on sub only, not its contents; the mv must carry it over, as the
        // stat check below shows.
        chmod("src/sub", "", "700", recursive = false)
        // dst already exists, so src's entries are merged into it beside old.txt rather than src
        // being nested inside.
        mv("src", "dst")
        assertFalse(exists("src"))
        assertEquals(listOf("emptydir", "old.txt", "one.txt", "sub"), ls("dst").names)
        assertEquals("drwx------", "stat -c %A dst/sub >return:string"())
        // Moving onto an existing directory puts the file inside it.
        mv("dst/one.txt", "dst/emptydir")
        assertEquals("1\n", read("dst/emptydir/one.txt"))
        assertEquals("2\n", read("dst/sub/two.txt"))
        mv("dst/old.txt", "dst/new.txt")
        assertEquals("old\n", read("dst/new.txt"))

        symLink("new.txt", "dst/link")
        assertEquals(Paths.get("new.txt"), path("dst").resolve("link").readSymbolicLink())
        // symLink replaces an existing link, and the file the link pointed to keeps its contents.
        symLink("old.txt", "dst/link")
        assertEquals("old.txt", "readlink dst/link >return:string"())
        assertEquals("old\n", read("dst/new.txt"))
        // Hard-linking a directory rebuilds its tree, with each file hard-linked to the original
        // and symlinks recreated as links.
        hardLink("dst", "copy")
        assertTrue(Files.isSameFile(path("dst/sub/two.txt"), path("copy/sub/two.txt")))
        assertTrue(path("copy").resolve("link").isSymbolicLink())
        hardLink("dst/new.txt", "single.txt")
        // new.txt now has three names: dst/new.txt, copy/new.txt from the directory hard link, and
        // single.txt.
        assertEquals(3, Files.getAttribute(path("single.txt"), "unix:nlink"))
    }

    @Test
    fun `permissions and disk usage`() = Shell(tmp) {
        write("t/f", "12345")
        write("t/sub/g", "123")
        // Recursive by default: 640 on every file under t and 750 on every directory, t included.
        chmod("t", "640", "750")
        assertEquals("rw-r-----", permissionsAsString("t/sub/g"))
        assertEquals("rwxr-x---", permissionsAsString("t/sub"))
        // Symbolic rwx strings work like octal, and the empty directory mode leaves sub at 750.
        chmod("t", "rwxr-x---", "")
        assertEquals("rwxr-x---", permissionsAsString("t/f"))
        // Relative modes apply in order: go-rx, then 000, then u+rwx, which leaves rwx------.
        chmod("t/f", "go-rx", "", recursive = false)
        chmod("t/f", "000", "", recursive = false)
        chmod("t/f", "u+rwx", "", recursive = false)
        assertEquals("rwx------", permissionsAsString("t/f"))
        // With recursive false on a directory only the directory mode counts: -w takes rwxr-x---
        // to r-xr-x---, and the file mode 600 on the next line changes nothing.
        chmod("t/sub", "+x", "-w", recursive = false)
        chmod("t/sub", "600", "", recursive = false)
        assertEquals("r-xr-x---", permissionsAsString("t/sub"))
        chmod("t/sub", "u+w", "u+w")
        // These overloads take PosixFilePermission sets: r-------- for files and rwx------ for
        // directories.
        chmod("t", PosixFilePermissions.fromString("r--------"), PosixFilePermissions.fromString("rwx------"))
        assertEquals("r--------", permissionsAsString("t/f"))
        assertEquals("rwx------", path("t/sub").permissionsAsString)
        chmod("t", "600", "700")

        // f and f2 now share one 6-byte file (12345 plus a newline), and sub/g holds 4 bytes.
        hardLink("t/f", "t/f2")
        // The default counts a hard-linked file once, 6 + 4 = 10; INCLUDED counts every name, 6 +
        // 6 + 4 = 16; IGNORED skips files with several links, leaving 4.
        assertEquals(10L, du("t"))
        assertEquals(16L, du("t", hardLinkMode = HardLinkDiskUsageMode.INCLUDED))
        assertEquals(4L, du("t", hardLinkMode = HardLinkDiskUsageMode.IGNORED))
        // A filter that admits one name gives 6 for either f or f2.
        assertEquals(listOf(6L, 6L), listOf("f", "f2").map { name -> du("t", { it.fileName.toString() == name }) })
    }

    @Test
    fun `copy with remap rules`() = Shell(tmp) {
        write("s/a.txt", "a")
        write("s/b.log", "b")
        write("s/docs/c.txt", "c")
        write("outside.txt", "o")
        symLink("a.txt", "s/inner")
        // inner points inside s and outer points outside it, so the follow modes below treat them
        // differently.
        symLink("../outside.txt", "s/outer")

        cp("s/a.txt", "one.txt")
        // A trailing slash makes the destination a directory, created if needed.
        cp("s/a.txt", "into/")
        cp("s/b.log", Paths.get("into"))
        assertEquals(listOf("a.txt", "b.log"), ls("into").names)
        // By default both symlinks are copied as links.
        cp("s", "all")
        assertEquals("c\n", read("all/docs/c.txt"))
        assertTrue(path("all").resolve("inner").isSymbolicLink())
        assertTrue(path("all").resolve("outer").isSymbolicLink())

        // One rule per line: a leading - excludes matches, and a -> b renames; b.log is dropped,
        // and docs/c.txt, matched by two rules, ends up as special.
        copyOptions.remapSpec = RemapSpec("-**/*.log\ndocs/** -> manual\ndocs/c.txt -> special")
        cp("s", "mapped")
        assertEquals(listOf("a.txt", "inner", "manual", "outer", "special"), ls("mapped").names)
        assertEquals("c\n", read("mapped/special"))
        // Both rules match docs/c.txt, and the test expects the second one to apply, so the file
        // lands in second.
        copyOptions.remapSpec = RemapSpec("docs/* -> first\ndocs/*.txt -> second")
        cp("s", "tie")
        assertTrue(exists("tie/second/c.txt"))
        copyOptions.remapSpec = null
        // An exclusion rule can't also have a target, so parsing the spec fails.
        assertThrows<UserError> { RemapSpec("-docs/** -> elsewhere") }

        // FOLLOW_EXTERNAL copies outer's target as a file but keeps inner as a link, while
        // ALWAYS_FOLLOW copies both as files.
        symLinkFollowing = SymlinkFollowing.FOLLOW_EXTERNAL
        cp("s", "external")
        assertTrue(path("external").resolve("inner").isSymbolicLink())
        assertFalse(path("external").resolve("outer").isSymbolicLink())
        symLinkFollowing = SymlinkFollowing.ALWAYS_FOLLOW
        cp("s", "always")
        assertFalse(path("always").resolve("inner").isSymbolicLink())
        assertEquals("a\n", read("always/inner"))
    }

    @Test
    fun `find files`() = Shell(tmp) {
        write("a.txt", "")
        write("sub/b.txt", "")
        write("sub/c.md", "")
        write(".hid/d.txt", "")
        // **.txt matches at any depth and skips hidden paths by default; findAsStringPaths returns
        // relative string paths.
        assertEquals(listOf("a.txt", "sub/b.txt"), findAsStringPaths("**.txt"))
        // A regex: prefix switches to regular-expression matching on the relative path.
        assertEquals(listOf("sub/b.txt", "sub/c.md"), findAsStringPaths("regex:sub/.*"))
        assertEquals(setOf(path(".hid/d.txt"), path("a.txt"), path("sub/b.txt")), find("**.txt", includeHidden = true))
        // Directories are returned only when includeDirectories is set.
        assertEquals(setOf(path("sub")), find("s*", includeDirectories = true))
        // Making includeHidden the default for later finds yields all 3 .txt files.
        findOptions.includeHidden = true
        assertEquals(3, find("**.txt").size)

        val visited = java.util.concurrent.ConcurrentLinkedQueue<Path>()
        // 7 paths are visited: tmp, a.txt, sub, sub/b.txt, sub/c.md, .hid and .hid/d.txt.
        parallelWalk(tmp) { visited.add(it) }
        assertEquals(7, visited.size)
        // Children are visited before their directory, so the root comes last and sub comes after
        // its files.
        assertEquals(tmp, visited.last())
        assertTrue(visited.indexOf(path("sub")) > visited.indexOf(path("sub/c.md")))
    }

    @Test
    fun `diff and patch`() = Shell(tmp) {
        write("old.txt", (1..10).map { "line $it" })
        write("new.txt", (1..10).map { if (it == 5) "changed" else "line $it" })
        // Diffs carry one line of context around each change.
        diffOptions.contextSize = 1
        val diff = diff("old.txt", "new.txt")
        assertEquals("--- old.txt\n+++ new.txt\n@@ -4,3 +4,3 @@\n line 4\n-line 5\n+changed\n line 6\n", diff)
        // diffStrings labels its inputs old and new instead of using file names.
        assertEquals(diff.replace("old.txt", "old").replace("new.txt", "new"), diffStrings(read("old.txt"), read("new.txt"), 1))
        write("fix.patch", diff)
        // With an output file the source stays untouched; without one it is patched in place.
        patch("old.txt", "fix.patch", "patched.txt")
        assertEquals(read("new.txt"), read("patched.txt"))
        patch("old.txt", "fix.patch")
        assertEquals(read("new.txt"), read("old.txt"))
        write("late.txt", (1..10).map { if (it == 9) "changed" else "line $it" })
        // diff exits 1 when the files differ, and || true stops that from counting as a failure.
        val gnu = "sh -c 'diff -U3 old.txt late.txt || true' >return:string"() as String
        assertEquals(gnu.substringAfter("\n@@"), diffStrings(read("old.txt"), read("late.txt"), 3).substringAfter("\n@@"))
    }
}
