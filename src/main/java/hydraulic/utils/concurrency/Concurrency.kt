package hydraulic.utils.concurrency

import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinWorkerThread
import java.util.stream.Stream

/**
 * Runs a blocking [block], letting a [ForkJoinPool] know that its thread blocks so that it can add another.
 */
fun <T> signalBlocking(block: () -> T): T {
    if (Thread.currentThread() !is ForkJoinWorkerThread) return block()
    var result: Result<T>? = null
    ForkJoinPool.managedBlock(object : ForkJoinPool.ManagedBlocker {
        override fun block(): Boolean {
            result = runCatching(block)
            return true
        }

        override fun isReleasable() = result != null
    })
    return result!!.getOrThrow()
}

/** This stream, in parallel. */
fun <T> Stream<T>.safeParallel(): Stream<T> = parallel()

/** A parallel stream of this collection. */
fun <T> Collection<T>.safeParallelStream(): Stream<T> = parallelStream()
