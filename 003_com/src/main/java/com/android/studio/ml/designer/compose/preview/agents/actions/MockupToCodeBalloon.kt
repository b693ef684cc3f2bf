/*
 * Hosts MockupToCodeBalloonContent, driven by the given controller, in a Compose panel inside an
 * IntelliJ balloon. The balloon is built once in init and shown below a point by showBalloon. The
 * content's close callback hides that same balloon.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.tools.adtui.common.secondaryPanelBackground
import com.android.tools.adtui.compose.StudioComposePanel
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import javax.swing.JComponent

/** Balloon that generates Compose UI code in a file from a reference image. */
class MockupToCodeBalloon(private val controller: MockupToCodeBalloonController) {
  /**
   * The balloon is assigned in init, after rootView is created. The content's close lambda reads
   * it only when invoked, so it is never touched before assignment.
   */
  private lateinit var balloon: Balloon

  private val rootView: JComponent =
    StudioComposePanel { MockupToCodeBalloonContent(controller) { balloon.hide() } }.apply {
      preferredSize = IMAGE_TAB_DIMENSION.size()
    }

  init {
    balloon =
      JBPopupFactory.getInstance()
        .createBalloonBuilder(rootView)
        .apply {
          setAnimationCycle(0)
          setShadow(true)
          setHideOnAction(false)
          setBlockClicksThroughBalloon(true)
          setFillColor(secondaryPanelBackground)
          setBorderColor(secondaryPanelBackground)
          setShowCallout(false)
        }
        .createBalloon()
  }

  /** Show the dialog at the given [relativePoint] */
  fun showBalloon(relativePoint: RelativePoint) {
    balloon.show(relativePoint, Balloon.Position.below)
  }
}
