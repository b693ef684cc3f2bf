/*
 * Lays out an onboarding panel as a vertical stack: a 72-pixel top gap, the logo, then a container
 * holding the bordered box. Subclasses fill that box after construction through setIntroText and
 * addMainComponent.
 */
package com.google.tools.intellij.aiplugin.onboarding

import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.bot.ui.onboarding.OnboardingBoxBorder
import com.android.studio.ml.util.ResponsiveJBLabel
import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import icons.SmlIcons
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Base class for onboarding pages: a [logo] above a box holding the [introLabel] and the page's main components.
 */
open class BaseOnboardingPage : JPanel(), Disposable {
  private val logo = JBLabel(SmlIcons.BotAvatarLarge).apply {
    alignmentX = Component.CENTER_ALIGNMENT
  }

  private val introLabel = ResponsiveJBLabel {
    setCopyable(true)
    setAllowAutoWrapping(true)
  }

  private val mainBox = JPanel().apply {
    layout = VerticalListLayout(10, this, false)
    border = OnboardingBoxBorder()
    isOpaque = false
    add(introLabel)
  }

  private val rootContainer = JPanel().apply {
    layout = VerticalListLayout(10, this, false)
    add(mainBox)
  }

  init {
    border = JBUI.Borders.emptyTop(72)
    layout = VerticalListLayout(20, this, false)
    add(logo)
    add(rootContainer)
  }

  fun setIntroText(introText: String) {
    introLabel.setTextWithLinks(introText)
  }

  fun addMainComponent(component: JComponent) {
    // Components stack below the intro label in the order they are added, because introLabel went
    // into mainBox first.
    mainBox.add(component)
  }

  /**
   * The page holds nothing that needs releasing, so disposal does nothing.
   */
  override fun dispose() = Unit
}
