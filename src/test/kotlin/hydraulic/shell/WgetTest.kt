/*
 * Tests the shell's HTTP downloads and XML parsing against a JDK HttpServer started on a loopback
 * port before each test and stopped after it. One handler routes by request path to fixed replies
 * covering plain downloads, suggested file names, redirects, request headers, cookies, errors and
 * an oversized declared length. The first test checks saved paths, content, options and the final
 * progress report; the second checks error handling and that XML external entities are not
 * expanded.
 */
package hydraulic.shell

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import hydraulic.progress.ProgressReport
import hydraulic.types.progress.Progress
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class WgetTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var server: HttpServer
    private lateinit var base: String

    /**
     * Headers are added before sendResponseHeaders, which fixes them, the declared length equals
     * the body's byte count, and closing the body stream ends the exchange.
     */
    private fun HttpExchange.reply(status: Int, body: String, vararg headers: Pair<String, String>) {
        headers.forEach { (k, v) -> responseHeaders.add(k, v) }
        val bytes = body.toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    @BeforeEach
    fun startServer() {
        // Port 0 lets the system pick the port, and base is built afterwards from the address
        // actually bound.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val h = ex.requestHeaders
            when (ex.requestURI.path) {
                "/", "/files/data.txt" -> ex.reply(200, "hello")
                "/attach" -> ex.reply(200, "attached", "Content-Disposition" to "attachment; filename=\"suggested.txt\"")
                "/unsafe" -> ex.reply(200, "unsafe", "Content-Disposition" to "attachment; filename=\"../evil\"")
                "/headers" -> ex.reply(200, "${h.getFirst("User-Agent")} ${h.getFirst("X-Test")}")
                "/set-cookie" -> ex.reply(200, "", "Set-Cookie" to "session=abc; Path=/")
                "/cookie" -> ex.reply(200, h.getFirst("Cookie") ?: "none")
                "/redirect" -> ex.reply(302, "", "Location" to "/files/data.txt")
                "/doc.xml" -> ex.reply(200, "<doc><item>1</item></doc>")
                "/huge" -> ex.sendResponseHeaders(200, Files.getFileStore(tmp).usableSpace + (5L shl 20)).also { ex.close() }
                else -> ex.reply(404, "not here")
            }
        }
        server.start()
        base = "http://${server.address.address.hostAddress}:${server.address.port}"
    }

    @AfterEach
    fun stopServer() = server.stop(0)

    @Test
    fun `download over HTTP`() = Shell.at(tmp).use { sh -> with(sh) {
        var last: Progress? = null
        trackProgressWith { last = it }
        // The file is named after the last URL path segment, and the final progress report shows 5
        // of 5 bytes under "Downloading data.txt".
        assertEquals(path("data.txt"), wget("$base/files/data.txt"))
        assertEquals(ProgressReport("Downloading data.txt", 5L, 5L, Progress.Units.BYTES), last)
        assertEquals("hello", read("data.txt"))
        // A Content-Disposition file name is used when given, but "../evil" is not, and the file
        // takes the URL's name "unsafe"; an empty path becomes index.html.
        assertEquals(path("suggested.txt"), wget("$base/attach"))
        assertEquals(path("unsafe"), wget("$base/unsafe"))
        assertEquals(path("index.html"), wget("$base/"))
        // The redirect is followed, and an explicit target path names the saved file.
        assertEquals("hello", read(wget("$base/redirect", Paths.get("moved.txt"))))
        // wgetOptions persist on the shell, so the user agent, extra headers and cookies from an
        // earlier response all reach later requests.
        wgetOptions.userAgent = "tester"
        wgetOptions.headers["X-Test"] = "yes"
        assertEquals("tester yes", wgetAsString("$base/headers").body())
        wgetAsString("$base/set-cookie")
        assertEquals("session=abc", wgetAsString("$base/cookie").body())
        assertEquals("hello", wgetAsStream(URI("$base/files/data.txt")).body().readAllBytes().decodeToString())
        assertEquals("1", xml(URI("$base/doc.xml")).getElementsByTagName("item").item(0).textContent)
        // A zero connect timeout does not stop the request from completing, as the assertion
        // shows.
        wgetOptions.connectTimeoutSeconds = 0
        assertEquals("hello", wgetAsString("$base/").body())
    } }

    @Test
    fun `HTTP errors and XML without external entities`() = Shell.at(tmp).use { sh -> with(sh) {
        // HttpException carries the status code and URL, and by default nothing is saved.
        val e = assertThrows<Shell.HttpException> { wget("$base/missing") }
        assertEquals(404, e.statusCode)
        assertEquals(URI("$base/missing"), e.url)
        assertFalse(exists("missing"))
        // The refused download leaves no partial file behind.
        assertTrue("Insufficient disk space" in assertThrows<IOException> { wget("$base/huge") }.message!!)
        assertFalse(exists("huge"))
        // With saveErrors the error body is saved under the URL's name while the exception is
        // still thrown.
        wgetOptions.saveErrors = true
        assertEquals(404, assertThrows<Shell.HttpException> { wget("$base/missing") }.statusCode)
        assertEquals("not here", read("missing"))

        // The secret file's URI is the SYSTEM target of an external entity; parsing from a string
        // and from a file must both leave SECRET out of the text.
        val secret = write("secret.txt", "SECRET").toUri()
        val doc = xmlstr("<!DOCTYPE d [<!ENTITY x SYSTEM \"$secret\">]><d>&x;</d>")
        assertFalse("SECRET" in doc.documentElement.textContent)
        write("doc.xml", "<!DOCTYPE d [<!ENTITY x SYSTEM \"$secret\">]><d>&x;</d>")
        assertFalse("SECRET" in xml("doc.xml").documentElement.textContent)
    } }
}
