package hydraulic.shell

import java.net.URI

class ShellLoginFailedException(val attemptedURI: URI, cause: Throwable) :
    RuntimeException(
        "Could not connect to ${try { scrub(attemptedURI) } catch (e: Exception) { attemptedURI }}: ${cause.message}",
        cause
    ) {
    private companion object {
        /**
         * Drops the password part of the user info so it doesn't end up in messages.
         */
        private fun scrub(uri: URI): URI {
            return URI(
                uri.scheme,
                uri.userInfo?.substringBefore(':'),
                uri.host,
                uri.port,
                uri.path,
                uri.query,
                uri.fragment
            )
        }
    }
}
