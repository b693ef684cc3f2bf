// Stand-in for the host's inlay presentations: here each is the text it shows, and its renderer.
package com.intellij.codeInsight.hints.presentation

import com.intellij.codeInsight.hints.InlayPresentationFactory
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Graphics
import java.awt.Rectangle

fun interface InlayPresentation {
  fun text(): String
}

class PresentationFactory(val editor: Editor) : InlayPresentationFactory {
  override fun smallText(text: String) = InlayPresentation { text }
  /**
   * Puts a space between pieces, while the platform's seq lays them side by side with nothing
   * added between them.
   */
  override fun seq(vararg presentations: InlayPresentation) = InlayPresentation { presentations.joinToString(" ") { it.text() } }
  /** Drawn as its content. */
  override fun container(presentation: InlayPresentation, padding: InlayPresentationFactory.Padding?, roundedCorners: InlayPresentationFactory.RoundedCorners?,
                         background: Color?, backgroundAlpha: Float) = presentation
}

class ScaleAwarePresentationFactory(val editor: Editor, factory: PresentationFactory) : InlayPresentationFactory by factory {
  /**
   * Returns the presentation unchanged, while the platform centres it vertically in the line.
   */
  fun lineCentered(presentation: InlayPresentation) = presentation
}

class PresentationRenderer(val presentation: InlayPresentation) : EditorCustomElementRenderer {
  override fun calcWidthInPixels(inlay: Inlay<*>) = inlay.editor.contentComponent.let { it.getFontMetrics(it.font).stringWidth(presentation.text()) }
  override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) =
    g.drawString(presentation.text(), targetRegion.x, targetRegion.y + g.fontMetrics.ascent)
}
