// Stand-in for the host's diff viewer: the request's two texts side by side, the changed lines marked, under a toolbar of the viewer's actions
// (its own: folding the unchanged lines and soft wraps).
package com.intellij.diff.tools.fragmented

import com.intellij.diff.FrameDiffTool
import com.intellij.diff.actions.impl.SetEditorSettingsAction
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.util.base.TextDiffViewerUtil
import com.intellij.diff.util.Side
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

/** Lines [startLine1, endLine1) of the left text became lines [startLine2, endLine2) of the right one. */
class UnifiedDiffChange(val startLine1: Int, val endLine1: Int, val startLine2: Int, val endLine2: Int) {
  var isSkipped = false

  fun lines(side: Side) = if (side == Side.LEFT) startLine1 until endLine1 else startLine2 until endLine2
}

open class UnifiedDiffViewer(project: Project?, request: DiffRequest) : FrameDiffTool.DiffViewer {
  private val documents = (request as SimpleDiffRequest).contents.map { (it as DocumentContent).document }
  private val panes = documents.map { JTextArea().apply { isEditable = false; font = Font(Font.MONOSPACED, Font.PLAIN, 13) } }
  private val marks = listOf(Color(255, 220, 220), Color(210, 245, 210)).map { DefaultHighlighter.DefaultHighlightPainter(it) }
  override val component = JPanel(BorderLayout())
  var diffChanges: List<UnifiedDiffChange>? = null
    private set
  private var expanded = true
  protected var toolbar: ActionToolbar? = null
    private set

  override fun init() {
    toolbar = ActionManager.getInstance().createActionToolbar("Diff", DefaultActionGroup(createToolbarActions()), true)
    component.add(toolbar!!.component, BorderLayout.NORTH)
    component.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(panes[0]), JScrollPane(panes[1])).apply { resizeWeight = 0.5 })
    rediff()
  }

  protected open fun createToolbarActions(): List<AnAction> = listOf(
    object : TextDiffViewerUtil.ToggleExpandByDefaultAction() {
      override fun expandAll(expand: Boolean) { expanded = expand; rediff() }
    },
    SetEditorSettingsAction(panes),
  )

  /** Compares the texts line by line (a longest common subsequence) and marks the changed lines. */
  fun rediff() {
    val (a, b) = documents.map(::lines)
    val common = Array(a.size + 1) { IntArray(b.size + 1) }
    for (i in a.indices.reversed()) for (j in b.indices.reversed())
      common[i][j] = if (a[i] == b[j]) common[i + 1][j + 1] + 1 else maxOf(common[i + 1][j], common[i][j + 1])
    val changes = mutableListOf<UnifiedDiffChange>()
    var i = 0; var j = 0; var si = 0; var sj = 0
    while (i < a.size || j < b.size) when {
      i < a.size && j < b.size && a[i] == b[j] -> { if (si < i || sj < j) changes += UnifiedDiffChange(si, i, sj, j); si = ++i; sj = ++j }
      j < b.size && (i == a.size || common[i][j + 1] >= common[i + 1][j]) -> j++
      else -> i++
    }
    if (si < a.size || sj < b.size) changes += UnifiedDiffChange(si, a.size, sj, b.size)
    diffChanges = changes
    for (side in Side.values()) panes[side.ordinal].run {
      val lines = if (side == Side.LEFT) a else b
      // Folded, a side shows only its changed lines and a line around each.
      val shown = lines.indices.filter { i -> expanded || changes.any { i in it.lines(side).first - 1..it.lines(side).last + 1 } }
      text = shown.joinToString("") { lines[it] }
      fun offset(line: Int) = shown.filter { it < line }.sumOf { lines[it].length }
      highlighter.removeAllHighlights()
      changes.map { it.lines(side) }.filter { !it.isEmpty() }.forEach { highlighter.addHighlight(offset(it.first), offset(it.last + 1), marks[side.ordinal]) }
    }
  }

  /** Puts the lines of [change] on [sourceSide] in place of those on the other side. */
  fun replaceChange(change: UnifiedDiffChange, sourceSide: Side) {
    val target = if (sourceSide == Side.LEFT) Side.RIGHT else Side.LEFT
    val (from, to) = listOf(sourceSide, target).map { lines(documents[it.ordinal]) }
    val (s, t) = change.lines(sourceSide) to change.lines(target)
    documents[target.ordinal].replaceString(to.offset(t.first), to.offset(t.last + 1), from.subList(s.first, s.last + 1).joinToString(""))
  }

  private fun lines(d: Document) = d.text.split(Regex("(?<=\n)")).filter { it.isNotEmpty() }

  private fun List<String>.offset(line: Int) = take(line).sumOf { it.length }
}
