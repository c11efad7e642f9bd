package hydraulic.progress

import hydraulic.types.progress.Progress
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream

/**
 * Wraps the stream so that each read reports the number of bytes read so far, on top of the [report]'s own count.
 */
@JvmOverloads
fun InputStream.withProgress(
    consumer: Progress.Consumer,
    report: ProgressReport = ProgressReport("Reading", units = Progress.Units.BYTES)
): InputStream = object : FilterInputStream(this) {
    private var bytesRead = 0L

    private fun counted(n: Long): Long {
        if (n > 0) {
            bytesRead += n
            consumer.accept(report.withIncremented(bytesRead))
        }
        return n
    }

    override fun read(): Int = super.read().also { if (it >= 0) counted(1) }

    override fun read(b: ByteArray, off: Int, len: Int): Int = counted(super.read(b, off, len).toLong()).toInt()

    override fun skip(n: Long): Long = counted(super.skip(n))
}

/** Opens the file, reporting the bytes read against its size. */
fun Path.inputStreamWithProgress(consumer: Progress.Consumer, label: String): InputStream {
    val report = ProgressReport(label, fileSize(), 0L, Progress.Units.BYTES)
    consumer.accept(report)
    return inputStream().withProgress(consumer, report)
}

/** An Iterable that reports how many of the items have been passed on, of the total. */
fun <T> Iterable<T>.withProgress(consumer: Progress.Consumer, report: ProgressReport): Iterable<T> {
    val start = report.withExpectedTotal(count().toLong())
    return Iterable {
        sequence {
            forEachIndexed { index, item ->
                consumer.accept(start.withIncremented(index.toLong()))
                yield(item)
            }
            consumer.accept(start.withIncremented(start.expected))
        }.iterator()
    }
}

/** Runs the [action] on each item, reporting the items done of the total. */
fun <T> Collection<T>.forEachWithProgress(consumer: Progress.Consumer, label: String, action: (T) -> Unit) {
    val start = ProgressReport(label, size.toLong())
    consumer.accept(start)
    forEachIndexed { index, item ->
        action(item)
        consumer.accept(start.withIncremented(index + 1L))
    }
}

/** Runs the [action] on the items in parallel, reporting the items done of the total. */
fun <T> Collection<T>.parallelForEachWithProgress(consumer: Progress.Consumer, label: String, action: (T) -> Unit) {
    val start = ProgressReport(label, size.toLong())
    consumer.accept(start)
    val done = AtomicLong()
    parallelStream().forEach { item ->
        action(item)
        synchronized(done) {
            consumer.accept(start.withIncremented(done.incrementAndGet()))
        }
    }
}
