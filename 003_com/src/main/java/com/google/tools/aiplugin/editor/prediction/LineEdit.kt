/*
 * Pairs a line number with the LineAction applied to that line.
 */
package com.google.tools.aiplugin.editor.prediction

class LineEdit(
  val line: Int,
  val action: LineAction,
)
