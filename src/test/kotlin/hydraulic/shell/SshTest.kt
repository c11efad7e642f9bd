/*
 * Runs Shell against an in-process Apache SSHD server on the loopback address that accepts one
 * user and password, serves SFTP and runs each command through /bin/sh. With the per-class
 * lifecycle the server is created once, started in startServer and stopped in stopServer, and
 * @Order fixes the sequence: the first test registers a known host key that the second relies on.
 * The second test covers remote file operations, copies in both directions, symlink handling on
 * copy, remote commands, closing, and how ssh() passes on a local shell's progress tracker.
 */
package hydraulic.shell

import hydraulic.types.progress.Progress
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class SshTest {
    @TempDir
    lateinit var tmp: Path
    /**
     * PER_CLASS lets the non-static startServer and stopServer configure and stop this one server
     * instance.
     */
    private val server: SshServer = SshServer.setUpDefaultServer()
    private val host: String = InetAddress.getLoopbackAddress().hostAddress

    @BeforeAll
    fun startServer() {
        server.host = host
        // Port 0 asks the system for a free port; after start, server.port gives the bound port
        // used in every URL below.
        server.port = 0
        server.keyPairProvider = SimpleGeneratorHostKeyProvider()
        // Only the user tester with password s3cret is authenticated.
        server.passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == "tester" && password == "s3cret" }
        server.subsystemFactories = listOf(SftpSubsystemFactory())
        // The client's command lines begin with `cd "<dir>"; …`, so each runs through a shell.
        server.commandFactory = CommandFactory { channel, command -> ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel) }
        server.start()
    }

    @AfterAll
    fun stopServer() = server.stop(true)

    @Test
    @Order(1)
    fun `unknown host keys and wrong passwords are refused`() {
        val remote = Files.createDirectories(tmp.resolve("remote"))
        // Before any host key is known, even correct credentials fail, so the client checks the
        // server's host key.
        assertThrows<ShellLoginFailedException> { Shell.at("ssh://tester:s3cret@$host:${server.port}$remote") }
        // Once addKnownSSHHostKey("ALL") is called, the host key check passes and the next failure
        // comes from the password alone.
        Shell.addKnownSSHHostKey("ALL")
        val e = assertThrows<ShellLoginFailedException> { Shell.at("ssh://tester:wrong@$host:${server.port}$remote") }
        // The failure message must not contain the password that was supplied.
        assertFalse("wrong" in e.message!!, e.message)
    }

    @Test
    @Order(2)
    fun `work on a remote host`() {
        val remoteDir = Files.createDirectories(tmp.resolve("remote"))
        val local = Files.writeString(tmp.resolve("local.txt"), "from here")
        // The URL carries user, password, host and port, and its path, the absolute remote
        // directory, becomes the shell's dir.
        val remote = Shell.at("ssh://tester:s3cret@$host:${server.port}$remoteDir")
        with(remote) {
            assertEquals(remoteDir.toString(), dir.toString())
            // dir lives on a different FileSystem from local paths, yet the server shares this
            // machine, so remoteDir can also be checked with Files directly.
            assertTrue(dir.fileSystem != local.fileSystem)
            write("f.txt", "hi")
            // Text written through the remote shell reads back with a trailing newline, while the
            // file copied from the local side keeps its exact bytes.
            assertEquals("hi\n", read("f.txt"))
            cp(local, "copied.txt")
            assertEquals(listOf("copied.txt", "f.txt"), ls().map { it.fileName.toString() }.sorted())
            assertTrue(exists("f.txt"))
            assertEquals("from here", Files.readString(remoteDir.resolve("copied.txt")))
            write("tree/sub/b.txt", "b")
            cp("tree", "tree-copy")
            cp("tree", local.resolveSibling("tree-here"))
            zip("tree", "tree.zip")
            assertEquals("b\n", read("tree-copy/sub/b.txt"))
            assertEquals("b\n", Files.readString(tmp.resolve("tree-here/sub/b.txt")))
            assertTrue("sub/b.txt" in "unzip -l tree.zip >return:string"() as String)
            // in-link and up point inside the tree, to a sibling and to the parent, while out-link
            // points to an absolute local file outside it.
            symLink("b.txt", "tree/sub/in-link")
            symLink("..", "tree/sub/up")
            symLink(local.toString(), "tree/out-link")
            // With FOLLOW_EXTERNAL, cp keeps links that stay within the tree as links and replaces
            // the outside link with a copy of its target's content.
            symLinkFollowing = Shell.SymlinkFollowing.FOLLOW_EXTERNAL
            cp("tree", "tree-ext")
            assertEquals(Path.of("b.txt"), Files.readSymbolicLink(remoteDir.resolve("tree-ext/sub/in-link")))
            assertEquals(Path.of(".."), Files.readSymbolicLink(remoteDir.resolve("tree-ext/sub/up")))
            assertFalse(Files.isSymbolicLink(remoteDir.resolve("tree-ext/out-link")))
            assertEquals("from here", Files.readString(remoteDir.resolve("tree-ext/out-link")))
            assertEquals("hi", "echo hi >return:string"())
            assertEquals(remoteDir.toString(), "pwd >return:string"())
            // A nonzero exit raises SubprocessFailed carrying the exit code.
            assertEquals(7, assertThrows<SubprocessFailed> { "sh -c 'exit 7'"() }.errorCode)
            assertEquals("/home/tester", path("~").toString())
            // open is not available on a remote shell and throws NotImplementedError.
            assertThrows<NotImplementedError> { open("f.txt") }
        }
        // The temporary directory is turned into a default-filesystem Path so it can still be
        // checked after the remote shell is closed.
        val remoteTmp = Path.of(remote.mktmp().toString())
        // Closing a subshell leaves the parent's session usable, as the read after it shows.
        remote.subshell().close()
        assertEquals("hi\n", remote.read("f.txt"))
        remote.close()
        // Closing the shell closes its SSH session and deletes the directory made by mktmp.
        assertFalse(remote.sshSession!!.isOpen)
        assertFalse(Files.exists(remoteTmp))

        val tracker = Progress.Consumer { }
        // ssh() opens a remote shell that carries the calling shell's tracker and passes it to the
        // block.
        Shell.at(tmp).use { localShell ->
            localShell.trackProgressWith(tracker).ssh("tester:s3cret@$host:${server.port}$remoteDir") { sh ->
                assertEquals("hi\n", sh.read("f.txt"))
                assertSame(tracker, sh.progressTracker)
            }
        }
    }
}
