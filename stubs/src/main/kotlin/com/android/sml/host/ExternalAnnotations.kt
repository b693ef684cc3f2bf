// The host's run of the external annotators registered for the open file's language: on opening and a second after the
// last edit, each gathers its information under a read action, works in the background and tells its annotations, which
// the editor marks (errors red, others orange), shows as the tooltip over them, and whose fixes Alt+Enter lists at the caret.
package com.android.sml.host

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.awt.Color
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import javax.swing.AbstractAction
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.text.DefaultHighlighter

/** An annotation as made: [message] over [range], with its [fixes]. */
class HostAnnotation(val severity: HighlightSeverity, val message: String) {
  var range: TextRange? = null
  val fixes = mutableListOf<IntentionAction>()
}

/** Keeps the annotations an annotator tells, each once it is created. */
class HostAnnotationHolder : AnnotationHolder {
  val annotations = mutableListOf<HostAnnotation>()

  override fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder = Builder(HostAnnotation(severity, message))

  private inner class Builder(val made: HostAnnotation) : AnnotationBuilder {
    override fun range(range: TextRange) = apply { made.range = range }
    override fun newFix(fix: IntentionAction) = object : AnnotationBuilder.FixBuilder {
      override fun registerFix(): AnnotationBuilder { made.fixes += fix; return this@Builder }
    }
    override fun create() { annotations += made }
  }
}

/** Runs [annotator] on [file] in [editor] as the host does, giving what it annotated. */
fun <I, R> annotate(annotator: ExternalAnnotator<I, R>, file: PsiFile, editor: Editor): List<HostAnnotation> {
  val info = runReadAction { annotator.collectInformation(file, editor, PsiTreeUtil.hasErrorElements(file)) }
  val result = annotator.doAnnotate(info)
  return HostAnnotationHolder().also { holder -> runReadAction { annotator.apply(file, result, holder) } }.annotations
}

/** The annotators of [annotators] (each an `externalAnnotator` element's language and class) run on [editor]'s file. */
class ExternalAnnotations(private val editor: Editor, private val area: JTextArea, private val scope: CoroutineScope,
                          private val annotators: () -> List<Pair<String, ExternalAnnotator<*, *>>>) {
  private var job: Job? = null
  @Volatile private var shown = emptyList<HostAnnotation>()
  private val marks = mutableListOf<Any>()

  init {
    area.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK), "showFixes")
    area.actionMap.put("showFixes", object : AbstractAction() {
      override fun actionPerformed(e: java.awt.event.ActionEvent) = showFixes()
    })
    area.addMouseMotionListener(object : MouseMotionAdapter() {
      override fun mouseMoved(e: MouseEvent) {
        val offset = area.viewToModel2D(e.point)
        area.toolTipText = shown.filter { it.range?.let { r -> offset in r.startOffset..r.endOffset } == true }.joinToString("\n") { it.message }.ifEmpty { null }
      }
    })
    run(0)
  }

  /** Runs the annotators again, [after] milliseconds from now unless asked again before. */
  fun run(after: Long) {
    job?.cancel()
    job = scope.launch(Dispatchers.IO) {
      delay(after)
      onEdt { ApplicationManager.getApplication().runWriteAction { PsiDocumentManager.getInstance(editor.project!!).commitDocument(editor.document) } }
      val file = runReadAction { PsiDocumentManager.getInstance(editor.project!!).getPsiFile(editor.document) } ?: return@launch
      val made = annotators().filter { it.first.equals(file.language.id, ignoreCase = true) }.flatMap { (_, a) ->
        runCatching { annotate(a, file, editor) }.onFailure { log("annotator ${a.javaClass.name} failed", it) }.getOrDefault(emptyList())
      }
      SwingUtilities.invokeLater { show(made) }
    }
  }

  private fun show(made: List<HostAnnotation>) {
    marks.forEach(area.highlighter::removeHighlight)
    marks.clear()
    shown = made
    for (a in made) {
      val r = a.range ?: continue
      val colour = if (a.severity == HighlightSeverity.ERROR) Color(255, 190, 190) else Color(255, 225, 170)
      val end = minOf(r.endOffset, area.document.length)
      if (r.startOffset < end) marks += area.highlighter.addHighlight(r.startOffset, end, DefaultHighlighter.DefaultHighlightPainter(colour))
      log("annotation ${a.severity}: ${a.message} at ${r.startOffset}..${r.endOffset}, fixes: ${a.fixes.map { it.text }}")
    }
  }

  private fun showFixes() {
    val caret = area.caretPosition
    val project = editor.project ?: return
    val file = runReadAction { PsiDocumentManager.getInstance(project).getPsiFile(editor.document) }
    val fixes = shown.filter { it.range?.let { r -> caret in r.startOffset..r.endOffset } == true }.flatMap { it.fixes }
      .filter { runReadAction { it.isAvailable(project, editor, file) } }
    val menu = JPopupMenu()
    for (fix in fixes) menu.add(JMenuItem(fix.text).apply { addActionListener {
      safe("fix ${fix.text}") {
        CommandProcessor.getInstance().executeCommand(project, {
          if (fix.startInWriteAction()) ApplicationManager.getApplication().runWriteAction { fix.invoke(project, editor, file) } else fix.invoke(project, editor, file)
        }, fix.text, null)
      }
      run(0)
    } })
    if (fixes.isEmpty()) menu.add(JMenuItem("(no fixes here)").apply { isEnabled = false })
    val at = area.modelToView2D(caret)?.bounds
    menu.show(area, at?.x ?: 0, (at?.y ?: 0) + (at?.height ?: 0))
  }
}
