// Stand-in for the host's run console and run content: a console shows a process's output, a descriptor holds a started run, and the
// run content manager shows each run's console in a window of its own (one per configuration name).
package com.intellij.execution.ui

import com.intellij.execution.filters.Filter
import com.intellij.execution.process.ProcessHandler
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingUtilities

interface ConsoleView {
  val component: JComponent
  fun print(text: String, contentType: ConsoleViewContentType)
  fun addMessageFilter(filter: Filter)
  /** Prints the process's output, and its exit code when it ends. */
  fun attachToProcess(processHandler: ProcessHandler)
}

class RunContentDescriptor(val executionConsole: ConsoleView, val processHandler: ProcessHandler?, val displayName: String)

object RunContentManager {
  private val frames = HashMap<String, JFrame>()

  fun show(descriptor: RunContentDescriptor) = SwingUtilities.invokeLater {
    val frame = frames.getOrPut(descriptor.displayName) { JFrame().apply { size = Dimension(900, 400) } }
    frame.title = "Run: ${descriptor.displayName}"
    frame.contentPane.removeAll()
    frame.contentPane.add(descriptor.executionConsole.component)
    frame.revalidate()
    frame.isVisible = true
    frame.toFront()
  }
}
