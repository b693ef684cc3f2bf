package com.android.studio.ml.aiexclude

/** Utility to test if relative path matches the given exclude pattern. */
object PathPatternMatcher {

    private const val PATH_SEPARATOR = "/"

    fun matches(absolutePath: String, excludePattern: ExcludePattern): Boolean {
        // Also match directory paths (which may otherwise not match, e.g. java/**/* will not match
        // java/ but "java/" may also be a valid pattern).
        return _matches(absolutePath, excludePattern) ||
            (!excludePattern.pattern.endsWith(PATH_SEPARATOR) &&
                _matches(absolutePath, excludePattern.copy(pattern = "${excludePattern.pattern}/")))
    }

    /**
     * This numeric placeholder stands in for the regex "*" so that the final single-star
     * replacement leaves inserted quantifiers untouched.
     */
    private val STAR: String = "REGEX_STAR".hashCode().toString()
    private val STAR_REGEX_STRING = "[^/]$STAR"
    private val DOUBLE_STAR_REGEX_STRING = ".$STAR"
    private val DOUBLE_STAR_MIDDLE_OF_PATH_REGEX_STRING = "(/.$STAR)?/"
    private val DOUBLE_STAR_START_OF_PATH_REGEX_STRING = "(.$STAR/)?"
    private val DOUBLE_STAR_END_OF_PATH_REGEX_STRING = "/(.$STAR)?"

    private fun _matches(absolutePath: String, excludePattern: ExcludePattern): Boolean {
        val pattern = excludePattern.pattern
        val directory = excludePattern.directory

        val index = pattern.indexOf(PATH_SEPARATOR)
        val isRelativePath = !(index == -1 || index == pattern.lastIndex)

        // Remove leading path separator if exists.
        val formattedPattern = if (pattern.startsWith(PATH_SEPARATOR)) pattern.drop(1) else pattern

        // Paths outside the exclude file's directory never match.
        if (!absolutePath.startsWith("$directory/")) {
            return false
        }

        val pathToMatch = absolutePath.removePrefix("$directory/")

        val formattedPathToMatch =
            when {
                formattedPattern.endsWith(PATH_SEPARATOR) -> "$formattedPattern**"
                else -> formattedPattern
            }

        val finalPathToMatch: String = if (isRelativePath) formattedPathToMatch else "**/$formattedPathToMatch"

        val regexPatternString =
            finalPathToMatch
                .replace(Regex("""[.()+{}^$|]""")) { "\\" + it.value } // Handle escaping regex metacharacters; [..] stays a glob character class.
                .replace("/**/", DOUBLE_STAR_MIDDLE_OF_PATH_REGEX_STRING)
                .replace("/**", DOUBLE_STAR_END_OF_PATH_REGEX_STRING)
                .replace("**/", DOUBLE_STAR_START_OF_PATH_REGEX_STRING)
                .replace("**", DOUBLE_STAR_REGEX_STRING)
                // Replace single stars last; the STAR placeholder keeps regex quantifiers out of
                // the glob replacement until the very end.
                .replace("*", STAR_REGEX_STRING)
                .replace(STAR, "*")

        val patternRegex = Regex(regexPatternString)
        return patternRegex.matches(pathToMatch)
    }
}
