/*
 * Wraps a name in double quotes only when it contains a space.
 */
package hydraulic.shell

internal object ShellLsQuoteClosure : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return if (" " in it) '"' + it + '"' else it
    }
}
