// Stand-in for the IDE's layout inspector state-read console and the device it reads: the file that -Dsml.layoutInspector.file
// names holds, in its first line, the inspected composable and its file (`Greeting Greeting.kt`), then each state read of it, an
// unindented line, followed by its stack trace's indented lines. The console keeps the composable on its editor and ends each
// read's line with the words of its explain link; the registered state-inspection console filters make them a link, which runs
// on a click, with the caret where the click was.
package com.android.sml.host

import com.android.tools.idea.layoutinspector.stateinspection.ComposableInspectedData
import com.android.tools.idea.layoutinspector.stateinspection.LAYOUT_INSPECTOR_COMPOSABLE_INSPECTED_KEY
import com.android.tools.idea.layoutinspector.stateinspection.StateInspectionConsoleFilterProvider
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import java.io.File

object StateReads {
  /** The words of the console's explain link. */
  private const val EXPLAIN = "Ask Gemini"

  fun open(project: Project) {
    val console = ConsoleViewImpl(project, true)
    StateInspectionConsoleFilterProvider.EP_NAME.extensionList.forEach { console.addMessageFilter(it.create(console.editor)) }
    val lines = System.getProperty("sml.layoutInspector.file")?.let(::File)?.takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() }
    if (lines.isNullOrEmpty()) console.print("No composable inspected\n", ConsoleViewContentType.NORMAL_OUTPUT)
    else {
      val (composable, fileName) = lines.first().trim().split(Regex("\\s+"), limit = 2).let { it.first() to it.getOrElse(1) { "" } }
      console.editor.putUserData(LAYOUT_INSPECTOR_COMPOSABLE_INSPECTED_KEY, ComposableInspectedData(composable, fileName))
      console.print(lines.drop(1).joinToString("") { if (it.first().isWhitespace()) "$it\n" else "$it $EXPLAIN\n" }, ConsoleViewContentType.NORMAL_OUTPUT)
    }
    toolFrame("Layout Inspector: State Reads", console.component)
  }
}
