package hydraulic.utils.error

import java.nio.file.NoSuchFileException

/** A [NoSuchFileException] that also says why the file was required. */
class ExtendedNoSuchFileException(file: String, val requiredBecause: String?) :
    NoSuchFileException(file, null, requiredBecause?.let { "required because $it" })
