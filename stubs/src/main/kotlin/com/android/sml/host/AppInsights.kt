// Stand-in for the IDE's App Quality Insights view and the crash-report server it reads: the file that -Dsml.insights.file names
// is the issue's text (a crash's exception and stack trace), shown with the project's files that its stack frames name. Suggest a
// Fix hands the issue and those files to the registered fix suggester; each file's fixed text then shows beside its current text
// in a diff, or the view says why there is none. Closing the view stops the work.
package com.android.sml.host

import com.android.tools.idea.insights.ai.FixSuggester
import com.android.tools.idea.insights.ai.transform.TransformDiffViewerEvent
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

object AppInsights {
  private val FRAME_FILE = Regex("""\(([^():\s]+):\d+\)""")

  fun open(project: Project) {
    val issue = System.getProperty("sml.insights.file")?.let(::File)?.takeIf { it.isFile }?.readText()
    val names = FRAME_FILE.findAll(issue.orEmpty()).map { it.groupValues[1] }.toSet()
    val files = File(project.basePath!!).walk().onEnter { !it.name.startsWith(".") && it.name != "build" }.filter { it.isFile && it.name in names }
      .mapNotNull { LocalFileSystem.getInstance().refreshAndFindFileByPath(it.path) }.toList()
    val status = JLabel(if (issue == null) "No issue" else "Files: ${files.joinToString { it.name }.ifEmpty { "none in the project" }}")
    val suggester = FixSuggester.EP_NAME.extensionList.firstOrNull()
    val work = Disposer.newDisposable("insights")
    val suggest = JButton("Suggest a Fix").apply { isEnabled = issue != null && suggester != null }
    suggest.addActionListener {
      suggest.isEnabled = false
      status.text = "Suggesting a fix…"
      thread {
        val event = runCatching { runBlocking { suggester!!.suggestFix(project, issue!!, files, work).first() } }
        SwingUtilities.invokeLater {
          suggest.isEnabled = true
          when (val e = event.getOrElse { TransformDiffViewerEvent.Failed("The fix failed: ${it.message}") }) {
            is TransformDiffViewerEvent.Failed -> status.text = e.message
            is TransformDiffViewerEvent.FixReady -> {
              status.text = "Fix suggested for ${e.newTexts.keys.joinToString { it.name }}"
              for ((file, text) in e.newTexts) DiffManager.getInstance().showDiff(project, SimpleDiffRequest("Suggested fix: ${file.name}",
                DiffContentFactory.getInstance().create(project, FileDocumentManager.getInstance().getDocument(file)!!),
                DiffContentFactory.getInstance().create(project, text, file.fileType), file.name, "Suggested fix"))
            }
          }
        }
      }
    }
    toolFrame("App Quality Insights", JScrollPane(JTextArea(issue ?: "No issue from the crash-report server").apply { isEditable = false }),
      JPanel().apply { add(suggest); add(status) }).addWindowListener(object : java.awt.event.WindowAdapter() {
      override fun windowClosed(e: java.awt.event.WindowEvent) = Disposer.dispose(work)
    })
  }
}
