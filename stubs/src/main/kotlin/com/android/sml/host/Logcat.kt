// Stand-in for the IDE's Logcat view and the device it reads: the device stand-in's log is the file that -Dsml.logcat.file names,
// in the lines `adb logcat -v threadtime` writes (consecutive lines with the same header make one message). Each message shows
// under its header in a console; one holding an exception (a stack frame line after its first) goes through the registered
// exception message rewriters first, and each line through the filters of the registered logcat console filter providers,
// whose links run on a click. The View menu opens it, with the layout inspector's and App Quality Insights' views.
package com.android.sml.host

import com.android.tools.idea.logcat.LogcatConsoleFilterProvider
import com.android.tools.idea.logcat.messages.ExceptionMessageRewriter
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.io.File
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuItem

object Logcat {
  private val HEADER = Regex("""^(\d\d-\d\d \d\d:\d\d:\d\d\.\d+)\s+(\d+)\s+(\d+) ([VDIWEAF]) (.*?)\s*: ?(.*)$""")
  private val STACK_FRAME = Regex("""^\s*at \S+\(.*\)\s*$""")

  /** The log's messages, each with the header it shows under: consecutive lines with the same header are one message. */
  fun messages(lines: List<String>): List<Pair<String, String>> {
    val out = mutableListOf<Pair<String, String>>()
    var last: List<String>? = null
    for (line in lines) {
      val m = HEADER.find(line)
      val key = m?.groupValues?.subList(1, 6)
      val text = m?.groupValues?.get(6) ?: line
      if (m != null && key != last) out += m.destructured.let { (time, pid, tid, level, tag) -> "$time $pid-$tid $tag $level" } to text
      else if (out.isNotEmpty()) out[out.lastIndex] = out.last().let { it.first to it.second + "\n" + text }
      if (key != null) last = key
    }
    return out
  }

  /** The text the view shows for the log: each message under its header, its further lines indented below it. */
  fun shown(messages: List<Pair<String, String>>) = messages.joinToString("") { (header, message) ->
    val text = if (message.lines().drop(1).any(STACK_FRAME::matches)) ExceptionMessageRewriter.EP_NAME.extensionList.fold(message) { m, r -> r.rewrite(m) } else message
    "$header ${text.replace("\n", "\n" + " ".repeat(header.length + 1))}\n"
  }

  fun open(project: Project) {
    val console = ConsoleViewImpl(project, true)
    LogcatConsoleFilterProvider.EP_NAME.extensionList.forEach { console.addMessageFilter(it.create(console.editor)) }
    val log = System.getProperty("sml.logcat.file")?.let(::File)?.takeIf { it.isFile }
    console.print(log?.let { shown(messages(it.readLines())) } ?: "No connected device\n", ConsoleViewContentType.NORMAL_OUTPUT)
    toolFrame("Logcat", console.component)
  }
}

/** A tool view in a window of its own. */
fun toolFrame(title: String, content: JComponent, south: JComponent? = null) = JFrame(title).apply {
  contentPane.add(content)
  south?.let { contentPane.add(it, BorderLayout.SOUTH) }
  defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
  setSize(900, 500)
  isVisible = true
}

/** The View menu: the tool views that a device or the crash-report server would feed, here fed from files. */
fun viewMenu(project: Project) = JMenu("View").apply {
  add(JMenuItem("Logcat").apply { addActionListener { safe("logcat") { Logcat.open(project) } } })
  add(JMenuItem("Layout Inspector State Reads").apply { addActionListener { safe("state reads") { StateReads.open(project) } } })
  add(JMenuItem("App Quality Insights").apply { addActionListener { safe("insights") { AppInsights.open(project) } } })
}
