// Stand-in for the host's editor API that the core lacks: Editor (with its colour scheme and settings), CaretModel, SelectionModel, ScrollingModel (visible-area listeners), LogicalPosition, inlays, EditorFactory, the common colour keys.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.util.Disposer
import javax.swing.JViewport
import javax.swing.SwingUtilities
import javax.swing.event.ChangeListener
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Point
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

interface Editor : UserDataHolder {
  val document: Document
  val caretModel: CaretModel
  val selectionModel: SelectionModel
  val project: Project?
  val component: JComponent
  val contentComponent: JComponent
  val virtualFile: VirtualFile
  val isDisposed: Boolean
  val lineHeight: Int
  fun offsetToXY(offset: Int): Point
  /** The editor's fold regions, kept with the editor. */
  val foldingModel: FoldingModel get() = getUserData(FOLDING) ?: DocumentFoldingModel(document).also { putUserData(FOLDING, it) }
  val scrollingModel: ScrollingModel get() = object : ScrollingModel {
    override val visibleArea: Rectangle get() = contentComponent.visibleRect
    /** Tells [listener] each time the viewport around the text scrolls or resizes, until [disposable] is disposed. */
    override fun addVisibleAreaListener(listener: VisibleAreaListener, disposable: Disposable) {
      val viewport = SwingUtilities.getAncestorOfClass(JViewport::class.java, contentComponent) as? JViewport ?: return
      val changes = ChangeListener { listener.visibleAreaChanged(VisibleAreaEvent(this@Editor, visibleArea)) }
      viewport.addChangeListener(changes)
      Disposer.register(disposable) { viewport.removeChangeListener(changes) }
    }
  }
  /** The global colour scheme. */
  val colorsScheme: EditorColorsScheme get() = EditorColorsManager.getInstance().globalScheme
  /** The editor's settings, kept with the editor. */
  val settings: EditorSettings get() = getUserData(SETTINGS) ?: EditorSettings().also { putUserData(SETTINGS, it) }
  /** The line of [offset] and its column, counted in characters. */
  fun offsetToLogicalPosition(offset: Int) = document.getLineNumber(offset).let { LogicalPosition(it, offset - document.getLineStartOffset(it)) }
  fun logicalPositionToOffset(position: LogicalPosition) = document.getLineStartOffset(position.line) + position.column
  /** The editor's inlays, kept with the editor. */
  val inlayModel: InlayModel get() = getUserData(INLAYS) ?: InlayModel(this).also { putUserData(INLAYS, it) }
  fun setBorder(border: javax.swing.border.Border?) { component.border = border }
}

private val FOLDING = Key.create<FoldingModel>("editor.foldingModel")
private val INLAYS = Key.create<InlayModel>("editor.inlayModel")
private val SETTINGS = Key.create<EditorSettings>("editor.settings")

/** Draws an inlay: [calcWidthInPixels] wide, painted in the region the editor gives it. */
interface EditorCustomElementRenderer {
  fun calcWidthInPixels(inlay: Inlay<*>): Int
  fun paint(inlay: Inlay<*>, g: java.awt.Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {}
}

/** An element shown in [editor]'s text at [offset] until disposed. */
class Inlay<out T : EditorCustomElementRenderer>(val editor: Editor, val offset: Int, val renderer: T, private val model: InlayModel) : Disposable {
  override fun dispose() { model.inlays -= this }
}

class InlayModel(private val editor: Editor) {
  val inlays = CopyOnWriteArrayList<Inlay<*>>()
  fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T> =
    Inlay(editor, offset, renderer, this).also { inlays += it }
}

object DefaultLanguageHighlighterColors {
  /** The host's plain editor sets no attributes for inlay text. */
  val INLAY_DEFAULT = DefaultAttributesKey(TextAttributes())
  @JvmField val KEYWORD = TextAttributesKey.createTextAttributesKey("DEFAULT_KEYWORD")
  @JvmField val STRING = TextAttributesKey.createTextAttributesKey("DEFAULT_STRING")
  @JvmField val LINE_COMMENT = TextAttributesKey.createTextAttributesKey("DEFAULT_LINE_COMMENT")

  class DefaultAttributesKey(val defaultAttributes: TextAttributes)
}

data class LogicalPosition(val line: Int, val column: Int)

interface ScrollingModel {
  val visibleArea: Rectangle
  fun addVisibleAreaListener(listener: VisibleAreaListener, disposable: Disposable)
}

/** A caret at [offset] and its selection. */
data class CaretState(val offset: Int, val selectionStart: Int, val selectionEnd: Int)

interface CaretModel {
  val offset: Int
  val caretCount: Int get() = 1
  val caretsAndSelections: List<CaretState> get() = emptyList()
  fun setCaretsAndSelections(states: List<CaretState>) {}
  fun addCaretListener(listener: CaretListener)
  fun removeCaretListener(listener: CaretListener)
}

interface SelectionModel {
  val selectionStart: Int
  val selectionEnd: Int
  val selectedText: String?
  fun hasSelection() = selectionStart != selectionEnd
  fun hasSelection(allCarets: Boolean) = hasSelection()
  fun getSelectedText(allCarets: Boolean): String? = selectedText
  fun setSelection(startOffset: Int, endOffset: Int)
}

abstract class EditorFactory {
  val eventMulticaster = com.intellij.openapi.editor.event.EditorEventMulticaster()
  fun createDocument(text: CharSequence): Document = DocumentImpl(text)
  abstract fun createEditor(document: Document, project: Project?): Editor
  /** An editor of [document]; a viewer where [isViewer]. */
  fun createEditor(document: Document, project: Project?, file: VirtualFile, isViewer: Boolean): Editor =
    if (isViewer) createViewer(document, project) else createEditor(document, project)
  abstract fun createViewer(document: Document, project: Project?): Editor
  abstract fun releaseEditor(editor: Editor)

  companion object {
    @JvmStatic fun getInstance(): EditorFactory = ApplicationManager.getApplication().getService(EditorFactory::class.java)
  }
}
