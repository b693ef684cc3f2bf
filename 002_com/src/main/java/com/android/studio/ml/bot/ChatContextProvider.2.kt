package com.android.studio.ml.bot

import org.jetbrains.annotations.VisibleForTesting

/**
 * Splits the query into a list of words in descending likelihood of being a code word.
 *
 * The details of this should be iterated on to find the best. Maybe we should even use some
 * tokenizer, like the one used for BPE/SentencePiece, to split into word pieces. Though this could
 * make it harder to extract the whole code symbol again, so it might be better to extract whole
 * code symbol substrings from the query and consider them as whole words in addition to splitting
 * by non-alphanumeric characters.
 */
@VisibleForTesting
fun likelyCodeWords(query: String): List<String> {
  // Sorting is stable and then reversed, so ties end up in reverse order of first appearance. For
  // example, "and buildFile BUILD_FILE" scores -1, 1 and 2 and comes out as BUILD_FILE, buildFile,
  // and.
  return query
    // split on non-codey characters. This is hacky, and we should probably make it more robust.
    .split(Regex("[^\\w_]+"))
    .filter { it.isNotEmpty() }
    .distinct()
    .sortedBy {
      // The more likely it is to be a code word, the higher the score.
      // This is based on some rules that should probably be revised somehow.
      var score = 0
      // "the user woke up"
      //   ^ upper case, not camel case
      // "BuildFile"
      //  ^ upper case, camel case
      if (it.first().isUpperCase()) {
        score++
        if (it.drop(1).isCamelCased()) {
          score++
        }
      }

      // "buildFile" is likely code
      if (it.first().isLowerCase() && it.isCamelCased()) {
        score++
      }

      // "BUILD_FILE" or "build_file" is likely code
      if (it.contains("_")) {
        score++
      }

      // adjustment that short words are unlikely to be code
      if (it.length < 4) {
        score--
      }
      score
    }
    .reversed()
}

/**
 * True only with at least one upper case letter and no two adjacent ones, so "build" and "ABcd"
 * are false.
 */
private fun String.isCamelCased(): Boolean {
  var hasUpperCase = false
  forEachIndexed { index, c ->
    if (c.isUpperCase()) {
      hasUpperCase = true
    }
    // The first character has no predecessor, but its case still counts.
    if (index == 0) return@forEachIndexed
    if (c.isUpperCase() && this[index - 1].isUpperCase()) {
      // "ABcd" is not camel case
      return false
    }
  }
  return hasUpperCase
}
