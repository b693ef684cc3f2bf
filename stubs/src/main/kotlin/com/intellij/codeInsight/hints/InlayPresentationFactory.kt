// Stand-in for the host's inlay presentation factory: text pieces in padded, rounded boxes.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import java.awt.Color

interface InlayPresentationFactory {
  fun smallText(text: String): InlayPresentation
  fun seq(vararg presentations: InlayPresentation): InlayPresentation
  fun container(presentation: InlayPresentation, padding: Padding?, roundedCorners: RoundedCorners?, background: Color?, backgroundAlpha: Float): InlayPresentation

  data class Padding(val left: Int, val right: Int, val top: Int, val bottom: Int)
  data class RoundedCorners(val arcWidth: Int, val arcHeight: Int)
}
