package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.util.createChildScope
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Shows [provider]'s pages one at a time in [scaffold]. Next is enabled while the page allows it;
 * leaving a page lets it save its choices, and Next on the last page finishes the onboarding.
 */
class SwingOnboardingController internal constructor(
  private val provider: OnboardingProvider,
  private val project: Project,
  internal val scaffold: SwingOnboardingScaffold,
  computeDispatcher: CoroutineDispatcher,
  private val uiDispatcher: CoroutineContext,
) {
  private val scope = CoroutineScope(computeDispatcher + SupervisorJob() + CoroutineName(javaClass.simpleName))
  private var pageIndex = 0
  private var page: OnboardingProvider.OnboardingPage? = null
  private var pageScope: CoroutineScope? = null

  init {
    scope.launch(uiDispatcher) {
      showPage(0)
      launch { scaffold.onBackClicked.collect { showPage(pageIndex - 1) } }
      launch { scaffold.onNextClicked.collect { onNext() } }
      launch { provider.onboardingState.restartOnboarding.collect { showPage(0) } }
    }
  }

  private fun showPage(index: Int) {
    leavePage()
    pageIndex = index.coerceIn(0, provider.pageCount - 1)
    val newPage = provider.createPage(pageIndex, project).also { page = it }
    scaffold.displayPage(pageIndex, provider.pageCount, newPage.createSwingPageComponent(), newPage.canNavigateForward.value)
    pageScope = scope.createChildScope("OnboardingPage${pageIndex + 1}").also {
      newPage.canNavigateForward.onEach(scaffold::setNextEnabled).flowOn(uiDispatcher).launchIn(it)
    }
  }

  private fun onNext() {
    if (pageIndex < provider.pageCount - 1) return showPage(pageIndex + 1)
    leavePage()
    provider.onFinishClick()
  }

  private fun leavePage() {
    pageScope?.cancel()
    page?.onNavigateAway()
    page = null
  }

  /** Leaves the current page and releases the scaffold; called when the tool window shows another screen. */
  fun onNavigateAway() {
    leavePage()
    scope.cancel()
    Disposer.dispose(scaffold)
  }
}
