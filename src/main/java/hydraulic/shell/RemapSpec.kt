package hydraulic.shell

import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.nio.file.Paths
import org.springframework.util.AntPathMatcher
import org.tinylog.kotlin.Logger
import org.tinylog.kotlin.TaggedLogger

/**
 * A class which implements the wicked complicated remap rules which are
 * used for source selection when copying or extracting from a shell.
 *
 * This is spec'd with an AntPathMatcher, and the rules are processed such
 * that given all rules that match, the most specific one is picked.
 *
 * Whichever of two rules that match more specifically wins.  If specificity is
 * identical, last one in the list wins.
 *
 * If the ultimate winning rule has a target, the part of the path within the
 * pattern is resolved under that target.  If there is no target, or no rule
 * matches, the file is unchanged.
 */
class RemapSpec(val remapRules: List<Rule>) {
    /**
     * One rule in a remap spec
     */
    data class Rule(val mode: IncludeExclude, val pattern: String, val target: String?) {

        init {
            if (this.mode == IncludeExclude.EXCLUDE) {
                check(this.target == null) { "Exclude patterns cannot have a target." }
            }
        }
    }

    private val logger: TaggedLogger = Logger.tag("remap")

    constructor(spec: String) : this(spec.parseRules())

    enum class IncludeExclude {
        INCLUDE,
        EXCLUDE,
    }

    /**
     * Evaluates the entire set of rules against the input path and returns the mapping for that file.
     *
     * A null return value indicates that the file should not be included in the file operation.
     */
    fun map(path: String): Path? {
        // Both the path and the patterns get a leading "/", so "a/b" and "/a/b" match the same
        // rules. Results that are not remapped still use the path as given.
        val abs = if (path.startsWith('/')) path else "/$path"

        /**
         * The most specific winner: the matching rule with the shortest part of the path
         * within its pattern; the last entry wins on a tie.
         * We keep the mapped path within the pattern as well if we matched.
         */
        var mostSpecific: Rule? = null
        var mostSpecificMappedPart: String? = null

        val matcher = AntPathMatcher()

        for (rule in remapRules) {
            val pat = if (rule.pattern.startsWith('/')) rule.pattern else "/${rule.pattern}"
            val m = matcher.match(pat, abs).apply { logger.trace { "Matching $pat against $abs = $this" } }
            if (m) {
                val mappedPart = matcher.extractPathWithinPattern(pat, abs)
                logger.trace {
                    "Length of pattern mapped part '$mappedPart' is ${mappedPart.length} vs ${mostSpecificMappedPart?.length ?: Integer.MAX_VALUE}"
                }

                /**
                 * Note the <= here, so that the last of equally specific rules wins
                 */
                if (mappedPart.length <= (mostSpecificMappedPart?.length ?: Integer.MAX_VALUE)) {
                    mostSpecific = rule
                    mostSpecificMappedPart = mappedPart
                }
            }
        }

        logger.trace { "Most specific rule for $path = $mostSpecific" }
        if (mostSpecific == null) {
            return Paths.get(path)
        }

        return when (mostSpecific.mode) {
            IncludeExclude.EXCLUDE -> null
            IncludeExclude.INCLUDE -> {
                mostSpecific.target?.let {
                    // Target "out" with part "a/b.txt" gives "out/a/b.txt", and an empty part
                    // yields the target itself. The part is always set together with mostSpecific.
                    Paths.get(it).resolve(checkNotNull(mostSpecificMappedPart))
                } ?: Paths.get(path)
            }
        }
    }

    private companion object {
        /**
         * Parse a spec
         */
        private fun String.parseRules(): List<Rule> {
            fun String.parseRule(): Rule? {
                return when {
                    isBlank() -> null
                    else -> {
                        // A leading '-' marks an exclude rule and is dropped before the " -> "
                        // split.
                        val isExclude = this[0] == '-'
                        val sp =
                            (if (isExclude) drop(1) else this).split(" -> ")
                        val target = if (sp.size == 2) sp[1] else null
                        // Reported as a UserError so that a bad spec line reads as an input
                        // problem rather than failing Rule's check.
                        if (isExclude && target != null) {
                            throw UserError("Exclude rules in a copy/extract spec may not have a target.")
                        }
                        Rule(
                            if (isExclude) IncludeExclude.EXCLUDE else IncludeExclude.INCLUDE,
                            sp[0],
                            target
                        )
                    }
                }
            }

            // Lines are trimmed and blank ones skipped, so an empty spec gives no rules and map
            // returns every path unchanged.
            return splitToLineList()
                .map { it.trim() }
                .mapNotNull { it.parseRule() }
        }
    }
}
