/*
 * Shows one of several screens inside a tool window panel, chosen by the latest value from the
 * navigation flow, and keeps a theme-dependent left border up to date. Each destination is handed
 * to onNavDestinationChanged, which swaps the panel's content for an onboarding component, a
 * timeline component or a freshly built loading panel. The nested ToolWindowLayout stacks the
 * toolbar at full width on top and centers the content in the space below it, sizing the content
 * within its own minimum and maximum.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.onboarding.SwingOnboardingController
import com.android.studio.ml.bot.ui.timeline.BotTimelineController
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.util.afterLaFChanges
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.JBColor
import com.intellij.ui.NewUI
import com.intellij.ui.components.JBLabel
import com.intellij.ui.util.maximumHeight
import com.intellij.ui.util.maximumWidth
import com.intellij.ui.util.minimumHeight
import com.intellij.ui.util.minimumWidth
import com.intellij.util.ui.AbstractLayoutManager
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.SwingConstants

/** The main view for the "Gemini" tool window. It supports initializing, timeline and deprecation states etc */
internal class StudioBotToolWindowView(
  scope: CoroutineScope,
  parentDisposable: Disposable,
  currentScreen: Flow<NavDestination>,
) : SimpleToolWindowPanel(true, true) {

  private val logger = Logger.getInstance(StudioBotToolWindowView::class.java)

  init {
    // Because flowOn changes the context of the operators before it, this onEach block and the
    // Swing content swaps run on the EDT. Collection lasts as long as the given scope.
    currentScreen.onEach {
      onNavDestinationChanged(it)
    }.flowOn(Dispatchers.EDT).launchIn(scope)

    // Replaces the layout set by SimpleToolWindowPanel, so toolbar and content placement follow
    // ToolWindowLayout.
    layout = ToolWindowLayout()

    // The callback only covers later look-and-feel changes, and the direct call sets the border
    // for the theme already active. The callback's registration is tied to parentDisposable.
    afterLaFChanges(parentDisposable) { updateBorder() }
    updateBorder()
  }

  private fun updateBorder() {
    // Only the New UI with a dark theme gets a left divider line. The named split-border color is
    // used when the theme defines it, otherwise the generic border color.
    border = if (NewUI.isEnabled() && !JBColor.isBright()) {
      JBUI.Borders.customLineLeft(JBColor.namedColor("EditorPane.splitBorder", JBColor.border()))
    } else {
      null
    }
  }

  private fun onNavDestinationChanged(destination: NavDestination) {
    // Every case ends by replacing the panel's content, so only the most recent destination stays
    // visible.
    when (destination) {
      is NavDestination.Onboarding -> showOnboardingScreen(destination.controller)
      is NavDestination.BotTimeline -> showBotTimeline(destination.controller)
      is NavDestination.Initializing -> showInitializingScreen()
      is NavDestination.Unsupported -> showUnsupportedUi(destination.deprecationPolicy)
    }
  }

  override fun isVertical() = true

  /**
   * Passing false throws. Passing true does nothing, because isVertical is fixed to true.
   */
  override fun setVertical(vertical: Boolean) {
    if (!vertical) throw UnsupportedOperationException("The Gemini toolwindow layout only supports a vertical orientation")
  }

  private fun showUnsupportedUi(deprecationPolicy: DeprecationPolicy) {
    logger.info("Displaying unsupported UI...")
  }

  private fun showInitializingScreen() {
    logger.info("Displaying initializing screen...")
    // A new loading panel is built on each visit: an animated icon, an 8-pixel scaled gap and a
    // centered loading message, stacked vertically.
    val loadingPanel = BorderLayoutPanel().apply {
      layout = CenterContentLayout()
      val contentPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)

        val icon = AnimatedIcon.Big()
        add(JBLabel(icon).apply {
          alignmentX = Component.CENTER_ALIGNMENT
        })

        add(Box.createVerticalStrut(JBUI.scale(8)))

        add(JBLabel(SmlBundle.message("sml.studiobot.timeline.loading.text")).apply {
          alignmentX = Component.CENTER_ALIGNMENT
          horizontalAlignment = SwingConstants.CENTER
        })
      }

      add(contentPanel)
      // Adds 30 pixels of horizontal padding on each side of the spinner and message.
      border = JBUI.Borders.empty(0, 30)
    }

    content = loadingPanel
  }

  private fun showOnboardingScreen(controller: SwingOnboardingController) {
    logger.info("Displaying onboarding...")
    content = controller.scaffold.component
  }

  private fun showBotTimeline(controller: BotTimelineController) {
    logger.info("Displaying bot timeline...")
    content = controller.view.component
  }

  /** Custom layout to handle toolbar + a "centered" content arrangement */
  private class ToolWindowLayout : AbstractLayoutManager() {

    /**
     * The preferred size is just the panel's current bounds minus its insets, so the panel never
     * asks to grow or shrink from what it has.
     */
    override fun preferredLayoutSize(parent: Container): Dimension {
      val localBounds = parent.bounds
      JBInsets.removeFrom(localBounds, parent.insets)
      return localBounds.size
    }

    override fun layoutContainer(parent: Container) {
      parent as SimpleToolWindowPanel
      // The rectangle starts at the origin, so after the insets are removed x and y equal the left
      // and top insets.
      val localBounds = Rectangle(parent.size)
      JBInsets.removeFrom(localBounds, parent.insets)

      var startY = localBounds.y

      // The toolbar spans the full inner width at its current height, and the content starts
      // directly below it.
      parent.toolbar?.let {
        val top = startY
        it.setBounds(localBounds.x, top, localBounds.width, it.height)
        startY += it.height
      }

      parent.content?.let {
        // Each content dimension is clamped to the component's own minimum and maximum. For
        // example, with an inner width of 400 and a maximum width of 300, the content is 300 wide.
        val contentWidth = localBounds.width.coerceIn(it.minimumWidth, it.maximumWidth)
        val contentHeight = (localBounds.height - startY).coerceIn(it.minimumHeight, it.maximumHeight)
        // Centers the clamped content in the area below the toolbar. With no insets and no
        // toolbar, an inner width of 400 and a content width of 300 give x = 200 - 150 = 50.
        it.setBounds(
          localBounds.x + (localBounds.width / 2) - (contentWidth / 2),
          startY + ((localBounds.height - startY) / 2) - (contentHeight / 2),
          contentWidth,
          contentHeight,
        )
      }
    }
  }
}
