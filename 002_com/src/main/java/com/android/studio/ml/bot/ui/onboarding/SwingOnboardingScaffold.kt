package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.Disposable
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.Nls
import javax.swing.JComponent

/**
 * Scaffolding around an onboarding page. Contains a "canvas" area for displaying the active page,
 * and a set of persistent buttons for navigating back and forth through the onboarding steps.
 */
internal interface SwingOnboardingScaffold : Disposable {

  /**
   * The Swing component to embed in the hosting UI.
   */
  val component: JComponent

  /**
   * Each flow emits one Unit per click on the matching button; the shown implementation ends them
   * on dispose.
   */
  val onBackClicked: Flow<Unit>
  val onNextClicked: Flow<Unit>

  /**
   * Sets whether the "next" continue button for the onboarding page is enabled.
   *
   * `true` means show the next button with its configured string and enable it to be clicked
   * `false` means show the next button with its configured string but disable clicking on it.
   */
  @RequiresEdt fun setNextEnabled(enabled: Boolean)

  /** Displays an onboarding page. */
  @RequiresEdt
  fun displayPage(
    pageIndex: Int,
    pageCount: Int,
    component: JComponent,
    isNextEnabled: Boolean,
    @Nls nextButtonTextOverride: String? = null
  )
}
