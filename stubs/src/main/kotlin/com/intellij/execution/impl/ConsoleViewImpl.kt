// Stand-in for the host's console: the printed text in a read-only editor; each finished line goes through the console's filters,
// and the ranges they mark are underlined links that run their hyperlink when clicked.
package com.intellij.execution.impl

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.awt.Color
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.text.DefaultHighlighter
import javax.swing.text.JTextComponent

class ConsoleViewImpl(private val project: Project, viewer: Boolean) : ConsoleView {
  private val document = EditorFactory.getInstance().createDocument("")
  val editor = EditorFactory.getInstance().run { if (viewer) createViewer(document, project) else createEditor(document, project) } as EditorEx
  private val filters = CopyOnWriteArrayList<Filter>()
  private class Link(val start: Int, val end: Int, val info: HyperlinkInfo)
  private val links = CopyOnWriteArrayList<Link>()
  /** The offset up to which the lines have been through the filters. */
  private var filtered = 0

  override val component: JComponent get() = editor.component

  init {
    (editor.contentComponent as? JTextComponent)?.let { area ->
      area.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) { linkAt(area, e)?.info?.navigate(project) }
      })
      area.addMouseMotionListener(object : MouseAdapter() {
        override fun mouseMoved(e: MouseEvent) { area.cursor = Cursor.getPredefinedCursor(if (linkAt(area, e) != null) Cursor.HAND_CURSOR else Cursor.TEXT_CURSOR) }
      })
    }
  }

  private fun linkAt(area: JTextComponent, e: MouseEvent) = area.viewToModel2D(e.point).let { o -> links.firstOrNull { o >= it.start && o < it.end } }

  override fun addMessageFilter(filter: Filter) { filters += filter }

  override fun print(text: String, contentType: ConsoleViewContentType) = SwingUtilities.invokeLater {
    ApplicationManager.getApplication().runWriteAction { document.insertString(document.textLength, text) }
    // The editor takes the new text on a later event; the links are drawn after it.
    SwingUtilities.invokeLater { filterLines() }
  }

  private fun filterLines() {
    val text = document.text
    while (true) {
      val end = text.indexOf('\n', filtered).takeIf { it >= 0 }?.plus(1) ?: return
      val line = text.substring(filtered, end)
      filtered = end
      for (item in filters.mapNotNull { runCatching { it.applyFilter(line, end) }.getOrNull() }.flatMap { it.resultItems }) {
        val info = item.hyperlinkInfo ?: continue
        links += Link(item.highlightStartOffset, item.highlightEndOffset, info)
        (editor.contentComponent as? JTextComponent)?.highlighter?.addHighlight(item.highlightStartOffset, item.highlightEndOffset, LINK)
      }
    }
  }

  override fun attachToProcess(processHandler: ProcessHandler) = processHandler.addProcessListener(object : ProcessListener {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) =
      print(event.text, if (outputType == ProcessOutputTypes.STDERR) ConsoleViewContentType.ERROR_OUTPUT else ConsoleViewContentType.NORMAL_OUTPUT)
    override fun processTerminated(event: ProcessEvent) = print("\nProcess finished with exit code ${event.exitCode}\n", ConsoleViewContentType.SYSTEM_OUTPUT)
  })

  private companion object {
    val LINK = DefaultHighlighter.DefaultHighlightPainter(Color(0xBBD6FB))
  }
}
