/*
 * Keeps at most one citation marker per editor. render removes the previous marker stored in the
 * editor's user data. If the project's tracker still holds prompt citations for the file, it adds
 * an inline element after the first line's end and stores the renderer under the same key.
 */
package com.google.tools.intellij.aiplugin.recitation

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Key
import java.awt.Graphics
import java.awt.Rectangle

/** Marks an editor whose file sent a prompt that recites sources: one marker on its first line while there are any. */
@Service
class RecitationGutterService {
  /** Draws the marker of [editor]'s file anew: its prompt citations, or none. */
  fun render(editor: Editor) {
    // Editors without a project have no tracker, so nothing is drawn or removed.
    val project = editor.project ?: return
    RecitationGutterActionIconRenderer.getRendererForEditor(editor)?.let {
      it.inlay?.dispose()
      editor.putUserData(RecitationGutterActionIconRenderer.KEY, null)
    }
    val citations = RecitationTrackingService.getInstance(project).getPromptCitations(editor.virtualFile)
    if (citations.isNotEmpty()) {
      val renderer = RecitationGutterActionIconRenderer(citations)
      // Offset 0 places the marker after the end of the first line. The returned inlay is kept so
      // the next render can dispose of it.
      renderer.inlay = editor.inlayModel.addAfterLineEndElement(0, false, renderer)
      editor.putUserData(RecitationGutterActionIconRenderer.KEY, renderer)
    }
    editor.contentComponent.repaint()
  }
}

/** The marker of an editor's prompt citations, which Ignore Recitation drops. */
class RecitationGutterActionIconRenderer(val promptCitations: List<Citation>) : EditorCustomElementRenderer {
  internal var inlay: Inlay<*>? = null

  /**
   * With three citations this reads "[prompt recites 3 source(s): ...]".
   */
  fun text() = "[prompt recites ${promptCitations.size} source(s): Ignore Recitation drops them]"

  override fun calcWidthInPixels(inlay: Inlay<*>): Int {
    val editor = inlay.editor
    // Measured with the same plain editor font that paint sets, so the reserved width matches the
    // drawn text.
    return editor.contentComponent.getFontMetrics(editor.colorsScheme.getFont(EditorFontType.PLAIN)).stringWidth(text())
  }

  override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
    g.font = inlay.editor.colorsScheme.getFont(EditorFontType.PLAIN)
    textAttributes.foregroundColor?.let { g.color = it }
    // Adding the ascent moves the baseline down so the text's top sits at the region's top.
    g.drawString(text(), targetRegion.x, targetRegion.y + g.fontMetrics.ascent)
  }

  companion object {
    internal val KEY = Key.create<RecitationGutterActionIconRenderer>("aiplugin.recitation.renderer")

    fun getRendererForEditor(editor: Editor): RecitationGutterActionIconRenderer? = editor.getUserData(KEY)
  }
}
