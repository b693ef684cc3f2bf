/*
 * Models one line's change as a deletion, addition or delta-based edit, each printing as bracketed
 * before|after text with newlines escaped.
 */
package com.google.tools.aiplugin.editor.prediction

sealed class LineAction {
  data class Delete(val before: String) : LineAction() {
    override fun toString(): String = "[${before.replace("\n", "\\n")}|]"
  }

  data class Add(val after: String) : LineAction() {
    override fun toString(): String = "[|${after.replace("\n", "\\n")}]"
  }

  data class Edit(val before: String, val after: String, val deltas: List<Delta>) : LineAction() {
    override fun toString(): String = buildString {
      var offset = 0
      // Deltas must come in ascending, non-overlapping offset order, or substring throws;
      // unchanged text between them is copied as is.
      for (delta in deltas) {
        append(before.substring(offset, delta.offset).replace("\n", "\\n"))
        append("[${delta.before.replace("\n", "\\n")}|${delta.after.replace("\n", "\\n")}]")
        offset = delta.offset + delta.before.length
      }
      append(before.substring(offset).replace("\n", "\\n"))
    }
  }
}
