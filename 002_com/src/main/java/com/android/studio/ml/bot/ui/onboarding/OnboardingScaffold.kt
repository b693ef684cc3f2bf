package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.bot.ui.VerticalListLayout
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import org.jetbrains.annotations.Nls
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants

/**
 * Scaffolding around an onboarding page. Contains a "canvas" area for displaying the active page,
 * and a set of persistent buttons for navigating back and forth through the onboarding steps.
 */
internal class OnboardingScaffold :
  JBScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
  SwingOnboardingScaffold {
  private val logger = Logger.getInstance(OnboardingScaffold::class.java)

  /** Container for the current onboarding page. */
  private val pageContainer = BorderLayoutPanel()

  override val component: JComponent = this

  /**
   * Default capacity is rendezvous, so trySend only succeeds while a collector is waiting; clicks
   * with no collector are dropped, not queued.
   */
  private val backClickChannel = Channel<Unit>()
  private val nextClickChannel = Channel<Unit>()

  private val buttonsPanel = ButtonsPanel(
    onBackClicked = { backClickChannel.trySend(Unit) },
    onNextClicked = { nextClickChannel.trySend(Unit) }
  )

  /**
   * consumeAsFlow flows can be collected only once; a second collector fails with
   * IllegalStateException.
   */
  override val onBackClicked: Flow<Unit> = backClickChannel.consumeAsFlow()
  override val onNextClicked: Flow<Unit> = nextClickChannel.consumeAsFlow()

  private val contentPanel = JPanel().apply {
    border = JBUI.Borders.empty(72, 12, 12, 12)
    // Vertical list with a 20px gap between the page and the buttons
    layout = VerticalListLayout(20, this, false)
    // Hidden until the first displayPage call, so no navigation buttons show before any page
    // exists.
    buttonsPanel.isVisible = false
    add(pageContainer)
    add(buttonsPanel)
  }

  init {
    setViewportView(contentPanel)

    // Minimum width for the onboarding content.
    minimumSize = JBDimension(300, 50)
    // Constrain the maximum width of onboarding.
    maximumSize = JBDimension(500, Int.MAX_VALUE)
  }

  /**
   * Sets whether the "next" continue button for the onboarding page is enabled.
   *
   * `true` means show the next button with its configured string and enable it to be clicked
   * `false` means show the next button with its configured string but disable clicking on it.
   */
  override fun setNextEnabled(enabled: Boolean) {
    buttonsPanel.setNextButtonEnabled(enabled)
  }

  /** Displays an onboarding page. */
  @RequiresEdt
  override fun displayPage(
    pageIndex: Int,
    pageCount: Int,
    component: JComponent,
    isNextEnabled: Boolean,
    @Nls nextButtonTextOverride: String?
  ) {
    // Buttons stay hidden while the page is swapped and relabelled, then are shown again at the
    // end.
    buttonsPanel.isVisible = false
    removeCurrentPageIfAny()
    pageContainer.addToCenter(component)
    buttonsPanel.updateButtonsOnPageChange(pageIndex, pageCount, nextButtonTextOverride)
    // Override the button's disabled/enabled state
    buttonsPanel.setNextButtonEnabled(isNextEnabled)
    buttonsPanel.isVisible = true
  }

  private fun removeCurrentPageIfAny() {
    if (pageContainer.componentCount == 0) {
      return
    }

    // There should only ever be one page, since pages are added one at a time after the previous
    // one is removed. If there are more, remove them all and dispose those that are disposable.
    val components = pageContainer.components
    // A single page goes through Disposer; in the unexpected multi-page case each Disposable page
    // has dispose() called directly.
    when (components.size) {
      1 -> {
        val pageComponent = components.single()
        pageContainer.removeAll()
        if (pageComponent is Disposable) {
          logger.info("Disposing old onboarding page: $pageComponent")
          Disposer.dispose(pageComponent)
        }
      }
      else -> {
        logger.error("More than one onboarding page exists: ${components.contentToString()}")
        logger.info("Cleaning up existing pages to try and restore normalcy")
        pageContainer.removeAll()
        for (disposable in components.filterIsInstance<Disposable>()) {
          logger.debug("Cleaning up old onboarding page: $disposable")
          disposable.dispose()
        }
      }
    }
  }

  override fun dispose() {
    logger.info("Disposing onboarding scaffold")
    // Cancelling ends both click flows for their collectors, and later trySend calls from the
    // buttons fail silently.
    backClickChannel.cancel()
    nextClickChannel.cancel()
    // Make sure any existing onboarding pages are disposed if the scaffolding itself is disposed.
    removeCurrentPageIfAny()
  }
}
