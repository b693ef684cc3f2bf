// Stand-in for the host's line diff that the core's document events call: Diff, Diff.Change, FilesTooBigForDiffException.
package com.intellij.util.diff

class FilesTooBigForDiffException : Exception()

object Diff {
  /** One changed block: [deleted] lines at [line0] before became [inserted] lines at [line1] after; [link] is the next block. */
  class Change(@JvmField val line0: Int, @JvmField val line1: Int, @JvmField val deleted: Int, @JvmField val inserted: Int, @JvmField var link: Change?)

  @JvmStatic fun splitLines(s: CharSequence): Array<String> = s.split('\n').toTypedArray()

  /** A single block between the common head and tail, or null when equal. */
  @JvmStatic fun buildChanges(before: Array<Any?>, after: Array<Any?>): Change? {
    var head = 0
    while (head < before.size && head < after.size && before[head] == after[head]) head++
    var tail = 0
    while (tail < before.size - head && tail < after.size - head && before[before.size - 1 - tail] == after[after.size - 1 - tail]) tail++
    val deleted = before.size - head - tail
    val inserted = after.size - head - tail
    return if (deleted == 0 && inserted == 0) null else Change(head, head, deleted, inserted, null)
  }

  /** The line's number after the changes, or -1 when the line itself changed. */
  @JvmStatic fun translateLine(change: Change?, line: Int): Int {
    var shift = 0
    var c = change
    while (c != null && c.line0 <= line) {
      if (line < c.line0 + c.deleted) return -1
      shift += c.inserted - c.deleted
      c = c.link
    }
    return line + shift
  }
}
