/*
 * Builds a progress message for a long parallel tree operation from counts fixed at construction.
 */
package hydraulic.shell

import java.util.concurrent.ForkJoinPool

internal class ShellParallelWalkClosure(
    private val completed: Int,
    private val inFlight: Int
) : () -> String {
    override fun invoke(): String {
        // Queue and thread counts for the common ForkJoinPool are added only when nothing is in
        // flight.
        return "Long parallel tree operation: $completed operations completed, $inFlight in flight." +
                if (inFlight == 0) {
                    ("\nForkJoinPool: queued tasks = ${ForkJoinPool.commonPool().queuedSubmissionCount}, " +
                            "active threads = ${ForkJoinPool.commonPool().activeThreadCount}")
                } else ""
    }
}
