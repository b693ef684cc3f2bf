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

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.Flow

import org.jetbrains.annotations.Nls

/**
 * Provides an [OnboardingPageScaffold] as a JBScrollPane containing the current page and the navigation buttons below.
 *
 * Designed to handle long pages by adding a scroller if the page is too long to be displayed in its entirety.
 *
 * This scaffold allows one and only one page to be displayed at a time.
 */
internal class SwingOnboardingPageScaffold :
    JBScrollPane(
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
    ),
    SwingOnboardingScaffold {
  private val logger = Logger.getInstance(SwingOnboardingPageScaffold::class.java)

  private val pageContainer = BorderLayoutPanel()

  override val component: JComponent = this

  /**
   * Rendezvous channel carrying back-button clicks from [buttonsPanel] to [onBackClicked].
   */
  private val backClickChannel = Channel<Unit>()

  /**
   * Rendezvous channel carrying next-button clicks from [buttonsPanel] to [onNextClicked].
   */
  private val nextClickChannel = Channel<Unit>()

  /**
   * trySend never suspends the EDT. On these rendezvous channels, a click is dropped unless a
   * collector is already waiting to receive.
   */
  private val buttonsPanel =
      ButtonsPanel(
          onBackClicked = { backClickChannel.trySend(Unit) },
          onNextClicked = { nextClickChannel.trySend(Unit) },
      )

  /**
   * consumeAsFlow can be collected only once. A second collector of either flow throws
   * IllegalStateException.
   */
  override val onBackClicked: Flow<Unit> = backClickChannel.consumeAsFlow()
  override val onNextClicked: Flow<Unit> = nextClickChannel.consumeAsFlow()

  private val contentPanel: JPanel =
      JPanel().apply {
        border = JBUI.Borders.empty(72, 12, 12, 12)
        layout = VerticalListLayout(20, this, false)
        // The buttons stay hidden until the first displayPage call sets their state.
        buttonsPanel.isVisible = false

        add(pageContainer)
        add(buttonsPanel)
      }

  init {
    setViewportView(contentPanel)

    minimumSize = JBDimension(300, 50)
    maximumSize = JBDimension(500, Int.MAX_VALUE)
  }

  override fun setNextEnabled(enabled: Boolean) {
    buttonsPanel.setNextButtonEnabled(enabled)
  }

  @RequiresEdt
  override fun displayPage(
      pageIndex: Int,
      pageCount: Int,
      component: JComponent,
      isNextEnabled: Boolean,
      @Nls nextButtonTextOverride: String?,
  ) {
    // Hide the buttons while the page is swapped so they never show with the previous page's index
    // or text.
    buttonsPanel.isVisible = false
    removeCurrentPageIfAny()
    pageContainer.addToCenter(component)
    buttonsPanel.updateButtonsOnPageChange(pageIndex, pageCount, nextButtonTextOverride)
    buttonsPanel.setNextButtonEnabled(isNextEnabled)
    buttonsPanel.isVisible = true
  }

  /** Remove the current onboarding page, if one exists. */
  private fun removeCurrentPageIfAny() {
    if (pageContainer.componentCount == 0) {
      return
    }

    // Keep the child array so the removed pages can still be disposed after removeAll.
    val components = pageContainer.components

    // If we somehow have more than one page, remove and dispose of all of them.
    if (components.size > 1) {
      logger.error("More than one onboarding page exists: ${components.contentToString()}")
      logger.info("Cleaning up existing pages to try and restore normalcy")

      // Detach the pages before disposing them so no disposed component stays in the hierarchy.
      pageContainer.removeAll()

      components.filterIsInstance<Disposable>().forEach { disposable ->
        logger.debug("Cleaning up old onboarding page: $disposable")
        Disposer.dispose(disposable)
      }

      return
    }

    // componentCount is exactly one here, so single() cannot throw.
    val pageComponent = components.single()

    pageContainer.removeAll()

    if (pageComponent is Disposable) {
      logger.info("Disposing old onboarding page: $pageComponent")
      Disposer.dispose(pageComponent)
    }
  }

  override fun dispose() {
    logger.info("Disposing onboarding scaffold")
    // Cancelling closes both flows, which ends any collectors, and later clicks are ignored.
    backClickChannel.cancel()
    nextClickChannel.cancel()
    removeCurrentPageIfAny()
  }
}
