/*
 * Shows the privacy notice step of onboarding: a logo above a bordered box with a title and a
 * wrapping, copyable body text that includes the application name. It holds no state and starts no
 * work; every element is built once when the panel is constructed.
 */
package com.android.studio.ml.bot.ui.onboarding.aida

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.bot.ui.onboarding.OnboardingBoxBorder
import com.android.studio.ml.util.ResponsiveJBLabel
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import icons.SmlIcons
import javax.swing.JPanel

/**
 * Second page of the onboarding flow. Displays the privacy notice.
 */
internal class OnboardingPage2Panel(
  appNameProvider: ApplicationNameProvider,
) : JPanel() {

  private val logo = JBLabel(SmlIcons.BotAvatarLarge).apply {
    alignmentX = CENTER_ALIGNMENT
  }
  private val titleLabel = JBLabel(SmlBundle.message("sml.studiobot.onboarding.step2.privacyNotice.title.html"))
  /**
   * The text is set inside the textBlock lambda, so wrapping and copying are enabled before the
   * linked HTML message is applied.
   */
  private val bodyLabel = ResponsiveJBLabel(textBlock = {
    isCopyable = true
    allowAutoWrapping = true

    setTextWithLinks(SmlBundle.message(
      "sml.studiobot.onboarding.step2.privacyNotice.body.html",
      appNameProvider.applicationName
    ))
  })

  /**
   * Uses the same border and nested layout as the first page's main box, so both steps line up.
   */
  private val boxContainer = JPanel().apply {
    layout = VerticalListLayout(10, this, false)
    border = OnboardingBoxBorder()
    add(titleLabel)
    add(bodyLabel)
  }

  init {
    layout = VerticalListLayout(20, this, false)
    border = JBUI.Borders.emptyTop(72)

    add(logo)
    add(boxContainer)
  }
}
