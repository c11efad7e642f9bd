package hydraulic.utils.text

import java.io.BufferedReader
import java.io.InputStream
import java.io.PushbackInputStream
import java.nio.charset.Charset

/** Reads text whose encoding may be given by a byte-order mark. */
object UnicodeInputStream {
    private val byteOrderMarks = listOf(
        byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) to Charsets.UTF_8,
        byteArrayOf(0xFE.toByte(), 0xFF.toByte()) to Charsets.UTF_16BE,
        byteArrayOf(0xFF.toByte(), 0xFE.toByte()) to Charsets.UTF_16LE,
    )

    /** A reader over the [stream] in the encoding its byte-order mark names, which is skipped; UTF-8 otherwise. */
    fun streamToReader(stream: InputStream): BufferedReader {
        val input = PushbackInputStream(stream, 3)
        val head = input.readNBytes(3)
        var charset: Charset = Charsets.UTF_8
        var skip = 0
        for ((mark, markCharset) in byteOrderMarks) {
            if (head.size >= mark.size && mark.indices.all { head[it] == mark[it] }) {
                charset = markCharset
                skip = mark.size
                break
            }
        }
        input.unread(head, skip, head.size - skip)
        return input.bufferedReader(charset)
    }
}
