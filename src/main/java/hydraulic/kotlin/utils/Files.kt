package hydraulic.kotlin.utils

import hydraulic.utils.error.ExtendedNoSuchFileException
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile

/**
 * Returns the [path], or throws [ExtendedNoSuchFileException] saying why it was required when it doesn't exist.
 */
@Throws(ExtendedNoSuchFileException::class)
fun verifyExists(path: Path, requiredBecause: String? = null): Path {
    if (!path.exists()) throw ExtendedNoSuchFileException(path.toString(), requiredBecause)
    return path
}

/** Throws unless this path is an existing regular file. */
fun Path.verifyIsExistingFile(): Path {
    verifyExists(this)
    if (!isRegularFile()) throw NoSuchFileException(toString(), null, "Not a regular file")
    return this
}
