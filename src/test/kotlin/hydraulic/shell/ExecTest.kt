/*
 * Runs external commands through the Shell's string syntax, where a command line is a String
 * called like a function and trailing redirects such as >return:string, >arg:N, >log:info or a
 * file name decide where stdout goes. Each test opens a Shell on a fresh temp directory and closes
 * it with use. The tests cover result types, environment changes, multi-line scripts, sinks bound
 * to call arguments, failure reporting, timeouts and running a jar inside the JVM instead of as a
 * child process. They assume a POSIX sh, /proc, javac and jar on the PATH.
 */
package hydraulic.shell

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.TimeoutException
import java.util.function.Consumer
import kotlin.io.path.readText
import kotlin.io.path.setPosixFilePermissions
import java.nio.file.attribute.PosixFilePermissions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeout
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ExecTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `run command lines`() = Shell.at(tmp).use { sh -> with(sh) {
        // >return:string makes the call return stdout with the trailing newline stripped: hello,
        // not hello plus a newline.
        assertEquals("hello", "echo hello >return:string"())
        // The type argument picks the result form; a List<String> gets one element per output
        // line.
        assertEquals(listOf("a", "b"), "printf 'a\\nb\\n'".exec<List<String>>())
        // A leading NAME=value word sets that variable for this command only, and the double
        // quotes keep the space in the value.
        assertEquals("two words", "MSG=\"two words\" sh -c 'echo \$MSG' >return:string"())
        // ENV changes affect commands started later; with HOME absent in the child, ${HOME-unset}
        // expands to its default.
        ENV.remove("HOME")
        assertEquals("unset", "sh -c 'echo \${HOME-unset}' >return:string"())
        """
            # a comment, then a blank line

            echo one >out.txt
            echo two >>out.txt
            sh -c 'echo oops >&2; echo $(readlink /proc/$$/fd/1) >&2' 2>err.txt
        """()
        // The script's comment line and blank line were skipped; > created out.txt and >> appended
        // to it.
        assertEquals("one\ntwo\n", read("out.txt"))
        // With only stderr redirected, stdout is the console's (so a large output can't fill a pipe).
        assertEquals("oops\n${Files.readSymbolicLink(Paths.get("/proc/self/fd/1"))}\n", read("err.txt"))
        // The space in the directory name checks that a script path is not split into words.
        val script = write("my tools/script.sh", "#!/bin/sh\necho ran >ran.txt")
        script.setPosixFilePermissions(PosixFilePermissions.fromString("rwx------"))
        // A Path can itself be run; the script runs in the shell's directory, which is where read
        // then finds ran.txt.
        Paths.get("my tools/script.sh")()
        assertEquals("ran\n", read("ran.txt"))
    } }

    @Test
    fun `redirects to arguments, files, logs and several targets`() = Shell.at(tmp).use { sh -> with(sh) {
        // These start with stale contents so the test can tell that > replaces and >> appends.
        val list = mutableListOf("stale")
        val builder = StringBuilder("stale\n")
        val bytes = ByteArrayOutputStream()
        val consumed = mutableListOf<String>()
        val consumer = Consumer<String> { consumed += it }
        val fromLambda = mutableListOf<String>()
        val lambda: (String) -> Unit = { fromLambda += it }
        "printf 'x\\ny\\n' >arg:1"(list)
        assertEquals(listOf("x", "y"), list)
        "echo z >>arg:1"(list)
        assertEquals(listOf("x", "y", "z"), list)
        "echo b >arg:1"(builder)
        "echo o >arg:1"(bytes)
        "echo p >arg:1"(Paths.get("p.txt"))
        "echo c >arg:1"(consumer)
        "echo l >arg:1"(lambda)
        // Each sink type takes the output its own way: text for a StringBuilder, bytes for a
        // stream, a file for a Path, one call per line for a Consumer or lambda.
        assertEquals("b\n", builder.toString())
        assertEquals("o\n", bytes.toString())
        assertEquals("p\n", path("p.txt").readText())
        assertEquals(listOf("c"), consumed)
        assertEquals(listOf("l"), fromLambda)
        val both = mutableListOf<String>()
        "echo twice >arg:1 >both.txt >log:info >System.out"(both)
        assertEquals(listOf("twice"), both)
        assertEquals("twice\n", read("both.txt"))
        assertTrue("echo: twice\n" in Files.readString(Paths.get("target/exec-log.txt")))
        // These redirects are rejected: an argument index past the arguments given, an argument
        // type with no matching sink, and two return: targets.
        assertThrows<IllegalArgumentException> { "echo x >arg:2"(both) }
        assertThrows<IllegalArgumentException> { "echo x >arg:1"(42) }
        assertThrows<IllegalArgumentException> { "echo x >return:string >return:lines"() }
        // With stdout sent to a file the call returns null, and a command that prints nothing
        // creates no file.
        assertNull("true >empty.txt"())
        assertTrue(!exists("empty.txt"))
    } }

    @Test
    fun `failures, signals, timeouts and ignored exit codes`() = Shell.at(tmp).use { sh -> with(sh) {
        // A non-zero exit throws SubprocessFailed carrying the exit code and the last lines of
        // stderr.
        val failed = assertThrows<SubprocessFailed> { "sh -c 'echo why >&2; exit 3' >return:string"() }
        assertEquals(3, failed.errorCode)
        assertEquals(listOf("why"), failed.stdErrLastLines)
        // A process killed by a signal reports the signal's name, both in signalName and in the
        // message.
        val killed = assertThrows<SubprocessFailed> { "sh -c 'kill -TERM \$\$'"() }
        assertEquals("SIGTERM", killed.signalName)
        assertTrue("SIGTERM" in killed.message!!)
        // runOptions apply to every later command on this shell.
        runOptions.timeout = Duration.ofMillis(300)
        // sleep outlives the 300 ms timeout, so the call throws TimeoutException.
        assertThrows<TimeoutException> { "sleep 5"() }
        // Even while output is being captured, the timeout must fire within 3 seconds rather than
        // after sleep ends.
        assertTimeout(Duration.ofSeconds(3)) { assertThrows<TimeoutException> { "sleep 5 >return:string"() } }
        runOptions.timeout = Duration.ofMinutes(1)
        // Neither false call below is wrapped in assertThrows: with logWarningOnFailure or
        // ignoreExitCodes set, exit code 1 must not throw.
        runOptions.logWarningOnFailure = true
        "false"()
        runOptions.logWarningOnFailure = false
        runOptions.ignoreExitCodes = true
        "false"()
        Unit
    } }

    @Test
    fun `run a tool inside the JVM`() = Shell.at(tmp).use { sh -> with(sh) {
        // Hello records its argument in a system property, which lets the test tell whether it ran
        // inside this JVM.
        write("src/Hello.java", "public class Hello { public static void main(String[] a) { System.setProperty(\"hello.ran\", a[0]); System.out.println(\"hi \" + a[0]); } }")
        "javac -d ./classes src/Hello.java"()
        write("manifest.txt", "Main-Class: Hello")
        // jar prints nothing here; the result may be null or empty, and either counts as empty.
        val out = "jar --create --file ./hello.jar --manifest manifest.txt -C classes Hello.class >return:string"()
        assertEquals("", out ?: "")
        assertTrue("Hello.class" in "jar tf hello.jar >return:string"() as String)
        "hello.jar in-jvm"()
        val console = ByteArrayOutputStream()
        val stdout = System.out
        // System.out is swapped for a buffer so that output of a tool run in-process can be
        // caught, and the finally block restores it whatever happens.
        System.setOut(PrintStream(console))
        // Only stderr is redirected, so jar --help writes to System.out, which must be the buffer;
        // the preemptive timeout keeps a hang from stalling the suite.
        try { assertTimeoutPreemptively(Duration.ofSeconds(30)) { "jar --help 2>err.txt"() } } finally { System.setOut(stdout) }
        assertTrue("Usage: jar" in console.toString())
        assertEquals("in-jvm", System.getProperty("hello.ran"))
        // With runInJVM off, java -jar runs as a child process, and its stdout comes back through
        // >return:string.
        runOptions.runInJVM = false
        assertEquals("hi process", "java -jar hello.jar process >return:string"())
    } }
}
