/*
 * Builds the terms-acceptance onboarding page: a logo above a bordered box holding a blurb and a
 * checkbox with a linked label naming the application. The checkbox starts from the caller's prior
 * acceptance and reports every later toggle through the callback. The listener is registered with
 * this panel as its parent disposable, so disposing the panel ends those callbacks.
 */
package com.android.studio.ml.bot.ui.onboarding.aida

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.bot.ui.onboarding.OnboardingBoxBorder
import com.android.studio.ml.util.ResponsiveJBLabel
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.util.whenStateChanged
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import icons.SmlIcons
import javax.swing.BoxLayout
import javax.swing.JPanel

/** Third page of the onboarding flow, where the user accepts the terms. */
internal class OnboardingPage3Panel(
  appNameProvider: ApplicationNameProvider,
  hasUserAlreadyAcceptedTerms: Boolean,
  onTermsAcceptChange: (Boolean) -> Unit,
) : JPanel(), Disposable {
  private val logo: JBLabel = JBLabel(SmlIcons.BotAvatarLarge).apply { alignmentX = 0.5f }
  private val blurbLabel: ResponsiveJBLabel = ResponsiveJBLabel {
    setCopyable(true)
    setAllowAutoWrapping(true)
    setTextWithLinks(SmlBundle.message("sml.studiobot.onboarding.step3.blurb.html"))
  }

  private val checkBox: JBCheckBox = JBCheckBox().apply { isOpaque = false }
  private val checkBoxLabel: ResponsiveJBLabel = ResponsiveJBLabel {
    setCopyable(true)
    setAllowAutoWrapping(true)
    setTextWithLinks(
      SmlBundle.message(
        "sml.studiobot.onboarding.step3.checkbox.html",
        appNameProvider.applicationName
      )
    )
  }

  val boxContainer: JPanel = JPanel().apply {
    layout = VerticalListLayout(10, this, false)
    border = OnboardingBoxBorder()

    add(blurbLabel)

    val checkboxWrapper = BorderLayoutPanel(8, 0).apply {
      isOpaque = false
      // Wrapping the checkbox in a vertical BoxLayout panel keeps it at its preferred height at
      // the top of the west slot, rather than stretched to the label's height when the label wraps
      // onto several lines.
      addToLeft(JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
        add(checkBox)
      })
      addToCenter(checkBoxLabel)
    }
    add(checkboxWrapper)
  }

  init {
    layout = VerticalListLayout(20, this, false)
    border = JBUI.Borders.emptyTop(72)

    add(logo)
    add(boxContainer)

    // Set before the listener is attached, so applying the initial value does not fire
    // onTermsAcceptChange.
    checkBox.isSelected = hasUserAlreadyAcceptedTerms
    checkBox.whenStateChanged(this) {
      onTermsAcceptChange(checkBox.isSelected)
    }
  }

  override fun dispose() {
  }
}
