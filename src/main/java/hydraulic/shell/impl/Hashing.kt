/*
 * Computes a hex digest or fingerprint for a file or a directory tree on a Shell. A file is hashed
 * directly, and its result can be stored in an extended attribute named after the lowercase
 * algorithm and checked against the file's modification time. A directory is first rendered as a
 * text tree with one annotation per entry, and that summary is then hashed. Symlink following is
 * switched off for the walk and restored afterwards.
 */
package hydraulic.shell.impl

import hydraulic.kotlin.utils.text.toHexString
import hydraulic.progress.inputStreamWithProgress
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.fingerprint

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest

@Suppress("MemberVisibilityCanBePrivate", "DuplicatedCode")
fun Shell.hashImpl(
    algorithm: String,
    path: Path,
    cache: Boolean = false
): String {
    // Aliases map to standard digest names, e.g. "SHA2" becomes "SHA-256"; any other string,
    // including the Shell fingerprint constants, passes through unchanged and must then match
    // exactly.
    val algorithmUsed = when (algorithm.lowercase()) {
        "sha256", "sha2" -> "SHA-256"
        "sha1" -> "SHA-1"
        else -> algorithm
    }

    if (Files.isRegularFile(path)) {
        if (cache) {
            val cached = tryReadHashCache(algorithmUsed, path)
            if (cached != null) {
                return cached
            }
        }

        val result = when (algorithmUsed) {
            Shell.FINGERPRINT ->
                fingerprint(path)
            Shell.FINGERPRINT_METADATA ->
                fingerprint(
                    path.fileName.toString() + "/" + annotateWithMetadata().annotate(
                        path
                    )
                )
            else ->
                hashStreamContents(
                    path.inputStreamWithProgress(progressTracker, "Hashing ${path.fileName}"),
                    algorithmUsed
                )
        }

        // Metadata fingerprints are not written to the cache.
        if (cache &&
            algorithmUsed != Shell.FINGERPRINT_METADATA
        ) {
            cacheHash(algorithmUsed, path, result)
        }

        return result
    }

    val annotator = when (algorithmUsed) {
        Shell.FINGERPRINT_METADATA -> annotateWithMetadata()
        Shell.FINGERPRINT -> annotateWithFingerprints()
        else -> annotateWithHashes(algorithmUsed)
    }
    val oldFollowing = symLinkFollowing
    try {
        // Set here and restored in finally so the caller's setting survives an exception from
        // tree.
        symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
        // CRLF is folded to LF so the same tree yields the same digest whatever line endings tree
        // emits.
        val summary = tree(
            path,
            annotator = annotator
        ).replace("\r\n", "\n")
        return if (algorithmUsed == Shell.FINGERPRINT || algorithmUsed == Shell.FINGERPRINT_METADATA) {
            fingerprint(summary)
        } else {
            // toByteArray encodes the summary as UTF-8 before digesting.
            MessageDigest.getInstance(algorithmUsed).digest(
                summary.toByteArray()
            ).toHexString()
        }
    } finally {
        symLinkFollowing = oldFollowing
    }
}

/**
 * Cache entries have the form "millis:hash"; e.g. "1234:ab12" is returned only while the file's
 * modification time is exactly 1234 ms. A missing attribute, a malformed entry or any I/O error
 * yields null, which forces a fresh hash.
 */
private fun Shell.tryReadHashCache(algorithm: String, path: Path): String? {
    return try {
        val cached = xattr(path, algorithm.lowercase()) ?: return null
        val (timestamp, hash) = cached.split(':')
        val modified = Files.getLastModifiedTime(path)
        if (modified.toMillis() == timestamp.toLong()) {
            hash
        } else {
            null
        }
    } catch (e: Exception) {
        return null
    }
}

/**
 * Stores the hash stamped with the file's current modification time; failures are swallowed so
 * hashing still returns its result.
 */
private fun Shell.cacheHash(algorithm: String, path: Path, hash: String) {
    try {
        val modified = Files.getLastModifiedTime(path)
        xattr(
            path,
            algorithm.lowercase(),
            modified.toMillis().toString() + ":" + hash
        )
    } catch (e: Exception) {
        // fail silent
    }
}

/**
 * Closes the stream when done; the loop only pushes every byte through the digest, 1 MiB at a
 * time.
 */
fun hashStreamContents(stream: InputStream, algorithm: String): String = stream.use {
    val digestStream = DigestInputStream(stream, MessageDigest.getInstance(algorithm))
    val buffer = ByteArray(1024 * 1024)
    while (digestStream.read(buffer) != -1) {
        // reading feeds the digest
    }
    digestStream.messageDigest.digest().toHexString()
}
