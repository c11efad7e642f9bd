/*
 * Converts between octal UNIX modes and PosixFilePermission sets. The unixPermissions list is
 * ordered so that each index is that permission's bit position, from others-execute at bit 0 up to
 * owner-read at bit 8, and both directions rely on it.
 */
@file:JvmName("UNIXModes")

package hydraulic.shell.impl

import java.nio.file.attribute.PosixFilePermission

// Utility functions for converting between `PosixFilePermission`s and octal UNIX modes.

val unixPermissions by lazy {
    listOf(
        PosixFilePermission.OTHERS_EXECUTE,
        PosixFilePermission.OTHERS_WRITE,
        PosixFilePermission.OTHERS_READ,
        PosixFilePermission.GROUP_EXECUTE,
        PosixFilePermission.GROUP_WRITE,
        PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE,
        PosixFilePermission.OWNER_WRITE,
        PosixFilePermission.OWNER_READ,
    )
}

/**
 * Converts an octal permission string to permissions, ignoring leading zeroes.
 */
fun convertOctalPermissions(octal: String): Set<PosixFilePermission> {
    // For example, "0755" becomes "755", then 493, giving owner rwx and group and others r-x. An
    // empty or all-zero string becomes "0" and so the empty set.
    val firstNonZero = octal.indexOfFirst { it != '0' }
    val cleanOctal = if (firstNonZero != -1) {
        octal.substring(firstNonZero)
    } else {
        "0"
    }

    return convertOctalPermissions(cleanOctal.toInt(8))
}

fun convertOctalPermissions(octal: Int): Set<PosixFilePermission> {
    val permissions = HashSet<PosixFilePermission>()
    // Only the lowest nine bits are read, so higher bits such as setuid are dropped.
    0.until(9).forEach { posRight ->
        if (octal.shr(posRight) and 1 == 1) {
            permissions.add(unixPermissions[posRight])
        }
    }

    return permissions
}

val Set<PosixFilePermission>.mode: Int
    get() {
        var mode = 0
        this.forEach {
            val pos = unixPermissions.indexOf(it)
            check(pos != -1)

            // For example, OWNER_READ at index 8 adds 256 to the mode.
            mode = mode or 1.shl(pos)
        }

        return mode
    }
