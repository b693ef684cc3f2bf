/*
 * Produces a line diff of two texts from a longest-common-subsequence table, printing changed runs
 * as "-"/"+" lines under "@@" headers with surrounding context lines, and counts added and removed
 * lines for Diff.
 */
package com.android.studio.ml.bot.agents.tools

import kotlin.math.max
import kotlin.ranges.IntRange

/**
 * With the default window of 2, "a\nb\nc" to "a\nx\nc" gives "@@ -2 +2", "  a", "- b", "+ x", "
 * c", with one plus and one minus.
 */
fun getDiff(before: String, after: String, windowSize: Int = 2): Diff {
  val diff = getDiff(
        before = before.lines().toTypedArray(),
        after = after.lines().toTypedArray(),
        windowSize = windowSize
  )
  val (totalPlus, totalMinus) = getTotalPlusMinus(diff)
  return Diff(
    before = before, after = after, diff = diff, totalPlus = totalPlus, totalMinus = totalMinus
  )
}

/**
 * Headers start with "@" and context lines with spaces, so only change lines are counted.
 */
private fun getTotalPlusMinus(diff: String): Pair<Int, Int> {
  var totalPlus = 0
  var totalMinus = 0
  diff.lines().forEach { line ->
    if (line.startsWith("+")) {
      totalPlus++
    }
    if (line.startsWith("-")) {
      totalMinus++
    }
  }
  return totalPlus to totalMinus
}

// Line diff based on a longest-common-subsequence table, with optional context lines.
private fun getDiff(before: Array<String>, after: Array<String>, windowSize: Int = 0): String {
  val diff = StringBuilder()
  val n = before.size
  val m = after.size
  // dp[i][j] is the LCS length of the suffixes starting at i and j; the extra row and column stay
  // zero for empty suffixes.
  val dp = Array(n + 1) { IntArray(m + 1) { 0 } }
  for (i in (n - 1) downTo 0) {
    for (j in (m - 1) downTo 0) {
      if (before[i] == after[j]) {
        dp[i][j] = dp[i + 1][j + 1] + 1
      } else {
        dp[i][j] = max(dp[i + 1][j], dp[i][j + 1])
      }
    }
  }
  var i = 0
  var j = 0
  // Index in before just past the last printed line; the minimum value forces a header on the
  // first hunk.
  var prevDiffLine = Int.MIN_VALUE
  while (i < n && j < m) {
    if (before[i] == after[j]) {
      i++
      j++
      continue
    }
    // A header starts a new hunk only when this change doesn't touch the previous hunk's context;
    // with no window, each change gets one.
    if (prevDiffLine < i - 1 || prevDiffLine == i - 1 && windowSize == 0) {
      diff.append("@@ -").append(i + 1).append(" +").append(j + 1).append('\n')
    }
    // Leading context never reaches back before lines already printed.
    appendContext(windowSize, before, diff, max(prevDiffLine, max(0, i - windowSize)).until(i))
    while (i < n && j < m && before[i] != after[j]) {
      // Ties favour removal, so deletions print before additions within a run.
      if (dp[i + 1][j] >= dp[i][j + 1]) {
        diff.append('-')
        if (before[i].trim().isNotEmpty()) {
          diff.append(' ')
        }
        diff.append(before[i].trimEnd()).append('\n')
        i++
      } else {
        diff.append('+')
        if (after[j].trim().isNotEmpty()) {
          diff.append(' ')
        }
        diff.append(after[j].trimEnd()).append('\n')
        j++
      }
    }
    prevDiffLine = i
    // Trailing context covers at most windowSize matching lines, stopping at the end of either
    // text or the next mismatch.
    for (k in 0.until(windowSize)) {
      if (i + k == n || j + k == m || before[i + k] != after[j + k]) {
        break
      }
      prevDiffLine++
    }
    appendContext(windowSize, before, diff, i.until(prevDiffLine))
  }
  // One text is exhausted, so the rest of the other prints as pure removals or additions.
  if (i < n || j < m) {
    assert(i == n || j == m)
    if (prevDiffLine < i - 1 || prevDiffLine == i - 1 && windowSize == 0) {
      diff.append("@@ -").append(i + 1).append(" +").append(j + 1).append('\n')
    }
    appendContext(windowSize, before, diff, max(prevDiffLine, max(0, i - windowSize)).until(i))
    while (i < n) {
      diff.append('-')
      if (before[i].trim().isNotEmpty()) {
        diff.append(' ')
      }
      diff.append(before[i]).append('\n')
      i++
    }
    while (j < m) {
      diff.append('+')
      if (after[j].trim().isNotEmpty()) {
        diff.append(' ')
      }
      diff.append(after[j]).append('\n')
      j++
    }
  }
  return diff.toString().trim()
}

private fun appendContext(
  windowSize: Int, before: Array<String>, diff: StringBuilder, intRange: IntRange
) {
  if (windowSize > 0) {
    for (k in intRange) {
      val line = before[k].trimEnd()
      if (line.isNotEmpty()) {
        diff.append("  ").append(line)
      }
      diff.append("\n")
    }
  }
}
