/*
 * Downloads a URI to a file and returns the path it wrote. The body is streamed to disk with
 * progress reporting after a disk-space check against Content-Length. The target file name comes
 * from the given path, a server Content-Disposition name, the final URL's last path segment, or
 * index.html, in that order. makeHTTPRequest builds the Shell's HttpClient once and stores it in
 * lastHttpClient, so the cookie handler and connect timeout come from the first call's options and
 * later calls reuse that client.
 */
package hydraulic.shell.impl

import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.shell.Shell.WgetOptions
import hydraulic.types.progress.Progress

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandler
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

import kotlin.io.path.isDirectory
import kotlin.io.path.outputStream

/**
 * Content-Disposition names equal to any of these are discarded, so the URL name or index.html is
 * used instead.
 */
private val illegalNameSuggestions = listOf("..", ".", "|", "~", "")

internal fun Shell.wgetImpl(url: URI, to: Path, options: WgetOptions): Path {
    val httpResponse = makeHTTPRequest(url, options, BodyHandlers.ofInputStream())
    // Null when the header is absent or repeated; then the space check is skipped and progress is
    // reported without a total.
    val size = httpResponse.headers().map()["Content-Length"]?.singleOrNull()?.let { java.lang.Long.decode(it) }
    // The parent is checked because the target file may not exist yet, e.g. /tmp/out.bin checks
    // /tmp.
    val storeForCheckingDiskSize = to.parent ?: to
    val freeSpaceOnDest = Files.getFileStore(storeForCheckingDiskSize).usableSpace
    // Example: size 1000 plus padding 500 is 1500, more than 1200 free bytes, so this throws
    // before anything is written.
    if (size != null && size + options.diskSpacePaddingBytes > freeSpaceOnDest) {
        httpResponse.body().close()
        throw IOException("Insufficient disk space: server indicates the file is $size bytes but the destination path ($to) has only $freeSpaceOnDest bytes available.")
    }
    val contentDispositionName = extractFileNameFromContentDisposition(httpResponse)
    // Trailing blank segments are dropped: "/a/b/" gives "b", "/" gives null, and a path with no
    // slash gives null. uri() is the URI after redirects.
    val urlName = httpResponse.uri().path.split('/')
        .takeIf { it.size > 1 }
        ?.let { it.take(it.indexOfLast { !it.isBlank() } + 1).lastOrNull() }
    // A path that is not an existing directory is used as the file itself.
    val filePath = when {
        !to.isDirectory() -> to

        httpResponse.statusCode() == 200 && contentDispositionName != null -> {
            log("Server suggested file name of {}", contentDispositionName)
            to.div(contentDispositionName)
        }

        urlName != null -> to.div(urlName)
        else -> to.div("index.html")
    }
    val progressLabel = "Downloading ${filePath.fileName}"
    // The body is saved even for a non-2xx status, which only reaches here when saveErrors is set.
    filePath.outputStream().buffered(1048576).use { outputStream ->
        val progressReport = if (size == null) ProgressReport(
            progressLabel
        ) else ProgressReport(progressLabel, size, 0L, Progress.Units.BYTES)
        httpResponse.body()
            .withProgress(progressTracker, progressReport)
            .use {
                it.fasterTransferTo(outputStream)
            }

    }
    // Thrown after saving, so an error page is kept on disk.
    if (httpResponse.statusCode() !in 200..299) {
        throw Shell.HttpException(httpResponse.statusCode(), url)
    }
    return filePath

}

internal fun <T> Shell.makeHTTPRequest(url: URI, options: WgetOptions, bodyHandler: BodyHandler<T>): HttpResponse<T> {
    // Redirects are always followed; a timeout of zero or less leaves the client's default.
    if (lastHttpClient == null) {
        lastHttpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .cookieHandler(options.cookieHandler)
            .apply { if (options.connectTimeoutSeconds > 0) connectTimeout(Duration.ofSeconds(options.connectTimeoutSeconds.toLong())) }
            .build()
    }
    val client = lastHttpClient!!
    log("wget {}    (as {})", url, options.userAgent)
    val reqB = HttpRequest.newBuilder(url)
        .header("User-Agent", options.userAgent)
    for ((k, v) in options.headers) {
        // setHeader replaces rather than adds, so a User-Agent in options.headers overrides the
        // one above.
        reqB.setHeader(k, v)
    }
    val httpResponse = try {
        client.send(
            reqB.build(),
            bodyHandler
        )
    } catch (e: HttpConnectTimeoutException) {
        // The new exception's message carries the URL.
        throw HttpConnectTimeoutException(e.message + ": $url")
    }
    if (httpResponse.statusCode() !in 200..299 && !options.saveErrors) {
        // Only Closeable bodies, such as an InputStream, are closed before throwing.
        with(httpResponse.body() as? Closeable) {
            this?.close()
        }
        throw Shell.HttpException(httpResponse.statusCode(), url)
    }
    return httpResponse
}

private fun extractFileNameFromContentDisposition(response: HttpResponse<InputStream>) =
    response.headers().map()["Content-Disposition"]?.singleOrNull()
        ?.let { header ->
            val words = header.split("; ")
            // The header is split on "; " exactly, so it must start with the plain word
            // attachment.
            if (words[0] != "attachment") return@let null
            // Exactly one filename= parameter is needed and surrounding quotes are stripped, e.g.
            // attachment; filename="a.pdf" gives a.pdf; the filename* form is not matched.
            words.filter { it.startsWith("filename=") }
                .singleOrNull()
                ?.removePrefix("filename=")
                ?.let { it ->
                    if (it.startsWith('"') && it.endsWith('"')) it.substring(1, it.lastIndex) else it
                }
        }
        ?.takeIf { suggestname ->
            suggestname !in illegalNameSuggestions
                    && !suggestname.contains('/')
                    && !suggestname.contains('\\')
                    && suggestname.isNotBlank()
        }
