/*
 * Holds the onboarding's navigation buttons in a border layout and keeps them in step with the
 * page shown. The owner calls updateButtonsOnPageChange or updateButtons on each page change, and
 * setNextButtonEnabled when the page's readiness changes.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.util.onClickAction
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JButton
import org.jetbrains.annotations.Nls

/**
 * The onboarding's Back and Next buttons. Back is hidden on the first page; on the last page Next
 * reads Finish and calls [onFinishClicked].
 */
internal class ButtonsPanel(
  onBackClicked: () -> Unit,
  onNextClicked: () -> Unit,
  onFinishClicked: () -> Unit = onNextClicked,
) : BorderLayoutPanel() {
  /**
   * Set only by updateButtonsOnPageChange and read when Next is clicked, so that method must run
   * for a new page before Next can finish instead of advancing.
   */
  private var isLastPage = false

  private val backButton = JButton(SmlBundle.message("sml.studiobot.onboarding.button.back")).apply { onClickAction(onBackClicked) }

  private val nextButton = JButton().apply { onClickAction { if (isLastPage) onFinishClicked() else onNextClicked() } }

  init {
    isOpaque = false
    addToLeft(backButton)
    addToRight(nextButton)
  }

  fun setNextButtonEnabled(enabled: Boolean) {
    nextButton.isEnabled = enabled
  }

  fun updateButtonsOnPageChange(pageIndex: Int, pageCount: Int, @Nls nextButtonTextOverride: String?) {
    isLastPage = pageIndex == pageCount - 1
    backButton.isVisible = pageIndex > 0
    nextButton.text = nextButtonTextOverride
      ?: SmlBundle.message(if (isLastPage) "sml.studiobot.onboarding.button.finish" else "sml.studiobot.onboarding.button.next")
  }

  fun updateButtons(pageIndex: Int, pageCount: Int, canProceed: Boolean) {
    updateButtonsOnPageChange(pageIndex, pageCount, null)
    setNextButtonEnabled(canProceed)
  }
}
