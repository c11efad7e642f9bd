package hydraulic.shell.impl

/**
 * A parsed redirect, consisting of the [spec] which defines it and its constituent elements.
 */
internal data class ParsedRedirect(
  val stdErr: Boolean,
  val target: String,
  val append: Boolean,
  val spec: String
)
