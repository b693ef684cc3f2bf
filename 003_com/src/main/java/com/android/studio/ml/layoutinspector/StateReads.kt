package com.android.studio.ml.layoutinspector

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.layoutinspector.stateinspection.StateInspectionConsoleFilterProvider
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project

/** Gives the inspector's state-read console its "explain" link. */
class StateInspectionConsoleFilters : StateInspectionConsoleFilterProvider {
  override fun create(editor: EditorEx) = StateInspectionFilter(editor)
}

/** Whether the state-inspection agent may run in this project: its flag is on and the project is open. */
fun Project.stateInspectionAgentAvailable(): Boolean = StudioFlags.GEMINI_STATE_INSPECTION_AGENT.get() && !isDisposed

/**
 * The state read at [offset] of the console's [document]: the unindented line that starts it, with the indented stack trace
 * lines under it.
 */
fun extractStateReadWithStackTrace(document: Document, offset: Int): String {
  val lines = document.text.lines()
  var first = document.getLineNumber(offset.coerceIn(0, document.textLength))
  while (first > 0 && lines[first].firstOrNull()?.isWhitespace() != false) first--
  val trace = lines.drop(first + 1).takeWhile { it.firstOrNull()?.isWhitespace() == true }
  return (listOf(lines[first]) + trace).joinToString("\n")
}
