package hydraulic.utils.grabbag

import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Base64

/** A short, stable fingerprint of the file's bytes. */
fun fingerprint(path: Path): String {
    val digest = MessageDigest.getInstance("SHA-256")
    DigestInputStream(Files.newInputStream(path), digest).use { it.transferTo(java.io.OutputStream.nullOutputStream()) }
    return fingerprintOf(digest)
}

/** A short, stable fingerprint of the text. */
@JvmName("fingerprintOfText")
fun fingerprint(text: String): String = text.fingerprint()

/** A short, stable fingerprint of this text. */
fun String.fingerprint(): String = fingerprintOf(MessageDigest.getInstance("SHA-256").apply { update(toByteArray()) })

private fun fingerprintOf(digest: MessageDigest): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest().copyOf(15))

/** Marks a place the code can't reach. */
fun unreachable(message: String): Nothing = throw IllegalStateException("Unreachable: $message")
