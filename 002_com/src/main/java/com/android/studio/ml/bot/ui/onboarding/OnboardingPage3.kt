/*
 * Builds the third onboarding panel: a wrapping, copyable blurb above a row that pairs a check-box
 * with its label. Whether the box is ticked is exposed as a read-only state flow that starts
 * false, so the user cannot proceed until they tick it. Clicks on the box push its current
 * selection into that flow.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.util.ResponsiveJBLabel
import com.android.studio.ml.util.onClickAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBCheckBox
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.BoxLayout
import javax.swing.JPanel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shows the third onboarding page, with a blurb and a check-box whose state decides whether the user can proceed.
 */
class OnboardingPage3(parentDisposable: Disposable) : JPanel(), OnboardingPage {

  /**
   * A child of the parent disposable, so it is released when the parent is disposed, even if
   * dispose here is never called.
   */
  private val disposable = Disposer.newDisposable("OnboardingPage3").also { Disposer.register(parentDisposable, it) }

  private val _canProceed = MutableStateFlow(false)
  override val canProceed = _canProceed.asStateFlow()

  private val blurbLabel = ResponsiveJBLabel {
    setCopyable(true)
    setAllowAutoWrapping(true)
    setTextWithLinks(SmlBundle.message("sml.studiobot.onboarding.step3.blurb.html"))
  }
  private val checkBox = JBCheckBox().apply {
    isOpaque = false
  }
  private val checkBoxLabel = ResponsiveJBLabel {
    setCopyable(true)
    setAllowAutoWrapping(true)
    setTextWithLinks(SmlBundle.message("sml.studiobot.onboarding.step3.checkbox.html"))
  }

  init {
    layout = VerticalListLayout(10, this, false)
    border = OnboardingBoxBorder()
    checkBox.onClickAction {
      // tryEmit on a MutableStateFlow never fails or suspends. Equal consecutive values are
      // merged, so collectors see only actual changes.
      _canProceed.tryEmit(checkBox.isSelected)
    }
    add(blurbLabel)
    val panel = BorderLayoutPanel(8, 0).apply {
      isOpaque = false
      // The vertical box wrapper keeps the check-box at its preferred height, at the top of the
      // left slot, instead of stretching it to the label's height.
      val checkboxWrapper = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
        add(checkBox)
      }
      addToLeft(checkboxWrapper)
      addToCenter(checkBoxLabel)
    }
    add(panel)
  }

  override fun dispose() {
    disposable.dispose()
  }
}
