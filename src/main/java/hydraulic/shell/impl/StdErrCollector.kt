/*
 * Drains a process's stderr on a background task that starts at construction, keeping only a
 * bounded tail of lines. logError then logs that tail with a message at WARN, or at DEBUG for any
 * other level.
 */
package hydraulic.shell.impl

import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.concurrency.signalBlocking
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.io.InputStream
import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture
import kotlin.io.forEachLine

internal class StdErrCollector(
    private val stream: InputStream,
    internal val numLinesToCollect: Int,
    private val logAtLevel: Level
) {
    val asyncCollectLines =
        CompletableFuture.supplyAsync {
            // keep only the last numLinesToCollect lines
            val linesCollected = ArrayDeque<String>()
            // An interruption or read error ends collection quietly, and the lines gathered so far
            // are still returned.
            try {
                signalBlocking {
                    stream.bufferedReader().forEachLine { line ->
                        linesCollected.offerLast(line)
                        if (linesCollected.size > numLinesToCollect) {
                            linesCollected.removeFirst()
                        }
                    }
                }
            } catch (e: InterruptedException) {
            } catch (e: IOException) {
            }
            linesCollected.toList()
        }

    fun logError(msg: String) {
        val relevantOutputLines =
            asyncCollectLines.get().takeIf { it.isNotEmpty() }?.joinToLines() ?: "<no stderr output>"
        when (logAtLevel) {
            Level.WARN -> Logger.warn("$msg. Last lines of stderr output are:\n{}", relevantOutputLines)
            else -> Logger.debug("$msg. Last lines of stderr output are:\n{}", relevantOutputLines)
        }
    }
}
