/*
 * Builds a line diff of two texts from a longest-common-subsequence table, then counts its added
 * and removed lines into a Diff. The private getDiff fills the table bottom-up and walks both line
 * arrays together. At each mismatch it writes an "@@ -i +j" header with 1-based line numbers, up
 * to windowSize unchanged lines before and after, and the "-" and "+" lines the table picks.
 */
package com.android.studio.ml.bot.agents.tools

import kotlin.math.max

/**
 * Both texts are split with lines(), so an empty text becomes one empty line and a trailing
 * newline adds an empty last line.
 */
fun getDiff(before: String, after: String, windowSize: Int = 2): Diff {
  val diff = getDiff(before.lines().toTypedArray(), after.lines().toTypedArray(),windowSize)
  val (plus, minus) = getTotalPlusMinus(diff)
  return Diff(
    before = before,
    after = after,
    diff = diff,
    plus = plus,
    minus = minus
  )
}

/**
 * Counts the added ("+") and removed ("-") lines; "@@" headers and context lines add nothing.
 */
private fun getTotalPlusMinus(diff: String): Pair<Int,Int> {
  var totalPlus = 0
  var totalMinus = 0
  for(line in diff.lines()) {
    if(line.startsWith("-")) {
      totalMinus++
    }
    if(line.startsWith("+")) {
      totalPlus++
    }
  }
  return totalPlus to totalMinus
}

private fun getDiff(before: Array<String>, after: Array<String>, windowSize: Int = 0): String {
  val sb = StringBuilder()
  val n = before.size
  val m = after.size
  // lcs[i][j] is the common-subsequence length of before from i and after from j; row n and column
  // m stay 0 as the base case.
  val lcs = Array(n + 1) { IntArray(m + 1) }

  for (i in n - 1 downTo 0) {
    for (j in m - 1 downTo 0) {
      lcs[i][j] = if (before[i] == after[j]) lcs[i + 1][j + 1] + 1 else max(lcs[i + 1][j], lcs[i][j + 1])
    }
  }

  var i = 0
  var j = 0
  // lastLine is where the previous hunk's trailing context ended; Int.MIN_VALUE makes the first
  // mismatch always open a header.
  var lastLine = Int.MIN_VALUE
  while (i < n && j < m) {
    if (before[i] == after[j]) {
      i++
      j++
    } else {
      if (lastLine < i - 1 || (lastLine == i - 1 && windowSize == 0)) {
        sb.append("@@ -").append(i + 1).append(" +").append(j + 1).append('\n')
      }
      // Leading context starts at the larger of lastLine and i-windowSize (not below 0), so lines
      // already printed as trailing context are not repeated.
      sb.appendContext(windowSize, before, maxOf(lastLine, maxOf(0, i - windowSize)) until (i))
      while (i < n && j < m && before[i] != after[j]) {
        // Ties favour removing before[i], so deletions print ahead of insertions.
        if (lcs[i + 1][j] >= lcs[i][j + 1]) {
          sb.append('-')
          // A space follows the sign only for non-blank lines, so blank lines print as a bare
          // sign.
          if(before[i].trim().isNotEmpty()) {
            sb.append(' ')
          }
          sb.append(before[i].trimEnd()).append('\n')
          i++
        } else {
          sb.append('+')
          if(after[j].trim().isNotEmpty()) {
            sb.append(' ')
          }
          sb.append(after[j].trimEnd()).append('\n')
          j++
        }
      }
      lastLine = i
      // Trailing context takes up to windowSize matching lines, stopping at either array's end or
      // the next mismatch.
      for (x in 0 until windowSize) {
        if (i + x == n || j + x == m || before[i + x] != after[j + x]) {
          break
        }
        lastLine++
      }
      sb.appendContext(windowSize, before, (i until lastLine))
    }
  }

  // One array is used up here, so the rest of the other is all removed or all added.
  if (i < n || j < m) {
    assert(i == n || j == m)
    if (lastLine < i - 1 || (lastLine == i - 1 && windowSize == 0)) {
      sb.append("@@ -").append(i + 1).append(" +").append(j + 1).append('\n')
    }
    sb.appendContext(windowSize, before, maxOf(lastLine, maxOf(0, i - windowSize)) until (i))
    while (i < n) {
      sb.append('-')
      if(before[i].trim().isNotEmpty()) {
        sb.append(' ')
      }
      sb.append(before[i]).append('\n')
      i++
    }
    while (j < m) {
      sb.append('+')
      if(after[j].trim().isNotEmpty()) {
        sb.append(' ')
      }
      sb.append(after[j]).append('\n')
      j++
    }
  }

  // Identical inputs yield an empty string.
  return sb.toString().trim()
}

/**
 * With windowSize 0 nothing is printed, whatever the range.
 */
private fun StringBuilder.appendContext(windowSize: Int, before: Array<String>, range: IntRange) {
  if (windowSize > 0) {
    for (k in range) {
      val line = before[k].trimEnd()
      if (line.isNotEmpty()) {
        append("  ")
        append(line)
      }
      append('\n')
    }
  }
}
