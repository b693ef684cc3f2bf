package com.google.tools.aiplugin.editor.prediction

/** An atomic change to one line: [before], at character [offset] of the line, becomes [after]. */
data class Delta(val offset: Int, val before: String, val after: String)

/**
 * Narrows [delta] to the characters that change, dropping the text both sides share at the start
 * (moving the offset past it) and at the end. Example: Delta(4, "foo", "fooBar") gives
 * Delta(7, "", "Bar").
 */
fun refine(delta: Delta): Delta {
  val prefix = delta.before.commonPrefixWith(delta.after).length
  val before = delta.before.substring(prefix)
  val after = delta.after.substring(prefix)
  val suffix = before.commonSuffixWith(after).length
  return Delta(delta.offset + prefix, before.dropLast(suffix), after.dropLast(suffix))
}
