/*
 * Shows the onboarding flow as a scrollable column with a logo, one page at a time and navigation
 * buttons. displayPage builds the page for an index from 0 to 3, cancels the old page's coroutine
 * scope and disposes that page, then forwards the new page's canProceed flow into the shared
 * canProceed state. A collector started in init runs on the EDT and redraws the buttons whenever
 * that state changes, reading currentPageIndex. Button clicks are only passed on as navigation
 * events, and the caller decides which page to show next.
 */
package com.android.studio.ml.bot.ui.onboarding

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.geolock.GeolockChecker
import com.android.studio.ml.util.createChildScope
import com.android.studio.ml.util.revalidateAndRepaint
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import icons.SmlIcons
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@StabilityInferred(parameters = 0)
class OnboardingView(
  private val pagesCount: Int,
  private val authenticationState: StateFlow<Authenticator.AuthState>,
  private val geolockState: Flow<GeolockChecker.GeolockState>,
  private val disposable: Disposable,
  private val scope: CoroutineScope,
  private val project: Project,
  private val onAuthenticate: () -> Unit,
  private val onNavigationEvent: (OnboardingController.NavigationEvent) -> Unit,
) :
  JBScrollPane(
    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
  ) {
  private val logger = Logger.getInstance(OnboardingView::class.java)

  private val logo =
    JLabel(SmlIcons.BotAvatarLarge).apply { alignmentX = CENTER_ALIGNMENT }

  /**
   * This is a getter rather than a stored value, so it is read after pageContainer exists. It is
   * null when the container is empty, for example before the first displayPage, and also, because
   * of singleOrNull, when the container holds more than one child.
   */
  private val currentPage: OnboardingPage?
    get() = pageContainer.components.singleOrNull() as OnboardingPage?

  private val pageContainer = BorderLayoutPanel()

  private val buttonsPanel =
    ButtonsPanel(
      onBackClicked = { onNavigationEvent(OnboardingController.NavigationEvent.BACK) },
      onNextClicked = { onNavigationEvent(OnboardingController.NavigationEvent.NEXT) },
      onFinishClicked = { onNavigationEvent(OnboardingController.NavigationEvent.FINISH) },
    )

  private val contentPanel =
    JPanel().apply {
      border = JBUI.Borders.empty(/* top= */ 72, /* left= */ 12, /* bottom= */ 12, /* right= */ 12)
      layout = VerticalListLayout(20, this, false)
      add(logo)
      add(pageContainer)
      add(buttonsPanel)
    }

  /**
   * Mirrors whether the displayed page allows moving on. It is reset to false on every page switch
   * so that the previous page's readiness never enables the buttons for the new page.
   */
  private val canProceed = MutableStateFlow(false)
  private var currentPageIndex = 0
  var isButtonsPanelVisible: Boolean
    get() = buttonsPanel.isVisible
    set(value) {
      buttonsPanel.isVisible = value
    }

  /**
   * Holds the scope of the current page's forwarding collector, and is replaced on each
   * displayPage.
   */
  private var childScope: CoroutineScope? = null

  init {
    setViewportView(contentPanel)
    // This collector lives as long as scope, not one page, so it serves every page in turn.
    canProceed
      .onEach { buttonsPanel.updateButtons(currentPageIndex, pagesCount, it) }
      .flowOn(Dispatchers.EDT)
      .launchIn(scope)
    minimumSize = JBDimension(/* width= */ 300, /* height= */ 50)
    maximumSize = JBDimension(/* width= */ 500, Int.MAX_VALUE)
  }

  /**
   * Any index outside 0 to 3 is logged and returns before any teardown, so the current page stays
   * shown.
   */
  fun displayPage(pageIndex: Int) {
    val nextPage =
      when (pageIndex) {
        0 -> OnboardingPage1(authenticationState, geolockState, disposable, scope, onAuthenticate)
        1 -> OnboardingPage2(disposable)
        2 -> OnboardingPage3(disposable)
        3 -> OnboardingPage4(disposable, project)
        else -> {
          logger.error("Requested page $pageIndex doesn't exist")
          return
        }
      }
    // The old forwarding is cancelled before canProceed is reset, so the old page cannot re-enable
    // the buttons afterwards.
    childScope?.cancel()
    canProceed.tryEmit(false)
    currentPage?.dispose()
    pageContainer.removeAll()
    currentPageIndex = pageIndex

    // Create a child of the global scope to allow cancelling just the current page's flows
    val pageScope = scope.createChildScope("OnboardingPage${pageIndex + 1}").also {
      this.childScope = it
    }

    nextPage.canProceed.onEach {
      logger.debug("Onboarding page ${pageIndex + 1} says canProceed is $it")
      canProceed.emit(it)
    }.launchIn(pageScope)
    pageContainer.add(nextPage)
    // The buttons are redrawn directly because a StateFlow does not re-notify for an equal value.
    // For example, if canProceed was already false and the reset emits false again, the collector
    // does not run, and the buttons would otherwise still show the old index.
    buttonsPanel.updateButtons(pageIndex, pagesCount, canProceed.value)
    revalidateAndRepaint(this)
  }
}
