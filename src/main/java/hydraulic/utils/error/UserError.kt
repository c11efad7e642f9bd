package hydraulic.utils.error

/** An error the user can mend, such as a bad argument or a bad input file. */
class UserError(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
