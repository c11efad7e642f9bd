/*
 * Runs a ToolProvider on its own named thread so the caller can read its output while it works.
 * When capture is on, the tool writes through PrintStreams into pipes whose reading ends are
 * exposed as stdOut and stdErr; otherwise it writes straight to the process's own streams and
 * those pipes stay empty. The exit code, or the thrown error, arrives through exitCodeFuture, and
 * both pipes are closed in every case so readers reach end of stream.
 */
package hydraulic.shell.impl

import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.util.concurrent.CompletableFuture
import java.util.spi.ToolProvider
import org.tinylog.kotlin.Logger

internal class ToolProviderThread(
    private val toolProvider: ToolProvider,
    private val arguments: List<String>,
    private val captureStdOut: Boolean,
    private val captureStdErr: Boolean,
) : Thread("${toolProvider.name()} main thread") {
    val stdOut: InputStream
    val stdErr: InputStream
    private val providerStdOut = PipedOutputStream()
    private val providerStdErr = PipedOutputStream()
    val exitCodeFuture = CompletableFuture<Int>()

    /**
     * Connecting the reading ends here means callers can take stdOut and stdErr before the thread
     * starts.
     */
    init {
        stdOut = PipedInputStream(providerStdOut)
        stdErr = PipedInputStream(providerStdErr)
    }

    override fun run() {
        val out = if (captureStdOut) PrintStream(providerStdOut) else System.out
        val err = if (captureStdErr) PrintStream(providerStdErr) else System.err
        try {
            val toolResult = toolProvider.run(out, err, *arguments.toTypedArray())
            exitCodeFuture.complete(toolResult)
        } catch (e: Throwable) {
            Logger.error(e, "Tool provider failed: ${toolProvider.name()} ${arguments.joinToString(" ")}")
            // The stack trace goes to the same err stream, so a captured stdErr also shows the
            // failure.
            e.printStackTrace(err)
            exitCodeFuture.completeExceptionally(e)
        } finally {
            providerStdOut.close()
            providerStdErr.close()
        }
    }
}
